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

import javax.transaction.SystemException;
import javax.transaction.Transaction;

/**
 * Policy for methods that run in the caller's transaction if there is one and without one
 * otherwise. The transaction is never begun or committed here.
 */
public class Tx_Session_Supports extends TransactionAttribute {

    protected static Logger m_logger =
       LogChannelFactory.getChannel(
            "ejbContainer").getLogger();

    /**
       Constructor
    */
    public Tx_Session_Supports () {
        m_transAttribCode = 1;
    }







    /**
     * The client owns any transaction, so only the stored reference is cleared.
     */
    public void commitOps(EjbBeanMarker beanIn) throws RemoteException {

        SessionEjbBean sb = (SessionEjbBean)beanIn;
        SessionEjbContext sessionContext =
            (SessionEjbContext)sb.getSessionEjbContext();

        // remove tx from sfsb
        ((EjbContext)sessionContext).setClientTransaction(null);
    }






    /**
     * Joins the thread's transaction if any and stores it on the context. A stateful bean bound to
     * a transaction may not be called under a different one or under none.
     */
    public void setupOps(EjbBeanMarker beanIn, int interfaceType)
        throws RemoteException {

        // Cast to the right types
        SessionEjbBean sb = (SessionEjbBean)beanIn; 
        SessionEjbContext sessionContext =
            (SessionEjbContext)sb.getSessionEjbContext();
        SessionDescriptor sd =
            (SessionDescriptor) sb.getDeploymentDescriptor();

        // Make sure there is a tx, and if so associate with sfsb
        Transaction clientTx = null;
        Transaction beanTx = sessionContext.getBeanTransaction();
        try {
            clientTx = m_tm.getTransaction();
        } catch (SystemException e) {
            // The failure is only logged, and the call proceeds as if the caller had no
            // transaction.
            m_logger.debug("getTxException",e);
        }
            
        // associate with session
        if (clientTx != null) {
            m_logger.info("clientTx");

            // tx in session already? then it must be the one in progress
            if (beanTx != null && !beanTx.equals(clientTx)) {
                m_logger.debug("clientTxNoMatch");
                throw new RemoteException(ResourceManager.getString(CLASS,
                                                                    "clientTxNoMatch"));
            }

            // Only the first transactional call binds the bean. Later calls arrive with the same
            // transaction already bound.
            if (sd.isStateful() && beanTx == null) {
                sessionContext.setBeanTransaction(clientTx);
            }
        } else {
            m_logger.info("noClientTx");
            // there had better be no current transaction, since
            // one client tx per session
            if (sd.isStateful() && beanTx != null) {
                m_logger.debug("noClientTxWithBeanTx");
                throw new RemoteException(ResourceManager.getString(CLASS,
                                                                    "noClientTxWithBeanTx"));
            }
        }

        sessionContext.getSessionSynchronization().evaluateSynchState();

        // remember the client tx for the duration of the call
        ((EjbContext)sessionContext).setClientTransaction(clientTx);
    }

    /**
     * The instance is always discarded first. With no stored client transaction, any transaction
     * on the thread is rolled back; otherwise the client's is only marked rollback-only. A
     * SystemException is logged so that t is still rethrown.
     */
    public void rollbackOps(EjbBeanMarker beanIn, Throwable t, int interfaceType)
        throws RemoteException {

        Transaction currentTx = null;
        // Cast to the right types
        SessionEjbBean sb = (SessionEjbBean)beanIn; 

        // toss the bean
        sb.discardBean();

        SessionEjbContext sc = sb.getSessionEjbContext();
        try {
            currentTx = m_tm.getTransaction();
            if (((EjbContext)sc).getClientTransaction() == null) {
                if (currentTx != null) {
                    m_tm.rollback();
                    // reset the synchronization object in order that we
                    // do not get the beforeCompletion and afterCompletion
                    // callbacks
                    ((EjbSynchronization)sb.getSessionEjbContext().getSessionSynchronization()).reset();
                }
            } else {
                // invoked within an active tx 
                // mark it for rollback
                setRollbackOnly(currentTx, t, interfaceType);
            }
        } catch (SystemException e) {
            m_logger.debug("rollbackException",e);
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
    private static final  String CLASS = (Tx_Session_Supports.cachedClass != null) ? Tx_Session_Supports.cachedClass.getName() : (cachedClass = loadClass("com.hp.mwlabs.j2ee.containers.ejb.transaction.Tx_Entity_Supports")).getName();
    static Class cachedClass;

}
