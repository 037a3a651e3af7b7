package com.hp.mwlabs.j2ee.containers.ejb;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.SessionDescriptor;
import com.hp.mwlabs.j2ee.containers.ejb.transaction.EjbSessionSynchronization;
import com.hp.mwlabs.j2ee.containers.ejb.transaction.TransactionAttribute;

import java.lang.reflect.Method;
import java.rmi.RemoteException;

import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.RemoveException;
import javax.ejb.SessionBean;
import javax.transaction.Transaction;

/**
 * Container-side EJB object for one session bean instance. Generated subclasses supply the bean
 * callbacks, the context factory and the client stubs. This class drives creation and per-call
 * transaction handling.
 */
public abstract class SessionEjbBean extends EjbBean {

    /**
     * Fully qualified name of this class, used as the key for ResourceManager message lookups.
     * sessionEjbBeanClass has no initializer of its own, so the Class cached here is kept.
     */
    public static final String CLASS = ( SessionEjbBean.sessionEjbBeanClass == null ? (SessionEjbBean.sessionEjbBeanClass = classForName( "com.hp.mwlabs.j2ee.containers.ejb.SessionEjbBean" ))
                : SessionEjbBean.sessionEjbBeanClass ).getName();

	/**
	* Creates the session bean instance and its session context
	*/
	public SessionEjbContext createContext() throws RemoteException {
		// Order matters: the bean is instantiated first, then its context. Transaction methods on
		// the context are blocked only while setSessionContext runs. A failure inside the second
		// try becomes a RemoteException carrying only the message, and m_eBean may already hold
		// the new instance by then.
		m_logger.enter("SessionEjbBean", "createContext");
		
		String className = null;
		Class beanClass = null;
		EjbSessionSynchronization sync = null;
		
		// Need to know whether a container or bean managed transaction services the transaction demarcation policy
		SessionDescriptor sd = (SessionDescriptor)getDeploymentDescriptor();
		
		//
		// Use the loaded class (not used the one from the deployment descriptor)
        //
		try {
			className = getDeploymentDescriptor().getEjbClass();
			beanClass = m_home.getEjbClassLoader().loadClass(className);
			
		} catch (ClassNotFoundException ce) {
			// This should be caught & handled before they get here
			m_logger.info("ClassNotFound", className, "SessionEjbBean.createContext");
			throw new RemoteException( ResourceManager.formatString( CLASS, "ClassNotFound", className, "SessionEjbBean.createContext" ) );
		}
		
		try {
			SessionBean sb = (SessionBean)beanClass.newInstance();
			m_eBean = sb;

			// Allocate the context for the bean
			sync = createSessionSynchronization();
			// The context is built with a null bean argument. The link back to this object is set
			// afterwards by hpmw_setEjbObject.
			m_context = sessionContextFactory(null, m_home, sync);
			
			// The bean can't access the transaction methods on the session context
			// until the properties of the bean instance and associated context 
			// have been set.  Thus, it gets marked as inaccessible the first call.
			getSessionEjbContext().setTxMethodsAccessible(false);
			
			// Set the context into the bean before the setSessionContext callback needs to occur
			setSessionContext(sb);
			
			// Allow the bean to issue transaction methods.  The instance of the 
			// session context will never be created again whereas a separate 
			// reference to it , on another thread, would reference the
			// updated mark.
			getSessionEjbContext().setTxMethodsAccessible(true);
			
			// Indicate that the instance is available via the session context
			((EjbContext)getSessionEjbContext()).hpmw_setEjbObject(this);
		} catch (Exception e) {
			m_logger.info("BeanCreateFailure", "SessionEjbBean.createContext", e.getMessage());
			throw new RemoteException( ResourceManager.formatString( CLASS, "BeanCreateFailure", "SessionEjbBean.createContext", e.getMessage() ) );
		}
		
		// This runs outside the try, so a failure here propagates without the BeanCreateFailure
		// wrapping. The synchronization receives the context only once it is complete.
		sync.setSessionContext(getSessionEjbContext());
		
		return (SessionEjbContext)m_context;
	}

