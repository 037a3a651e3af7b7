package com.hp.mwlabs.j2ee.containers.ejb.transaction;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.j2ee.containers.ejb.EjbBeanMarker;
import com.hp.mwlabs.j2ee.containers.ejb.mdb.MessageDrivenBeanAdapter;

import javax.transaction.Transaction;

/**
 * Class for Bean Managed Messagedriven beans
 * 
 */
public class Tx_MessageDriven_BeanManaged extends MessageTransactionAttribute {

    private static Logger m_logger = LogChannelFactory.getChannel("ejbContainer")
            .getLogger();
	static Class ownClass;
    private static final String CLASS =
	(((ownClass == null) ? (ownClass = loadClass("com.hp.mwlabs.j2ee.containers.ejb.transaction.Tx_MessageDriven_BeanManaged")) : ownClass).getName()) ;
	
	
    public Tx_MessageDriven_BeanManaged() {
        m_transAttribCode = 6;
    }

    /**
     * The message has now arrived. Go ahead with the Bean specific actions.
     *  
     */
    public void setupOps(EjbBeanMarker bean, int interfaceType) {
        Thread currentThread=Thread.currentThread();
        String suffix = String.valueOf(currentThread.hashCode());
        if (!currentThread.getName().endsWith(suffix)) {
            currentThread.setName(currentThread.getName()+suffix);
        }
    }

    /**
     * Commit the message.
     *  
     */
    public void commitOps(EjbBeanMarker bean) {

       
        // Acknowledge the message.
        m_logger.debug("acknowledgeMessage");
        // Runs before the JMS session commit, so a user transaction the bean left open is rolled
        // back first and the bean is marked invalid.
        checkForActiveUserTx(bean);
        try {
            m_session.commit();
        } catch (Throwable t) {
            // No logic for failure to commit.
            m_logger.warn("unableToCommit", t.toString());
        }
    }

    /**
     * Rollback the state.
     *  
     */
    public void rollbackOps(EjbBeanMarker bean, Throwable exception, int interfaceType) {
        // Redeliver the message.
        m_logger.debug("redeliver");
        // This is the same check as on commit. An unfinished user transaction is rolled back even
        // when the message is to be redelivered.
        checkForActiveUserTx(bean);
        try {
            m_session.rollback();
        } catch (Throwable t) {
            m_logger.warn("unableToRollback", t.toString());
        }
    }

    /**
     * Checks whether there is an incomplete user transaction. If there is,
     * it is rolled back and the bean instance is marked invalid.
     * 
     */
    private void checkForActiveUserTx(EjbBeanMarker bean) {
        // Check TM
        Transaction tx=null;
        try {
            tx = m_tm.getTransaction();
        } catch (Throwable t) {
            m_logger.debug("unableToGetTx",t.toString());
            // If the transaction manager can't report a transaction, nothing is rolled back and
            // the bean stays valid.
            return;
        }
        if (tx != null) {
            m_logger.warn("UserTxNotCompleted");
            // rollback the user transaction anyways
            m_logger.warn("RollbackTransaction");
            try {
                m_tm.rollback();
            } catch (Throwable t) {
                // No logic for failure to rollback
                m_logger.warn("unableToRollBack", t.toString());
            }
            // Mark the bean instance as invalid.
            ((MessageDrivenBeanAdapter) bean).setValid(false);
        }
    }
    /**
     * Wraps ClassNotFoundException in NoClassDefFoundError, an unchecked error, so it can be
     * called from the static initializer of CLASS.
     */
    static Class loadClass(String sClass) {
    	try {
    		return Class.forName(sClass);
    	} catch (ClassNotFoundException cnfe) {		
			throw (NoClassDefFoundError)new NoClassDefFoundError(cnfe.getMessage());
		}
	}	
}
