/*
 * Abstract home for session beans that runs the create and remove steps around the bean.
 * invokeCreate checks access, suspends the caller's transaction for bean-managed beans into the
 * context, enables transaction methods, then calls the doSessionEjbCreate hook. invokeEjbCreate
 * finds ejbCreate by reflection from type names, and onAfterCreate resumes the suspended
 * transaction and always clears the naming context and current subject. Remove by primary key
 * always fails, and remove by handle goes through the EJB object.
 */
package com.hp.mwlabs.j2ee.containers.ejb;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.DeploymentDescriptorCommon;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.SessionDescriptor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.RemoveException;
import javax.ejb.SessionBean;
import javax.security.auth.Subject;
import javax.transaction.SystemException;
import javax.transaction.TransactionManager;

public abstract class SessionEjbHome extends EjbHome {

	/**
	 * The Class is cached in sessionEjbHomeClass, and its name keys the ResourceManager messages;
	 * sessionEjbHomeClass has no initializer, so the value set here is not reset afterwards.
	 */
	private static final String CLASS = ( SessionEjbHome.sessionEjbHomeClass == null ? (SessionEjbHome.sessionEjbHomeClass = classForName( "com.hp.mwlabs.j2ee.containers.ejb.SessionEjbHome" ))
                : SessionEjbHome.sessionEjbHomeClass ).getName();
	
	/**
	 * Session beans have no primary key, so this always throws.
	 */
	public void remove(Object primaryKey) throws RemoteException, RemoveException {
		throw new RemoveException( ResourceManager.getString( CLASS, "removePrimaryKey" ) );
	}

    public void remove(Handle h) throws RemoteException, RemoveException {
		// A null handle, or a handle with no EJB object, is ignored without an error.
		if(h == null) return;

		EJBObject obj = h.getEJBObject();
		if(obj == null) return;
		
		obj.remove();
	}


	public boolean onAfterRemove( EjbBean obj ) {
		SessionEjbContext context = (SessionEjbContext)((SessionEjbBean)obj).getSessionEjbContext();
		// Restores the flag so the context, if reused, starts with transaction methods accessible;
		// the base class decides the result.
		context.setTxMethodsAccessible(true);
		return super.onAfterRemove( obj );
	}
	
	/**
	* Called if the bean uses bean managed transactions
	*/
	protected void handleBeanManagedTxCase(String methodName, SessionEjbBean ejbObject) throws RemoteException {
		// Container-managed beans leave the caller's transaction on the thread here.
		if( ((SessionDescriptor)m_dd).isBeanManagedTransaction() ) {
			TransactionManager tm = ServiceRepository.getTransactionManager();
			SessionEjbContext context = (SessionEjbContext)ejbObject.getSessionEjbContext();
			try {
				//
				// Save the client transaction
				//
				context.setClientTransaction( tm.suspend() );
				m_logger.debug( "clientTrans", "EjbHome.handleBeanManagedTxCase:  "
										+(context.getClientTransaction() == null ? "false " : "true") );
			} catch( SystemException se )  {
				m_logger.debug( ResourceManager.formatString( CLASS, "TxTransError", se.getMessage() ) );
				throw new RemoteException( ResourceManager.formatString( CLASS, "TxTransError", se.getMessage() ) );
			}
		}
	}

	/**
	* Called on the target
	*/
	public void invokeCreate(String methodName, 
					String[] methodParams, 
					Object[] args, 
					int intf, 
					EjbBean ejbObject, 
					SessionBean ss) throws RemoteException, CreateException, Exception {
						
		// Ensure the client is allowed to create the session bean
		checkAccess(methodName, methodParams, intf);

		// Handle bean managed transaction demarcation
		handleBeanManagedTxCase(methodName, (SessionEjbBean)ejbObject);

		// This runs after the access check and transaction suspension, so a rejected caller never
		// has its transaction suspended.
		SessionEjbContext context = ((SessionEjbBean)ejbObject).getSessionEjbContext();
		// Enable using methods on the context that signify a transaction can take place
		context.setTxMethodsAccessible(true);

		// The default hook does nothing, and subclasses may override it; the subject is passed as
		// null.
		doSessionEjbCreate(null, methodParams, args, ejbObject);
	}

