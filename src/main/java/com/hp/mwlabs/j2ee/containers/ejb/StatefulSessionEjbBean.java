/*
 * Container-side object for one stateful session bean: it guards each business call against
 * reentrance and removed beans, checks the session manager, reactivates a passivated instance, and
 * afterwards clears the in-call flag and saves the session. It also drives removal, the home's
 * active-instance bookkeeping for passivation, identity checks, client reference lookup and
 * cleanup on garbage collection. A call runs onBeforeMethod, then the business method, then
 * onAfterMethod, and onAfterMethod must follow every successful onBeforeMethod or the bean stays
 * marked in call.
 */
package com.hp.mwlabs.j2ee.containers.ejb;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.j2ee.Application;
import com.hp.mwlabs.j2ee.containers.ejb.services.EjbSessionException;
import com.hp.mwlabs.j2ee.containers.ejb.transaction.EjbSessionSynchronization;

import java.io.IOException;
import java.io.ObjectInputStream;

import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;

public abstract class StatefulSessionEjbBean extends SessionEjbBean{

	private String  m_sessionKey = null;
	/**
	 * True from a passed reentrance check until the end of onAfterMethod; any second call arriving
	 * meanwhile is rejected.
	 */
	protected boolean m_inCall = false;	

	/**
	 * handlePassivation does passivation work only while this key is non-null and the home has
	 * passivation enabled.
	 */
	private String m_activationKey = null;
	private PassivatedInstanceData m_passivatedInstanceData = null;

	/**
	 * Cleared by discardBean; while false, every dispatch fails with a no-such-object exception.
	 */
	protected boolean m_accessible = true;
	protected Object m_opaqueReference = null;
	protected transient Object m_opaqueServant = null;

	protected EJBLocalObject m_localObjectDelegator = null;

	private static Logger m_derivedLogger = LogChannelFactory.getChannel("ejbContainer").getLogger();

	/**
	 * The flag is tested once without the lock as a quick reject and again under the lock so that
	 * two threads cannot both set it; accessibility is checked in the same lock. A remote call
	 * (distributionType 1) on a discarded bean gets NoSuchObjectException, any other gets
	 * NoSuchObjectLocalException.
	 */
	private void checkForReentrance(int distributionType) throws java.rmi.RemoteException {		
		if (m_inCall == false) {
			synchronized(this) {
		        if (m_accessible == false) {
		        	throwNoSuchObject("Object is not accessible", distributionType);
		        }
		        if (m_inCall == false)
		        	m_inCall = true;
		        else
					throw new java.rmi.RemoteException("Bean is not reentrant.");
			} // eof synchronized block
		} // bean is not in call
        else
		    throw new java.rmi.RemoteException("Bean is not reentrant.");
	}
    public boolean inMethod() {
        return m_inCall;
    }
	/**
	 * Once the home's remote counter reaches the threshold, for example a counter of 100 against a
	 * threshold of 100, the passivation manager is asked to passivate an instance, and on success
	 * the active count drops by one. After that the bean is reactivated if needed and its place in
	 * the passivation order is refreshed.
	 */
	private void handlePassivation() throws java.rmi.RemoteException {
	  // This was somehow deactivated so reactivate it
	    boolean activated = false;
	    String ejbName = null; 
	    Application application = null;
	    if (m_activationKey != null && ((StatefulSessionEjbHome)m_home).passivationEnabled()) {
	    	ejbName = m_home.getEjbName();
	    	application = m_home.getApplication();
                //  Once the passivation threshold is reached, try to passivate
                //  an instance to bound the number of active instances
	    	if (m_home.getRemoteCounter() >= ((StatefulSessionEjbHome)m_home).getPassivationThreshhold()) {
                    if (attemptToPassivateInstance()) {
	    			
	    	 		((StatefulSessionEjbHome)m_home).decrementActiveInstanceCount();
                    }
	    	}
	    	// A null instance means this bean is currently passivated, possibly by the attempt
	    	// just made, so it is reactivated and counted before dispatch.
	    	if (m_eBean == null) {
	    		// Bean happened to have just been passivated
	    			m_derivedLogger.warn("nullInstance");
		    		PassivationManagerFactory.getPassivationManager().activateInstance(application, ejbName, this,m_home.getEjbClassLoader());
	    	 		((StatefulSessionEjbHome)m_home).incrementActiveInstanceCount();
                        activated = true;
            }
	    	PassivationManagerFactory.getPassivationManager().updateBeanOrdering(application, ejbName, this);
	    }
    }
	private boolean attemptToPassivateInstance() {
        PassivationManager pm = PassivationManagerFactory.getPassivationManager();
        return pm.attemptToPassivateInstance(m_home.getApplication(), m_home.getEjbName(), m_home.getEjbClassLoader());
    }
    public void setActivationKey(String key) {
		m_activationKey = key;
	}
	public String getActivationKey() {
		return m_activationKey;
	}
	public PassivatedInstanceData getPassivatedInstanceData() {
		return m_passivatedInstanceData;
	}
	public void setPassivatedInstanceData(PassivatedInstanceData data) {
		m_passivatedInstanceData = data;
	}
	/**
	 * Passing false does more than clear the flag: discardBean also purges the bean from the
	 * session.
	 */
	public void setAccessible(boolean accessible) {
		if (accessible == false)
			discardBean();
		else
			m_accessible = accessible;
	}

