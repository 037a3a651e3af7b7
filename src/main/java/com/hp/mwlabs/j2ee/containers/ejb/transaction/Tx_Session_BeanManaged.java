package com.hp.mwlabs.j2ee.containers.ejb.transaction;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.j2ee.containers.ejb.EjbBeanMarker;
import com.hp.mwlabs.j2ee.containers.ejb.SessionEjbBean;
import com.hp.mwlabs.j2ee.containers.ejb.SessionEjbContext;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.DeploymentDescriptorCommon;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.SessionDescriptor;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

/**
 * Class for BeanManaged session beans
 *  
 */
public class Tx_Session_BeanManaged extends TransactionAttribute {

    protected static Logger m_logger = LogChannelFactory.getChannel("ejbContainer")
            .getLogger();
			static Class ownClass;
    private static final String CLASS =
			(((ownClass == null) ? (ownClass = loadClass("com.hp.mwlabs.j2ee.containers.ejb.transaction.Tx_Session_BeanManaged")) : ownClass).getName()) ;
			
    public Tx_Session_BeanManaged() {
        m_transAttribCode = 6;
    }

    /**
     * Stateful beans keep their own transaction across calls by suspending it into the context.
     * Stateless beans must not return with one open. The client transaction suspended in setupOps
     * is resumed in every case.
     */
    public void commitOps(EjbBeanMarker bean) throws RemoteException {

        // get reference to the bean and the EJB context.
        SessionEjbBean sb = (SessionEjbBean) bean;

        SessionEjbContext sessionContext = sb.getSessionEjbContext();
        SessionDescriptor sd = (SessionDescriptor) sb.getDeploymentDescriptor();

        try {
            if (sd.isStateful()) {
                // we need to suspend the transaction.
                sessionContext.setBeanTransaction(m_tm.suspend());
                if (sessionContext.getBeanTransaction() != null) {
                    m_logger.info("txSuspended");
                } else {
                    m_logger.info("noAssociatedTx");
                }
            } else if (sessionContext.isCommitRequired()) {
                // Cleared before the check, so the flag doesn't carry into the next call even if
                // the rollback below throws.
                sessionContext.setCommitRequired(false);
                Transaction tx = m_tm.getTransaction();
                // A stateless bean returning with an open transaction is an error. The transaction
                // is rolled back, the instance discarded, and the caller gets a RemoteException
                // naming the EJB.
                if (tx != null) {
                    // must be a stateless session. And we have an active
                    // transacation. So we rollback. and throw new
                    // RemoteException.
                    m_tm.rollback();
                    // discard the bean
                    sb.discardBean();
                    throw new RemoteException(ResourceManager.formatString(CLASS,
                            "txInitiatedError", ((DeploymentDescriptorCommon) sd)
                                    .getEjbName()));
                }
                // else we are OK.
            }
        } catch (SystemException e) {
            m_logger.debug("cantResumeTx", e);
            throw new RemoteException(ResourceManager.formatString(CLASS,
                    "cantResumeTx", e));
        } finally {
            // Restore any pending client tx
            restoreClientTransaction(sb);
        }
    }

    /**
     * Any client transaction is suspended first so the bean's own transaction runs apart from it.
     * commitOps or rollbackOps resumes it afterwards.
     */
    public void setupOps(EjbBeanMarker bean, int interfaceType) throws RemoteException {
        // get reference to the bean and the EJB context.
        SessionEjbBean sb = (SessionEjbBean) bean;
        SessionEjbContext sessionContext = sb.getSessionEjbContext();
        SessionDescriptor sd = (SessionDescriptor) sb.getDeploymentDescriptor();

        try {
            // suspend any client transaction that we may have.
            sessionContext
                    .setClientTransaction(m_tm.suspend());

            if (sessionContext.getClientTransaction() == null) {
                m_logger.info("noTx");
            } else {
                m_logger.info("haveTx");
            }
            // Stateless beans are flagged so commitOps checks for a transaction left open.
            // Stateful beans instead get the transaction kept from their last call resumed.
            if (sd.isStateless()) {
                // since this is a stateless beanmanaged transaction we have to
                // expect that the user might return with an active transaction.
                sessionContext.setCommitRequired(true);
            } else if (sessionContext.getBeanTransaction() != null) {
                // startTransaction for last method call exists. we need to
                // resume now. But we do not set any clientContext..
                m_logger.info("beanTxExists");
                m_tm.resume(sessionContext.getBeanTransaction());
                m_logger.info("beanTxResumed");
            }
        } catch (SystemException e) {
            m_logger.debug("txException", e);
            throw new RemoteException(ResourceManager.formatString(CLASS, "txException",
                    e));
        } catch (InvalidTransactionException e) {
            m_logger.debug("txException", e);
            throw new RemoteException(ResourceManager.formatString(CLASS, "txException",
                    e));
        }
    }

    public void rollbackOps(EjbBeanMarker bean, Throwable exception, int interfaceType) throws RemoteException {

        SessionEjbBean sb = null;
        try {
            sb = (SessionEjbBean) bean;
            Transaction currentTx = null;
            try {
                currentTx = m_tm.getTransaction();
                if (currentTx != null) {
                    // A transaction still on the thread is marked rollback-only, not rolled back
                    // here, and detached from the thread so the client transaction can be resumed.
                    m_tm.setRollbackOnly();
                    m_tm.suspend();
                }
            } catch (SystemException e) {
                m_logger.debug("rollbackTxException", e);
            }

            // The finally block still resumes the client transaction and discards the bean when
            // this throws.
            rethrowException(exception, interfaceType);
        } finally {
            // resume the client tx and discard the bean
            restoreClientTransaction(sb);
            sb.discardBean();
        }
    }

    /*
     * Resume any pending client tranasction. @param sb
     */
    private void restoreClientTransaction(SessionEjbBean sb) {
        SessionEjbContext sessionContext = sb.getSessionEjbContext();
        if (sessionContext.getClientTransaction() != null) {
            // resume with the old client TX
            try {
                m_tm.resume(sessionContext.getClientTransaction());
                m_logger.info("clientTxResumed");
                // Cleared only after a successful resume, so a failed resume leaves the reference
                // set.
                sessionContext.setClientTransaction(null);
            } catch (SystemException e) {
                m_logger.debug("cantResumeTx", e);
                throw new EJBException(ResourceManager.formatString(CLASS,
                        "cantResumeTx", e));
            } catch (InvalidTransactionException e) {
                m_logger.debug("cantResumeTx", e);
                throw new EJBException(ResourceManager.formatString(CLASS,
                        "cantResumeTx", e));
            }
        } else {
            // No client transaction to resume.
            m_logger.debug("noResumeTx");
        }
    }
    static Class loadClass(String sClass) {
    	try {
    		return Class.forName(sClass);
    	} catch (ClassNotFoundException cnfe) {		
			throw (NoClassDefFoundError)new NoClassDefFoundError(cnfe.getMessage());
		}
	}	
}
