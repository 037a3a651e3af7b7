/*
 * Enforces the Mandatory rule for session beans. setupOps requires a caller transaction on the
 * thread and, for stateful beans, requires it to match the one remembered from earlier calls. It
 * records that transaction in the session context and re-evaluates synchronization state.
 * commitOps only drops the client reference without committing. rollbackOps discards the instance
 * and defers to the inherited setRollbackOnly helper.
 */
package com.hp.mwlabs.j2ee.containers.ejb.transaction;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.j2ee.containers.ejb.EjbBeanMarker;
import com.hp.mwlabs.j2ee.containers.ejb.SessionEjbBean;
import com.hp.mwlabs.j2ee.containers.ejb.SessionEjbContext;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.SessionDescriptor;

import java.rmi.RemoteException;

import javax.transaction.SystemException;
import javax.transaction.Transaction;

/**
 * Class for Mandatory session transaction attributes
 *  
 */
public class Tx_Session_Mandatory extends TransactionAttribute {

    protected static Logger m_logger = LogChannelFactory.getChannel("ejbContainer")
            .getLogger();
			static Class ownClass;
    private static final String CLASS =
			(((ownClass == null) ? (ownClass = loadClass("com.hp.mwlabs.j2ee.containers.ejb.transaction.Tx_Session_Mandatory")) : ownClass).getName()) ;
			
    public Tx_Session_Mandatory() {
        m_transAttribCode = 4;
    }

    public void commitOps(EjbBeanMarker bean) throws RemoteException {

        // get reference to the bean and the EJB context.
        SessionEjbBean sb = (SessionEjbBean) bean;
        SessionEjbContext sessionContext = sb.getSessionEjbContext();

        // The transaction belongs to the caller, so it is neither committed nor suspended here;
        // only the context's reference is cleared.
        sessionContext.setClientTransaction(null);
    }

    public void setupOps(EjbBeanMarker bean, int interfaceType) throws RemoteException {
        // get reference to the bean and the EJB context.
        SessionEjbBean sb = (SessionEjbBean) bean;
        SessionEjbContext sessionContext = sb.getSessionEjbContext();
        SessionDescriptor sd = (SessionDescriptor) sb.getDeploymentDescriptor();

        Transaction tx = null;
        Transaction beanTx = sessionContext.getBeanTransaction();
        try {
            // A SystemException leaves tx null, so the call is rejected exactly as if no
            // transaction existed.
            tx = m_tm.getTransaction();
        } catch (SystemException e) {
            m_logger.debug("getTxException", e);
            // should treat this as if getTransaction returns null.
            // fall through.
        }

        if (tx == null) {
            m_logger.debug("noTxScope");
            TransactionAttribute.throwTransactionRequiredException(ResourceManager
                    .getString(CLASS, "noTxScope"), interfaceType);
        } else {
            // A stateful bean stays bound to its first transaction. A later call under a different
            // transaction is refused, while the first call, when beanTx is still null, always
            // passes.
            if (sd.isStateful() && beanTx != null && !tx.equals(beanTx)) {
                m_logger.debug("noMatchTx");
                TransactionAttribute.throwTransactionRequiredException(ResourceManager
                        .getString(CLASS, "noMatchTx"), interfaceType);
            }
            // have a transaction..
            m_logger.info("haveTxScope");
            sessionContext.setClientTransaction(tx);
            // Storing the transaction as the bean transaction is what lets the check above compare
            // later calls against it.
            if (sd.isStateful()) {
                // remember the transaction for the following calls.
                sessionContext.setBeanTransaction(tx);
            }
            // Runs only after the client transaction is recorded, so the synchronization
            // evaluation sees the current transaction.
            sessionContext.getSessionSynchronization().evaluateSynchState();
        }
    }

    public void rollbackOps(EjbBeanMarker bean, Throwable exception, int interfaceType) throws RemoteException {

        // get reference to the bean and the EJB context.
        SessionEjbBean sb = (SessionEjbBean) bean;

        // discard the instance.
        sb.discardBean();

        // The instance is discarded first, so it is not reused even if the helper throws.
        setRollbackOnly(exception, interfaceType);
    }
    static Class loadClass(String sClass) {
    	try {
    		return Class.forName(sClass);
    	} catch (ClassNotFoundException cnfe) {		
			throw (NoClassDefFoundError)new NoClassDefFoundError(cnfe.getMessage());
		}
	}	
}
