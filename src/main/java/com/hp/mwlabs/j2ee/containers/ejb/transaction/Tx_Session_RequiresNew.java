/*
 * Runs each session bean call in a fresh transaction of its own. setupOps suspends the caller's
 * transaction into the context's client-transaction slot, begins a new transaction and sets the
 * commit-required flag. commitOps commits that transaction, or rolls it back if it is marked
 * rollback-only, and then resumes the caller's transaction. rollbackOps rolls back whatever
 * transaction is current, resumes the caller's, discards the bean and rethrows the failure. The
 * flag and the slot are the state these methods share, so setupOps must run before either
 * completion path. A stateful bean that already holds a bean transaction is refused.
 */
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

public class Tx_Session_RequiresNew extends TransactionAttribute {

    protected static Logger m_logger =
        LogChannelFactory.getChannel(
            "ejbContainer").getLogger();

    /**
       Constructor
    */
    public Tx_Session_RequiresNew () {
        m_transAttribCode = 3;
    }







    /**
     * The new transaction is finished before the caller's is resumed, because the thread carries
     * only one transaction at a time.
     */
    public void commitOps(EjbBeanMarker beanIn) throws RemoteException {

        SessionEjbBean sb = (SessionEjbBean)beanIn;
        SessionEjbContext sessionContext =
            (SessionEjbContext)sb.getSessionEjbContext();
        SessionDescriptor sd = 
            (SessionDescriptor)sb.getDeploymentDescriptor();
        

        // Only commit if it's supposed to be done here
        if (((EjbContext)sessionContext).isCommitRequired()) {
            ((EjbContext)sessionContext).setCommitRequired(false);
            
            // Check to see current tx status and take appropriate action
            try {
                // For example, a status of STATUS_MARKED_ROLLBACK leads to rollback, and every
                // other status is committed. The flag is cleared before this attempt, so a failed
                // commit is not tried again on a later call.
                if (m_tm.getStatus() != Status.STATUS_MARKED_ROLLBACK) {
                    m_logger.info("comittingTx");
                    m_tm.commit();
                } else {
                    m_tm.rollback();
                }
            } catch (Exception e) {
                // Any exception from commit or rollback is wrapped here. The resume step below is
                // then skipped, and the caller's transaction stays in the slot.
                m_logger.info("commitTxException",e);
                throw new RemoteException(ResourceManager.formatString(CLASS,
                                                                       "commitTxException",
                                                                       e));
            }
        }

        // Resume the client tx (if any)
        if (((EjbContext)sessionContext).getClientTransaction() != null) {
            try {
                // The slot is cleared only after resume succeeds.
                m_tm.resume(((EjbContext)sessionContext).getClientTransaction());
                m_logger.info("clientTxResumed");
                ((EjbContext)sessionContext).setClientTransaction(null);
            } catch (SystemException e) {
                m_logger.debug("resumeTxException",e);
                throw new RemoteException(ResourceManager.formatString(CLASS,
                                                                       "resumeTxException",
                                                                       e));
            }
        }

    }



    /**
     * Order matters here: check the bean, suspend the caller's transaction, begin a new one, then
     * evaluate synchronization.
     */
    public void setupOps(EjbBeanMarker beanIn, int interfaceType)
        throws RemoteException {

        // cast to the right types
        SessionEjbBean sb = (SessionEjbBean)beanIn; 
        SessionEjbContext sessionContext =
            (SessionEjbContext)sb.getSessionEjbContext();
        SessionDescriptor sd =
            (SessionDescriptor)sb.getDeploymentDescriptor();

        // A bean transaction still held from an earlier call is rejected before the thread's
        // association is touched.
        if (sd.isStateful() && sessionContext.getBeanTransaction() != null) {
            m_logger.debug("invokedWithBeanTx");
            throw new RemoteException(ResourceManager.getString(CLASS,
                                                                "invokedWithBeanTx"));
        }

        try {
            ((EjbContext)sessionContext).setClientTransaction(m_tm.suspend());
            if (((EjbContext)sessionContext).getClientTransaction() == null) {
                m_logger.info("noClientTx");
            } else
                m_logger.info("clientTx");
        } catch (SystemException e) {
            m_logger.debug("suspendTxException",e);
            throw new RemoteException(ResourceManager.formatString(CLASS,
                                                                   "suspendTxException",
                                                                   e));
        }

        m_logger.info("instantiateTx");
        try {
            // After the suspend the thread should carry no transaction. A NotSupportedException
            // means begin still found one, since nested transactions are not supported.
            m_tm.begin();
            
            // These methods must commit the tx
            ((EjbContext)sessionContext).setCommitRequired(true);            
        } catch (NotSupportedException e) {
            m_logger.debug("noNestedTx",e);
            throw new RemoteException(ResourceManager.formatString(CLASS,
                                                                   "noNestedTx",
                                                                   e));
        } catch (SystemException e) {
            m_logger.debug("cantInstantiateTx",e);
            throw new RemoteException(ResourceManager.formatString(CLASS,
                                                                   "cantInstantiateTx",
                                                                   e));
        }

        // This runs only after begin succeeds, so the synchronization object is evaluated with the
        // new transaction on the thread.
        sessionContext.getSessionSynchronization().evaluateSynchState();
    }

    /**
     * A SystemException at any step skips the rest of the try block, but discardBean and
     * rethrowException still run.
     */
    public void rollbackOps(EjbBeanMarker beanIn, Throwable t, int interfaceType)
        throws RemoteException {

        Transaction currentTx = null;
        // cast to the right types
        SessionEjbBean sb = (SessionEjbBean)beanIn; 

        SessionEjbContext sc = (SessionEjbContext)sb.getSessionEjbContext();
        try {
            currentTx  = m_tm.getTransaction();
            // roll back the tx begun in setupOps
            if (currentTx != null) {
                // Only a transaction actually on the thread is rolled back. Null means nothing is
                // left from setupOps to undo.
                m_tm.rollback();
                
                // reset the synchronization object in order that we
                // do not get the beforeCompletion and afterCompletion
                // callbacks
                ((EjbSynchronization)sb.getSessionEjbContext().getSessionSynchronization()).reset();
            }
            // Resume the client tx (if any)
            if (((EjbContext)sc).getClientTransaction() != null) {
                // The slot is not cleared here, unlike in commitOps.
                m_tm.resume(((EjbContext)sc).getClientTransaction());
            } 
        } catch (SystemException e) {
            m_logger.debug("rollbackException",e);
            // can't continue, so just rethrow the original exception
        }

        // toss the bean
        sb.discardBean();

        // The original failure t goes to the inherited rethrowException together with the
        // interface type it was invoked through.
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
     * Class name used as the ResourceManager key prefix for every message in this class. It is
     * resolved once during static initialization through loadClass.
     */
    private static final  String CLASS = (Tx_Session_RequiresNew.cachedClass != null) ? Tx_Session_RequiresNew.cachedClass.getName() : (cachedClass = loadClass("com.hp.mwlabs.j2ee.containers.ejb.transaction.Tx_Entity_RequiresNew")).getName();
    static Class cachedClass;

}
