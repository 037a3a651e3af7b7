/*
 * Runs message-driven beans without a container transaction. setupOps only tags the thread name.
 * commitOps and rollbackOps commit or roll back the shared session m_session to acknowledge or
 * redeliver the message, logging any failure instead of rethrowing it.
 */
package com.hp.mwlabs.j2ee.containers.ejb.transaction;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.j2ee.containers.ejb.EjbBeanMarker;

/**
 * Class for NotSupported Messagedriven beans
 *  
 */
public class Tx_MessageDriven_NotSupported extends MessageTransactionAttribute {

    private static Logger m_logger = LogChannelFactory.getChannel("ejbContainer")
            .getLogger();
	static Class ownClass;
    private static final String CLASS =
	(((ownClass == null) ? (ownClass = loadClass("com.hp.mwlabs.j2ee.containers.ejb.transaction.Tx_MessageDriven_NotSupported")) : ownClass).getName()) ;
	
    public Tx_MessageDriven_NotSupported() {
        m_transAttribCode = 0;
    }

    /**
     * The message has now arrived. Go ahead with the Bean specific actions.
     *  
     */
    public void setupOps(EjbBeanMarker bean, int interfaceType) {
        Thread currentThread=Thread.currentThread();
        String hashSuffix=String.valueOf(currentThread.hashCode());
        // The suffix is added only once, so a reused thread's name stops growing. For example, "w"
        // with hash code 42 becomes "w42" and then stays "w42".
        if (!currentThread.getName().endsWith(hashSuffix)) {
            currentThread.setName(currentThread.getName()+hashSuffix);
        }
    }

    /**
     * Commit the message.
     *  
     */
    public void commitOps(EjbBeanMarker bean) {

      
        // Acknowledge the message.
        m_logger.debug("acknowledgeMessage");
        try {
            // With no container transaction involved, the session commit alone acknowledges the
            // message.
            m_session.commit();
        } catch (Exception e) {
            // No logic for failure to commit.
            m_logger.warn("unableToCommit", e.toString());
        }
    }

    /**
     * Redeliver the message.
     *  
     */
    public void rollbackOps(EjbBeanMarker bean, Throwable exception, int interfaceType) {
        m_logger.debug("redeliver");
        try {
            // The exception argument is ignored; rolling back the session is what triggers
            // redelivery.
            m_session.rollback();
        } catch (Exception e) {
            // No logic for error on rollback
            m_logger.warn("unableToRollback", e.toString());
        }
    }
    static Class loadClass(String sClass) {
    	try {
    		return Class.forName(sClass);
    	} catch (ClassNotFoundException cnfe) {		
			// A missing class surfaces as an error thrown from the static initializer of CLASS.
			throw (NoClassDefFoundError)new NoClassDefFoundError(cnfe.getMessage());
		}
	}	
}