	/**
	* Generated Code
	*/
	protected abstract void setSessionContext(SessionBean b) throws RemoteException;

	/**
	* Called before the remote invocation by both target and proxy to prepare for the invocation
	*/
	public void setupMethodTransaction(String methodName, String[] methodParamTypes, int intf) throws RemoteException {
		// For container-managed demarcation the attribute is looked up per method in the
		// descriptor; otherwise the shared "BeanManaged" attribute is used.
		// commitMethodTransaction and onNonAppException repeat the same selection, so keep the
		// three in step.
		m_logger.enter("SessionEjbBean", "setupMethodTransaction");
		
		// Need to know whether a container or bean managed transaction services the transaction demarcation policy
		TransactionAttribute transAttribute = null;
		SessionDescriptor sd = (SessionDescriptor)getDeploymentDescriptor();

		if(sd.isContainerManagedTransaction()) {
			// Determine the transaction attribute associated with the method
			Method method = m_home.getMethodObject(methodName, methodParamTypes, intf);
			transAttribute = getDeploymentDescriptor().getMethodTransactionAttribute(method);
		} else {
			try {
				transAttribute = TransactionAttribute.getTransactionObject("BeanManaged", true);
			} catch (Exception e) {
				m_logger.error("transAttributeException", e, "SessionEjbBean.setupMethodTransaction");
				// Only toString() of the lookup failure reaches the caller; its type and stack are
				// lost.
				throw new RemoteException( e.toString() );
			}
		}
				
		m_logger.debug("TxTransAttribute", "SessionEjbBean.setupMethodTransaction", transAttribute);
		
		// Determine the transaction operations to perform for the transaction attribute
		transAttribute.setupOps(this, intf);
	}

	/**
	* Commit's the method transaction.  The transaction was established by setupMethodTransacion.
	*/
	public void commitMethodTransaction(String methodName, String[] methodParamTypes, int intf) throws RemoteException {
		// Call this after setupMethodTransaction with the same method, parameters and interface,
		// so both resolve the same attribute.
		m_logger.enter("SessionEjbBean", "commitMethodTransaction");
		
		// Need to know whether a container or bean managed transaction services the transaction demarcation policy
		TransactionAttribute transAttribute = null;
		Transaction tx = null;
		SessionDescriptor sd = (SessionDescriptor)getDeploymentDescriptor();

		if(sd.isContainerManagedTransaction()) {
			// Determine the transaction attribute associated with the method
			Method method = m_home.getMethodObject(methodName, methodParamTypes, intf);
			transAttribute = getDeploymentDescriptor().getMethodTransactionAttribute(method);
		} else {
			try {
				transAttribute = TransactionAttribute.getTransactionObject("BeanManaged", true);
			} catch (Exception e) {
				m_logger.error("transAttributeException", e, "SessionEjbBean.commitMethodTransaction");
				throw new RemoteException( e.toString() );
			}
		}
				
		m_logger.debug("TxTransAttribute", "SessionEjbBean.commitMethodTransaction", transAttribute);
		
		// Determine the transaction operations to perform for the transaction attribute
		transAttribute.commitOps(this);
	}
	
	/////////////////////////////////////////////////////////////////////////////
	// EJBObject methods
	/////////////////////////////////////////////////////////////////////////////

	/**
	* Creates a handle
	*/
	public EjbHandle hpmw_getHandle() throws RemoteException {
		try {
			// The remote interface class is loaded through the EJB class loader. A missing class
			// becomes a RemoteException.
			return new EjbHandle(getRemoteForClient(), m_home.getEjbClassLoader().loadClass(m_home.getDeploymentDescriptor().getRemote()));
		} catch (ClassNotFoundException ce) {
			throw new RemoteException( ce.toString() );
		}
	}

