package com.hp.mwlabs.j2ee.containers.ejb.transaction;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.j2ee.containers.ejb.EjbBeanMarker;
import com.hp.mwlabs.j2ee.containers.ejb.EjbContainerSystemException;

import javax.jms.JMSException;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

/**
 * Class for Required Messagedriven container managed beans
 *  
 */
public class Tx_MessageDriven_Required extends MessageTransactionAttribute {

    private static Logger m_logger = LogChannelFactory.getChannel("ejbContainer")
            .getLogger();
	static Class ownClass;
    private static final String CLASS =
	(((ownClass == null) ? (ownClass = loadClass("com.hp.mwlabs.j2ee.containers.ejb.transaction.Tx_MessageDriven_Required")) : ownClass).getName()) ;
	

    public Tx_MessageDriven_Required() {
        m_transAttribCode = 2;
    }

    /**
     * The message has now arrived. Start the container transaction and
     * enlist the resource with it.
     *  
     */
    public void setupOps(EjbBeanMarker bean, int interfaceType) {

        Transaction tx = null;
        try {
            Thread currentThread = Thread.currentThread();
            currentThread.setName(currentThread.hashCode()+"");
            // Create a transaction context
            m_logger.debug("beginTx");
            // begin() associates a new transaction with this thread, and getTransaction() then
            // returns it for enlistment.
            m_tm.begin();
            tx = m_tm.getTransaction();

        } catch (Exception e) {
            e.printStackTrace();
            m_logger.error("cantInitiateTx", e);
            try {
                // If no transaction could be started, the JMS session is rolled back so the
                // message is not consumed. The failure is then reported as a container error.
                m_session.rollback();
            } catch (JMSException jmse) {
                m_logger.error("unableToRollbackLocalTx", jmse.toString());
            }
            throw new EjbContainerSystemException(ResourceManager.formatString(
                    CLASS, "cantInitiateTx", e.toString()));
        }

        // A null transaction after a successful begin() is a container error, so the bean never
        // runs untransacted.
        if (tx != null) {
            // enlist the XA Resource.
            enlistResourceWithTM(tx);
        } else {
            // Container didn't create a transaction. So this is container error.
            m_logger.error("TxIsNull");
            throw new EjbContainerSystemException(ResourceManager
                    .getString(CLASS, "TxIsNull"));
        }
    }

    /**
     * Commit the container transaction, or roll it back if it is marked
     * rollback only.
     *  
     */
    public void commitOps(EjbBeanMarker bean) {

        try {
            // if not marked rollback then finish tx.
            if (m_tm.getStatus() != Status.STATUS_MARKED_ROLLBACK) {
                m_logger.info("committingTx");
                m_tm.commit();
            } else {
                m_logger.info("rollingBack");
                rollbackOps(bean, null, -1);
            }
        } catch (SystemException e) {
            m_logger.warn("systemException", e.toString());
            // Only SystemException leads to a rollback here. After the heuristic and rollback
            // exceptions the transaction has already completed, so they are just logged.
            rollbackOps(bean, e, -1);
        } catch (HeuristicMixedException e) {
            // Only logging is done.No other recovery mechanism.
            m_logger.warn("heuristicMixedException", e);
        } catch (HeuristicRollbackException e) {
            // Only logging is done.No other recovery mechanism.
            m_logger.warn("heuristicRollbackException", e.toString());
        } catch (RollbackException e) {
            // Only logging is done.
            m_logger.warn("rollbackException", e.toString());
        } catch (Throwable t) {
            m_logger.warn("unknownException", t.toString());
        }
    }

    /**
     * Rollback the container transaction. If that fails, mark it rollback
     * only.
     *  
     */
    public void rollbackOps(EjbBeanMarker bean, Throwable exception, int interfaceType) {

        try {
            m_logger.info("rollingBackContainerTx");
            m_tm.rollback();
        } catch (IllegalStateException e) {
            m_logger.warn("unknownException", e.toString());
        } catch (SecurityException e) {
            m_logger.warn("unknownException", e.toString());
        } catch (SystemException e) {
            m_logger.warn("systemExceptionOnRollback", e.toString());
            try {
                // When rollback itself fails, marking the transaction rollback-only keeps it from
                // committing. Any failure here, including having no current transaction, is only
                // logged.
                m_tm.getTransaction().setRollbackOnly();
            } catch (Throwable t) {
                // nothing possible
                m_logger.warn("unableToSetRollbackOnly", t.toString());
            }
        }
    }

    /**
     * To the transaction add the resource.
     *  
     */
    private void enlistResourceWithTM(Transaction tx) {

        try {
            // enlist the resource with the TM
            m_logger.info("registeringResource");
            tx.enlistResource(m_xaResource);
        } catch (Throwable t) {
            m_logger.warn("cantEnlist", t.toString());
            // Rollback the transaction anyways.
            rollbackOps(null, t, -1);
            throw new EjbContainerSystemException(ResourceManager.formatString(
                    CLASS, "cantEnlist", t.toString()));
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