	public void remove() throws java.rmi.RemoteException, javax.ejb.RemoveException {
		processRemove();
	}

	/* (non-Javadoc)
	 * @see com.hp.mwlabs.j2ee.containers.ejb.SessionEjbBean#isIdentical(javax.ejb.EJBObject)
	 */
	public boolean isIdentical(javax.ejb.EJBObject obj) throws java.rmi.RemoteException {
		return processIsIdentical(obj);
	}
	/* (non-Javadoc)
	 * @see com.hp.mwlabs.j2ee.containers.ejb.SessionEjbBean#isIdentical(javax.ejb.EJBObject)
	 */
	public boolean isIdentical(javax.ejb.EJBLocalObject obj) throws java.rmi.RemoteException {
		boolean value = false;
		if (obj == null) {
			return false;
		}
		// Local identity is plain equality with this bean's local delegator.
		value = obj.equals(m_localObjectDelegator);

		return value;
	}

	public boolean processIsIdentical(javax.ejb.EJBObject obj) throws java.rmi.RemoteException {
		if (obj == null)
			return false;
		else {
		 return m_home.getTransportReferenceGenerator().isIdentical(obj, this);
		}
	}

	public boolean onAfterMethod(String methodName, String[] sig, int distributionType) throws java.rmi.RemoteException {
		 boolean completedTransaction = false;
		 try {
 			// The superclass result is returned as is, and the finally block runs even when the
 			// superclass throws, so the in-call flag is cleared and the session updated either
 			// way; an EjbSessionException from the update is caught and never reaches the caller.
 			completedTransaction = super.onAfterMethod(methodName, sig, distributionType);
 			return completedTransaction;
		 } finally {
			 m_inCall = false;
			 try {
				 ((StatefulSessionEjbHome)m_home).updateSession(m_sessionKey,this);
			 }catch(EjbSessionException sfe) {
				completedTransaction = false;
			 }
		 }
	}
    public javax.ejb.SessionBean onBeforeMethod(String methodName, String[] sig, int distributionType) throws java.rmi.RemoteException {
    	// The accessibility check, session lookup and reentrance check all run before any
    	// passivation handling, so a discarded or expired bean is rejected without being
    	// reactivated.
    	m_home.setComponentJavaContext();
        synchronized(this) {
	        if (m_accessible == false) {
	        	throwNoSuchObject("Bean not accessible", distributionType);
	        }
        }
        try {
			// A null result or any exception from the session manager becomes a no-such-object
			// exception for the caller's distribution type.
			Object obj = ServiceRepository.getSessionManager().retrieveForDispatch(m_sessionKey,m_home.getEjbClassLoader());
			if (obj == null)
				throw new Exception();
		} catch(Exception e) {	
			throwNoSuchObject("Could not find in session.", distributionType);
		}
		checkForReentrance(distributionType);
		handlePassivation();

		return super.onBeforeMethod(methodName,sig, distributionType);
	}

    public void processRemove() throws java.rmi.RemoteException, javax.ejb.RemoveException {

    	onBeforeRemove();

		if (getSessionEjbContext().getBeanTransaction() != null) {
			m_derivedLogger.error("removeWhileInTransaction");
			// this thread is associated with a transaction
			throw new javax.ejb.RemoveException("Illegal to remove session bean participating in a transaction");
		}
		try {
			// before we can call into bean we might have to reactivate it
			if(m_eBean == null) {
				m_derivedLogger.info("beanPassivated");
				PassivationManagerFactory.getPassivationManager().activateInstance(m_home.getApplication(), m_home.getEjbName(), this,m_home.getEjbClassLoader());
				((StatefulSessionEjbHome)m_home).incrementActiveInstanceCount();
			}
			((javax.ejb.SessionBean)m_eBean).ejbRemove();
			
		}catch(java.rmi.RemoteException r) {
			m_derivedLogger.warn("removeFailed", r);
			throw new javax.ejb.RemoveException();
		}catch(RuntimeException e) {
			// this will be application
			m_derivedLogger.warn("removeFailed", e);
			throw new javax.ejb.RemoveException();
		}finally {
			// Runs whether ejbRemove succeeds or throws, so the bean is purged and made
			// inaccessible in both cases; the transaction refusal above is thrown before the try
			// and leaves the bean untouched.
			setAccessible(false);
            
			onAfterRemove();
		}
	}


