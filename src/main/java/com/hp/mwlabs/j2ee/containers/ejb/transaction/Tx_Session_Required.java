package com.hp.mwlabs.j2ee.containers.ejb.transaction;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.j2ee.containers.ejb.EjbBeanMarker;
import com.hp.mwlabs.j2ee.containers.ejb.EjbContext;
import com.hp.mwlabs.j2ee.containers.ejb.SessionEjbBean;
import com.hp.mwlabs.j2ee.containers.ejb.SessionEjbContext;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.SessionDescriptor;

import java.rmi.RemoteException;

import javax.transaction.NotSupportedException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

/**
 * Policy for session-bean methods that must run in a transaction. The call joins the caller's
 * transaction or begins one whose completion belongs to this call.
 */
public class Tx_Session_Required extends TransactionAttribute {

    protected static Logger m_logger =
        LogChannelFactory.getChannel(
            "ejbContainer").getLogger();

    /**
       Constructor
    */
    public Tx_Session_Required () {
        m_transAttribCode = 2;
    }


    /**
     * The stored client transaction is cleared first. The transaction is completed only if
     * setupOps began it, which commitRequired records. The flag is reset before completing, so a
     * failed commit cannot be retried by a later call.
     */
    public void commitOps(EjbBeanMarker beanIn) throws RemoteException {

        SessionEjbBean sb = (SessionEjbBean)beanIn;
        SessionEjbContext sessionContext =
            (SessionEjbContext)sb.getSessionEjbContext();
        SessionDescriptor sd =
            (SessionDescriptor)sb.getDeploymentDescriptor();

        ((EjbContext)sessionContext).setClientTransaction(null);

        // only commit if the tx was started in this method
        if (((EjbContext)sessionContext).isCommitRequired()) {
            ((EjbContext)sessionContext).setCommitRequired(false);
            
            // check to see current transaction status
            try {
                // Committing a rollback-only transaction would throw, so it is rolled back
                // instead.
                if (m_tm.getStatus() != Status.STATUS_MARKED_ROLLBACK) {
                    m_logger.info("comittingTx");
                    m_tm.commit();
                } else {
                    m_tm.rollback();
                }
            } catch (Exception e) {
                m_logger.debug("comittingTxException",e);
                throw new RemoteException(ResourceManager.formatString(CLASS,
                                                                       "comittingTxException",
                                                                       e));
            }
        }
    }

    /**
     * Joins the thread's transaction, or begins one if there is none. A stateful bean already
     * bound to a different transaction is rejected, because the instance may belong to only one
     * transaction at a time.
     */
    public void setupOps(EjbBeanMarker beanIn, int interfaceType)
        throws RemoteException {

        // Cast to the right types
        SessionEjbBean sb = (SessionEjbBean)beanIn; 
        SessionEjbContext sessionContext = 
            (SessionEjbContext)sb.getSessionEjbContext();
        SessionDescriptor sd = 
            (SessionDescriptor)sb.getDeploymentDescriptor();

        // Make sure there is a tx, and if so associate with sfsb
        Transaction tx = null;
        Transaction beanTx = sessionContext.getBeanTransaction();
        try {
            tx = m_tm.getTransaction();
        } catch (SystemException e) {
            m_logger.debug("setupOpsException",e);
            throw new RemoteException(ResourceManager.getString(CLASS,
                                                                "cantGetTx"));
        }
        
        // commitRequired is set true only on this path. commitOps and rollbackOps use it to tell a
        // transaction begun here from one the client brought.
        if (tx == null) {
            // start tx if none currently in progress
            m_logger.info("beginTx");
            try {
                m_tm.begin();
                tx = m_tm.getTransaction();
                
                // make note that this method's caller is responsible for 
                // comitting the tx
                // Example: not-tx -> tx
                // The client does not have an active tx, and there is
                // no bean tx, so this tx was instantiated here.  Therefore
                // the commit step should take place in this method.
                ((EjbContext)sessionContext).setCommitRequired(true);
            } catch (NotSupportedException e) {
                m_logger.debug("setupOpsException",e);
                throw new RemoteException(ResourceManager.getString(CLASS,
                                                                    "nestedNotSupported"));
            } catch (SystemException e) {
                m_logger.debug("cantInitTx",e);
                throw new RemoteException(ResourceManager.formatString(CLASS,
                                                                       "cantInitTx",
                                                                       e));
            }
        } else {
            // tx in session already? then it must be the one in progress
            // Example: tx -> tx 
            // Bean Tx and Client Tx are the same, so no need to commit.
            if (sd.isStateful() && beanTx != null &&
                !tx.equals(beanTx)) {
                m_logger.debug("clientTxDoesntMatch");
                throw new RemoteException(ResourceManager.getString(CLASS,
                                                                    "clientTxDoesntMatch"));
            } 
            ((EjbContext)sessionContext).setCommitRequired(false);
            ((EjbContext)sessionContext).setClientTransaction(tx);
            m_logger.info("haveTx");
        }

        // Binding the stateful bean lets the mismatch check above reject a later call made under
        // another transaction.
        if (sd.isStateful()) {
            sessionContext.setBeanTransaction(tx);
        }

        sessionContext.getSessionSynchronization().evaluateSynchState();
    }

    /**
     * The instance is always discarded first. A transaction begun by this call is rolled back. A
     * client's transaction is only marked rollback-only, leaving its completion to the client. A
     * SystemException is logged and swallowed so that t is still the exception rethrown.
     */
    public void rollbackOps(EjbBeanMarker beanIn, Throwable t, int interfaceType)
        throws RemoteException {

        // cast to the right types
        SessionEjbBean sb = (SessionEjbBean)beanIn; 

        // toss the bean
        sb.discardBean();
        
        // get tx dependent info
        Transaction currentTx = null;
        try {
            currentTx = m_tm.getTransaction();
            SessionEjbContext sc = (SessionEjbContext)sb.getSessionEjbContext();

            if (((EjbContext)sc).isCommitRequired()) {
                ((EjbContext)sc).setCommitRequired(false);
                // reset the synchronization object in order that we
                // do not get the beforeCompletion and afterCompletion
                // callbacks
                ((EjbSynchronization)sc.getSessionSynchronization()).reset();

                // commitRequired with no stored client transaction means setupOps began the
                // transaction.
                if (((EjbContext)sc).getClientTransaction() == null) {
                    // tx started here, roll it back
                    if (currentTx != null) {
                        m_logger.info("rollingBackTx");
                        m_tm.rollback();
                    }
                } else {
                    // this is no good, so mark the client's tx for rollback
                    m_logger.info("markClient");
                    setRollbackOnly(currentTx, t, interfaceType);
                }
            } else if (((EjbContext)sc).getClientTransaction() != null) {
                // invoked within an active tx, mark it for rollback
                setRollbackOnly(((EjbContext)sc).getClientTransaction(), t, interfaceType);
            }
        } catch (SystemException e) {
            m_logger.info("rollbackException",e); 
            // can't continue, so just rethrow the original exception
        }

        rethrowException(t,interfaceType);
    }

    static Class loadClass(String className) {
	try {
		return Class.forName(className);
	} catch (ClassNotFoundException e) {
		throw new NoClassDefFoundError(e.getMessage());
	}
    }
    /**
     * Name passed to ResourceManager with every message key in this class.
     */
    private static final  String CLASS = (Tx_Session_Required.cachedClass != null) ? Tx_Session_Required.cachedClass.getName() : (cachedClass = loadClass("com.hp.mwlabs.j2ee.containers.ejb.transaction.Tx_Session_Required")).getName();
    static Class cachedClass;

}
