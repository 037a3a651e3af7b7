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
 * Class for Never session transaction attributes
 *  
 */
public class Tx_Session_Never extends TransactionAttribute {

    protected static Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();
			static Class ownClass;
    private static final String CLASS =
			(((ownClass == null) ? (ownClass = loadClass("com.hp.mwlabs.j2ee.containers.ejb.transaction.Tx_Session_Never")) : ownClass).getName()) ;
			
    public Tx_Session_Never() {
        m_transAttribCode = 5;
    }

    /**
     * The bean never runs inside a transaction here, so commit has nothing to finish.
     */
    public void commitOps(EjbBeanMarker bean) throws RemoteException {

        // get reference to the bean and the EJB context.
        SessionEjbBean sb = (SessionEjbBean) bean;
        SessionEjbContext sessionContext = sb.getSessionEjbContext();

        // Clear the reference, so the next call starts without a Tx.
        sessionContext.setClientTransaction(null);
    }

    public void setupOps(EjbBeanMarker bean, int interfaceType) throws RemoteException {

        // get reference to the bean and the EJB context.
        SessionEjbBean sb = (SessionEjbBean) bean;
        SessionEjbContext sessionContext = sb.getSessionEjbContext();
        SessionDescriptor sd = (SessionDescriptor) sb.getDeploymentDescriptor();

        Transaction tx = null;
        try {
            tx = m_tm.getTransaction();
            if (tx != null) {
                // have a transaction..
                m_logger.debug("haveTx");
                // The transaction is recorded in the context before the call is refused with a
                // RemoteException.
                sessionContext.setClientTransaction(tx);
                throw new RemoteException(ResourceManager.getString(CLASS, "haveTx"));
            }
        } catch (SystemException e) {
            m_logger.debug("getTxException", e);
            // should treat this as if getTransaction returns null.
            // fall through.
        }
        // So..this method is being called without a tranaction.
        m_logger.info("noTx");
        // Reached only when no transaction is on the thread, or when it can't be read.
        sessionContext.getSessionSynchronization().evaluateSynchState();
    }

    public void rollbackOps(EjbBeanMarker bean, Throwable exception, int interfaceType) throws RemoteException {

        // get reference to the bean and the EJB context.
        SessionEjbBean sb = (SessionEjbBean) bean;

        // discard the instance.
        sb.discardBean();

        // Runs after the discard, so the instance is dropped even when this rethrows.
        rethrowException(exception, interfaceType);
    }
    /**
     * Turns a missing class into an unchecked error so the static initializer of CLASS needs no
     * checked exception.
     */
    static Class loadClass(String sClass) {
    	try {
    		return Class.forName(sClass);
    	} catch (ClassNotFoundException cnfe) {		
			throw (NoClassDefFoundError)new NoClassDefFoundError(cnfe.getMessage());
		}
	}	
}