	/**
	 *  Creates the session synchronization.
	 *  EJB in general sets the bean itself
	 *  Session has the annoying feature that if the bean has
	 *  not implemented it then no callbacks are made.
	 */
	 protected EjbSessionSynchronization createSessionSynchronization() {
		EjbSessionSynchronization synch = null;
	 	if (m_eBean instanceof javax.ejb.SessionSynchronization) {
			synch = new EjbSessionSynchronization((javax.ejb.SessionSynchronization)m_eBean);
	 	}
	 	else {
            synch =  new EjbSessionSynchronization();
	 	}
		    return synch;
	 }
	 /*
	  * When the bean is collected, clean up its passivated state
	  * or release its active instance count.
	  */
	
	public void finalize() {
		// The remote counter is lowered in every case, and an exception from cleaning up
		// passivated state is logged and swallowed so that none leaves the finalizer.
		m_home.decrementRemoteCounter();
		if (((StatefulSessionEjbHome)m_home).passivationEnabled()) {				 
			if (m_eBean == null) {
				// case where client went away with this but it had been passivated
				try {
					String ejbName = m_home.getEjbName();
					Application application = m_home.getApplication();
					PassivationManagerFactory.getPassivationManager().cleanupPassivatedInstance(application, ejbName, this,m_home.getEjbClassLoader());
				}catch (Exception e) {
					m_derivedLogger.warn("couldNotCleanPassivatedInstance");
				}
			}else {
	    	 ((StatefulSessionEjbHome)m_home).decrementActiveInstanceCount();
			}
		}
	}

	public boolean isAccessible() {
		return m_accessible;
	}

	public String getHomeName() {
		return m_home.getEjbName();
	}

	/**
	 * Shares the bean's lock with the dispatch checks, so those checks see the flag either before
	 * or after a discard. The flag is cleared even when purging fails.
	 */
	public synchronized void discardBean() {
	 try {
		 if (m_sessionKey != null) {
			 ((StatefulSessionEjbHome)m_home).purgeFromSession(this);
		 }
	 }catch(EjbSessionException fsue) {
	 	// safety net in case the session was purged before calling back
		 m_derivedLogger.warn("couldNotPurge");
	 }
	 m_accessible = false;
	} 

   protected void setObjectSessionKey(String sessionKey) {
		m_sessionKey = sessionKey;
	}
	public String getObjectSessionKey() {
		return m_sessionKey;
	}

	protected SessionEjbContext sessionContextFactory(EjbBean ejbObject, EjbHome home, EjbSessionSynchronization synch) {
		return new StatefulSessionEjbContext(ejbObject, home, synch);
	}
	/**
	 * Returns the remote reference handed out to clients.
	 */
	public EJBObject getRemoteForClient() {
		// The delegator must be a SessionRemoteSerializationController; the transport reference
		// generator builds the client reference from it.
		return getHomeImplementation().getTransportReferenceGenerator().getReference((SessionRemoteSerializationController)m_delegator);
	}
	public EJBLocalObject getLocalForClient() {
		return (EJBLocalObject)m_localObjectDelegator;
	}
	// opaque transport reference kept for this bean
	public void setOpaqueReference(java.lang.Object object) {
		m_opaqueReference = object;
	}
	public Object getOpaqueReference() {
		return m_opaqueReference;
	}
	/**
	 * Sets the transport servant for this bean; it is not serialized.
	 * @param object
	 */
	public void setOpaqueServant(java.lang.Object object)   {
		m_opaqueServant = object;
	}
	public Object getOpaqueServant() {
		return m_opaqueServant;
	}

	// distribution type 1 is a remote call, anything else is local
	private void throwNoSuchObject(String message, int distributionType)  throws javax.ejb.NoSuchObjectLocalException, java.rmi.NoSuchObjectException {
		if (distributionType == 1) {
			throw new java.rmi.NoSuchObjectException(message);		
		}else {
			throw(new javax.ejb.NoSuchObjectLocalException(message));
		}
		
	}
	protected void setSessionContext(javax.ejb.SessionBean sessionBean) throws java.rmi.RemoteException {
		// The bean instance gets a StatefulSessionContextProxy rather than the context itself; the
		// proxy is serializable and rebinds to the live context when it is read back.
		sessionBean.setSessionContext((javax.ejb.SessionContext)new StatefulSessionContextProxy((StatefulSessionEjbContext)m_context));		
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
	    in.defaultReadObject();

	    // After default deserialization the passivated data is handed the home's EJB class loader.
	    if (m_passivatedInstanceData != null)
	        m_passivatedInstanceData.resetClassLoader(m_home.getEjbClassLoader());
	}
}
