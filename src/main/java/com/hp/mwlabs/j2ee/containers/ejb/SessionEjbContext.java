package com.hp.mwlabs.j2ee.containers.ejb;

import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.SessionDescriptor;
import com.hp.mwlabs.j2ee.containers.ejb.transaction.EjbSessionSynchronization;
import com.hp.mwlabs.j2ee.containers.ejb.transaction.EjbSynchronization;

import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.transaction.Transaction;
import javax.transaction.UserTransaction;

/**
 * Session context handed to the bean. Rollback-only calls are allowed only for container-managed
 * beans inside a transaction. getUserTransaction is allowed only for bean-managed beans whose
 * transaction methods are accessible.
 */
public abstract class SessionEjbContext extends EjbContext implements SessionContext {

	//
	// Constructor
	//
	public SessionEjbContext(EjbBean ejbObject, EjbHome home, EjbSynchronization s) {
		super(ejbObject, home, s);
	}
	
	/**
	* Returns the setRollbackOnly() value for the current transaction and that value
	* applies to the current transaction in which this method is called
	*/
	public boolean getRollbackOnly() {
		// Outside a transaction, both getRollbackOnly and setRollbackOnly throw
		// IllegalStateException before the descriptor is read.
		if(!super.m_synchro.isInTransaction()) {
			throw new IllegalStateException("getRollbackOnly() not allowed");
		}
		  
		EjbHome home = super.m_home.getHome();
		SessionDescriptor sd = (SessionDescriptor)home.getDeploymentDescriptor();
		if( sd.isBeanManagedTransaction() || ! super.m_synchro.isInTransaction() ) {
			throw new IllegalStateException("getRollbackOnly() not allowed");
		} else {
			return super.getRollbackOnly();
		}
	}

	/**
	* Given that the container manages transactions, mark the current transaction
	* as rollback only
	*/
	public void setRollbackOnly() {
		if(!super.m_synchro.isInTransaction()) {
			throw new IllegalStateException("setRollbackOnly() not allowed");
		}
		  
		EjbHome home = super.m_home.getHome();
		SessionDescriptor sd = (SessionDescriptor)home.getDeploymentDescriptor();
		if( sd.isBeanManagedTransaction() || ! super.m_synchro.isInTransaction() ) {
			throw new IllegalStateException("setRollbackOnly() not allowed");
		} else {
			super.setRollbackOnly();
		}
	}

	/**
	* Obtain a UserTransaction for the bean to use
	*/
	public UserTransaction getUserTransaction() throws IllegalStateException {
		// False only while SessionEjbBean.createContext runs setSessionContext, so the bean cannot
		// obtain a UserTransaction from that callback.
		if(!m_txMethodsAccessible) {
			throw new IllegalStateException("getUserTransaction() not allowed");
		}
		  
		EjbHome home = super.m_home.getHome();
		SessionDescriptor sd = (SessionDescriptor)home.getDeploymentDescriptor();
		if(sd.isContainerManagedTransaction()) {
			throw new IllegalStateException("getUserTransaction() not allowed for container managed transaction demarcation.");
		} else {
			// Returns the one UserTransaction registered in ServiceRepository, shared by all
			// beans; null if none was registered.
			return ServiceRepository.getUserTransaction();
		}
	}

	/**
	* The properties of the bean and associated context have been marked accessible
	*/
	public void setTxMethodsAccessible(boolean marker){
		m_txMethodsAccessible = marker;
	}

	/**
	* Returns the session bean instance.  Used by a subclass to return its EJB Object.
	*/
	public abstract SessionBean getBeanInstance();

	/**
	* Returns the session bean instance.  Used by a subclass to return its EJB Object.
	*/
	public SessionBean getBeanInstance(EjbBean bean) {
		return (SessionBean)bean.getBeanInstance();
	}

	/**
	* Set the session synch
	*/
	public void setSessionSynchronization(EjbSessionSynchronization synchro) {
		super.m_synchro = synchro;
	}

	/**
	* Return the services provided by the session synch
	*/
	public EjbSessionSynchronization getSessionSynchronization() {
		return (EjbSessionSynchronization)super.m_synchro;
	}

	/**
	* Set the bean's transacton
	*/
	public void setBeanTransaction(Transaction tx) {
		m_beanTx = tx;
	}

	/**
	* Return the bean's transaction
	*/
	public Transaction getBeanTransaction() {
		// m_beanTx is transient, so Java serialization does not write it.
		return m_beanTx;
	}

	/**
    * Returns the EJB object for the bean instance
    */
    public abstract EJBObject getEJBObject() throws IllegalStateException;
    
    public abstract EJBLocalObject getEJBLocalObject() throws IllegalStateException;
		
	//
	// Private properties
	//
	private transient Transaction m_beanTx;
	/**
	 * Starts true. createContext switches it off and back on around setSessionContext, and the
	 * home sets it true on create and after remove.
	 */
	private boolean m_txMethodsAccessible = true;
}