	/**
	* Returns a primary key for the EJB object
	*/
	public Object getPrimaryKey() throws RemoteException {
		// For a session bean, throw a remote exception indicating
		// that the operation is illegal
		throw new RemoteException( ResourceManager.getString( CLASS, "getPrimaryKey" ) );
    }

	/**
	* Removes the EJB object
	*/
	public void remove(int intf) throws RemoteException, RemoveException {
		// intf is ignored; the generated processRemove does the work.
		m_logger.enter("SessionEjbBean", "remove()");
		processRemove();
    }

	//
	// Helper methods
	//

	/**
	* Returns the session context
	*/
	public SessionEjbContext getSessionEjbContext() {
		return (SessionEjbContext)m_context;
	}

	/**
	 * Runs the per-call setup before handing the bean instance to the caller.
	 */
	public SessionBean onBeforeMethod(String methodName, String[] paramtypes, int intf) throws RemoteException {
		setupMethodCall(methodName, paramtypes, intf);
		return (SessionBean)m_eBean;
	}

	protected void onNonAppException(Throwable e, String methodName, String[] paramtypes, int intf) throws RemoteException {
		m_logger.enter("SessionEjbBean","onNonAppException");
		m_logger.debug("printStackTrace", e.getMessage() );
		e.printStackTrace();
		
		// The bean is discarded and flagged before the attribute lookup, so it stays discarded
		// even if that lookup throws.
		discardBean();
		m_discardedBean = true;
		
		// Need to know whether a container or bean managed transaction services the transaction demarcation policy
		TransactionAttribute transAttribute = null;
		SessionDescriptor sd = (SessionDescriptor)getDeploymentDescriptor();

		if(sd.isContainerManagedTransaction()) {
			// Determine the transaction attribute associated with the method
			Method method = m_home.getMethodObject(methodName, paramtypes, intf);
			transAttribute = getDeploymentDescriptor().getMethodTransactionAttribute(method);
		} else {
			try {
				transAttribute = TransactionAttribute.getTransactionObject("BeanManaged", true);
			} catch (Exception ex) {
				m_logger.error("transAttributeException", ex, "SessionEjbBean.onNonAppException");
				throw new RemoteException( ex.toString() );
			}
		}

		m_logger.debug("TxTransAttribute", "SessionEjbBean.onNonAppException", transAttribute);
		
		// Determine the transaction operations to perform for the transaction attribute
		transAttribute.rollbackOps(this, e, intf);
	}

	/****************************************************************************/
	// Abstract methods to be generated
	/****************************************************************************/

	/**
	* The bean is discarded
	*/
	abstract public void discardBean();

	/**
	* Removes the EJB object
	*/
	abstract protected void processRemove() throws RemoteException, RemoveException;

	/*****************************************************************************/
	// Abstract methods for subclasses to implement
	/*****************************************************************************/

	/**
	* Creates an EJBSessionSynchronization subclass instance
	*/
	protected abstract EjbSessionSynchronization createSessionSynchronization();

	/**
	* Returns the EJB Object for the remote server to return to the client when
	* a reference to an EJB Object is requested.
	*/
	public abstract EJBObject getRemoteForClient();
	public abstract EJBLocalObject getLocalForClient();
	
	/**
	* Discards a bean
	*/
	public void discardBean(SessionBean bean) {
		// The argument is ignored; this always discards the bean held by this object.
		discardBean();
	}

	/**
	* Creates a session ejb context
	*/
	protected abstract SessionEjbContext sessionContextFactory(EjbBean ejbObject, EjbHome home, EjbSessionSynchronization sync);

	//
	// Class variables
	//
    private static Class sessionEjbBeanClass;
    private static Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();

    /**
     * Turns ClassNotFoundException into an unchecked NoClassDefFoundError so it can be used in
     * static field initializers.
     */
    static Class classForName( String name ) {
        try {
            return Class.forName( name );
        } catch ( ClassNotFoundException e ) {
            throw new NoClassDefFoundError( e.getMessage() );
        }
    }
}