	/**
	* Container calls the ejb class ejbCreate method with any arguments passed by
	* the client on the create call
	*/
	protected void invokeEjbCreate(SessionBean ss, 
							String[] methodParams, 
							Object[] args) throws Exception {
		try {
			Class beanClass = ss.getClass();
			// Each type name is loaded through the EJB class loader; for example,
			// {"java.lang.String"} yields String.class and selects ejbCreate(String), and an empty
			// array selects the no-argument ejbCreate.
			Class[] methodParamObjects = new Class[methodParams.length];
			int len = methodParams.length;
			for(int i=0; i < len; ++i) {
				methodParamObjects[i] = m_ejbClassLoader.loadClass(methodParams[i]);
			}
			Method beanMethod = beanClass.getMethod("ejbCreate", methodParamObjects);
			beanMethod.invoke(ss, args);
		} catch(InvocationTargetException ite) {
			m_logger.debug("invokeErrror","SessionEjbHome.invokeEjbCreate", ite.getMessage());
			// This unwraps the reflection wrapper so an exception from ejbCreate, such as
			// CreateException, reaches the caller unchanged; an Error becomes a plain Exception
			// carrying only its message.
			Throwable cause = ite.getTargetException();
			if(cause instanceof Exception) {
				throw ((Exception)cause);
			} else {
				m_logger.debug("raisedThrowable","SessionEjbHome.invokeEjbCreate", cause.getMessage());
				throw new Exception(cause.getMessage());
			}
		} catch(Exception e) {
			// This catches lookup and access failures such as NoSuchMethodException; exceptions
			// thrown by the previous catch block are not caught here.
			m_logger.debug("invokeErrror","SessionEjbHome.invokeEjbCreate", e.getMessage());
			throw e;
		}
	}
	
	/**
	* Removes the reference to the JNDI context that is used to access EJB's
	*/
	public boolean onAfterCreate(String methodName, String[] methodParams, EjbBean ejbObject) throws RemoteException, CreateException {
		
		// The finally block unsets the naming context and removes the subject, even on a false
		// return or an exception.
		try {
			// Handle the bean managed transaction case
			if( ((SessionDescriptor)m_dd).isBeanManagedTransaction() ) {
				
				TransactionManager tm = ServiceRepository.getTransactionManager();
				SessionEjbContext context = ((SessionEjbBean)ejbObject).getSessionEjbContext();
				try {
					if( context.getClientTransaction() != null ) {
						// Clears the saved transaction after resuming it, so a second call does
						// not resume it again.
						tm.resume( context.getClientTransaction() );
						m_logger.debug( "TxResumed", "EjbHome.onAfterCreate" );
						context.setClientTransaction( null );
					} else
					{
						m_logger.debug( "NoTxResumed", "SessionEjbBean.commitMethodTransaction" );
					}
				} catch( SystemException se )  {
					m_logger.debug( "TxResumeError", "EjbHome.onAfterCreate", se.toString() );
					// Resume failure is reported as false rather than as an exception.
					return false;
				}
			}
		} finally {
			ServiceRepository.getJndiContextManager().unsetContext(this);
			getCurrentSubjectManager().removeCurrentContext(((DeploymentDescriptorCommon)m_dd).getEjbName());
		}
		
		return true;
	}
	
	/**
	 * The instance is discarded only if one exists; a RemoteException is rethrown as it is, and
	 * any other failure is wrapped with its message.
	 */
	protected void onNonAppException(Throwable e, EjbBean bean) throws RemoteException {
		// Discard the session bean instance
		if(bean != null && bean.getBeanInstance() != null) {
			((SessionEjbBean)bean).discardBean();
		}
		
		if(e instanceof RemoteException) {
			throw (RemoteException)e;
		} else {
			throw new RemoteException( ResourceManager.formatString( CLASS, "NonAppError", e.getMessage() ) );
		}
	}
	
	/**
	* Performs any setup for the ejb class on create.
	*/
	protected void doSessionEjbCreate( Subject subject, String[] dummy, Object[] retVal, EjbBean ejbObject) throws CreateException {
	}

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError so the static initializer of CLASS
     * needs no checked-exception handling.
     */
    static Class classForName( String name ) {
        try {
            return Class.forName( name );
        } catch ( ClassNotFoundException e ) {
            throw new NoClassDefFoundError( e.getMessage() );
        }
    }
    private static Class sessionEjbHomeClass;
}
