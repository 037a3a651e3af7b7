package com.hp.mwlabs.j2ee.containers.ejb.mdb;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.j2ee.containers.ejb.ServiceRepository;

import javax.ejb.EJBException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.UserTransaction;

/**
 * <code>MessageDrivenContext</code> for Container-Managed Transaction MDBs.
 *
 */
public class CmtMessageDrivenContext extends MessageDrivenContext {
	
	/**
	 * The literal must name this class, because CLASS selects its message resources. If the class
	 * cannot be loaded, class initialization fails.
	 */
	private static final String CLASS = (CmtMessageDrivenContext.cachedClass==null?CmtMessageDrivenContext.cachedClass=classForName("com.hp.mwlabs.j2ee.containers.ejb.mdb.CmtMessageDrivenContext"):CmtMessageDrivenContext.cachedClass).getName();
    
	private Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();

	/** A cached class used to obtain its name for internationalization purpose(s). */
	static Class cachedClass;

	/** Not allowed for CMT MDBs; always throws <code>IllegalStateException</code>. */
	public UserTransaction getUserTransaction() {
		// Container-managed beans may not demarcate transactions themselves, so this always fails.
		throw new IllegalStateException(ResourceManager.getString(CLASS, "getUserTxIllegal"));
	}

	/**
	 * Return the rollback status of the current
	 * transaction.
	 *
         * @throws EJBException Thrown if the current transaction
         * 	  or its status cannot be obtained
         * @throws IllegalStateException Thrown if there
         * 	  is no current transaction.
	 *
	 * @return true if the current transaction has been marked for rollback
	 */
	public boolean getRollbackOnly() {

		Transaction tx = null;
		try {
			// Any failure to reach the transaction manager is wrapped as EJBException. A missing
			// transaction is reported separately below as IllegalStateException.
			tx = ServiceRepository.getTransactionManager().getTransaction();
		} catch (Exception e) {
			throw new EJBException(ResourceManager.formatString(CLASS, "unableToGetTxException", 
						e.toString()));
		}
		if (tx == null) {
			throw new IllegalStateException(ResourceManager.getString(CLASS, "nullTxException"));
		}
		try {
			// Only STATUS_MARKED_ROLLBACK counts, so a transaction that is already rolling back or
			// rolled back reports false.
			return tx.getStatus() == Status.STATUS_MARKED_ROLLBACK;
		} catch (SystemException e) {
			throw new EJBException(ResourceManager.formatString(CLASS, "systemException",e.toString()));
		}
	}

	/**
	 * Mark the current container managed transaction for rollback.
	 *
	 * @throws IllegalStateException if there is no current transaction  
	 * @throws EJBException if the currently running transaction could not be
         *   found or could not be set to rollback  
	 */
	public void setRollbackOnly() {
		Transaction tx = null;

		try {
			tx = ServiceRepository.getTransactionManager().getTransaction();
		} catch (Exception e) {
			throw new EJBException(ResourceManager.formatString(CLASS, "unableToGetTxException", 
						e.toString()));
		}
		if (tx == null) {
			throw new IllegalStateException(ResourceManager.getString(CLASS, "nullTxException"));
		}
		// Only SystemException is wrapped. An IllegalStateException from the transaction reaches
		// the caller unchanged.
		try {
			tx.setRollbackOnly();
			// can also throw IllegalStateException
		} catch (SystemException e) {
			throw new EJBException(ResourceManager.formatString(CLASS, "systemException",e.toString()));
		}
	}
	
	/**
	 * An internal method used for Class.forName() at class initialization time,
	 * to obtain the class name needed for using ResourceManager. 
	 *
	 * @param className the name of the class whose Class object is to be returned.
	 * @return the Class object for the class of the specified ClassName
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
