/*
 * Abstract base for the EJBContext handed to bean instances: subclasses store and return the bean
 * object, while this class answers security, transaction and home queries. Caller principal and
 * role checks go through the bean object's CurrentSubject and can be switched off with
 * allowSecurityChecks, after which they throw IllegalStateException. Rollback queries act on the
 * thread's transaction through the TransactionManager from ServiceRepository. The manager and the
 * client transaction are transient: readObject fetches the manager again, while the client
 * transaction is null after deserialization.
 */
package com.hp.mwlabs.j2ee.containers.ejb;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.j2ee.containers.ejb.security.CurrentSubject;
import com.hp.mwlabs.j2ee.containers.ejb.transaction.EjbSynchronization;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.security.Identity;
import java.security.Principal;
import java.util.Properties;

import javax.ejb.EJBContext;
import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.HomeHandle;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

public abstract class EjbContext implements EJBContext, Serializable
{
	/**
	 * Holds the remote home delegator, or the local one when the bean has no remote delegator;
	 * getHomeHandle and getEJBHome reach the EjbHome through it.
	 */
	protected HomeSerializationController 			m_home 		= null;
	protected EJBLocalHome 							m_localHome	= null;
	protected transient TransactionManager 			m_tm = ServiceRepository.getTransactionManager();
	protected Principal   							m_principal = null;
	protected transient Transaction 				m_clientTx = null;
	/**
	 * Only stored and read through setCommitRequired and isCommitRequired here.
	 */
	protected boolean								m_mustBeCommitted = false;
	protected EjbSynchronization 					m_synchro = null;
	protected static Logger 						m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();
	
	private  static final String CLASS = EjbContext.class.getName();

	/**
	 * Defaults to true; when false, getCallerPrincipal and isCallerInRole throw instead of
	 * answering.
	 */
	private boolean m_allowSecurtiyChecks = true;

	public EjbContext(EjbBean ejbObject, EjbHome home, EjbSynchronization synch)
	{
		hpmw_setEjbObject ( ejbObject );
		// The home delegator must be a HomeSerializationController, or this cast throws. A bean with
		// local interfaces only reaches its home through its local home delegator.
		hpmw_setEJBHome ( (HomeSerializationController) (home.getHomeDelegator () != null
				? home.getHomeDelegator () : home.getLocalHomeDelegator ()) );
		hpmw_setEJBLocalHome ( home.getLocalHomeDelegator() );
		m_synchro =synch;
	}


	/**
	 * Throws IllegalStateException unless a bean object is set, it has a current subject, and
	 * checks are allowed; otherwise returns the client-facing principal.
	 */
	public 	Principal getCallerPrincipal()
    {
        EjbBean ejbObject = hpmw_getEjbObject();

        if (ejbObject !=null)
        {
            CurrentSubject context = ejbObject.getCurrentSubject();

            if (context != null)
            {
                if (m_allowSecurtiyChecks)
                {
                    return context.getClientFacingPrincipal();
                }
            }

        }
        
        throw new IllegalStateException(ResourceManager.getString(CLASS,"callerPrincipal"));
		
    }

	
	/**
	 * Returns null while m_principal is unset; otherwise wraps its name in an HpmwIdentity.
	 */
	public Identity getCallerIdentity() 
	{
		if(m_principal != null) {
			Identity ident =  new HpmwIdentity(m_principal.getName());
			return ident;
		}
	
	return null;
	}

	public boolean isCallerInRole(String roleName)
	{
		CurrentSubject context = null;

        EjbBean ejbObject = hpmw_getEjbObject();

        if (ejbObject == null)
            throw new IllegalStateException(ResourceManager.getString(CLASS,"callerInRole"));
        else
        {  
            context =  ejbObject.getCurrentSubject();
            if (context != null)
            {
                if (m_allowSecurtiyChecks)
                {
                    // The declared role name is translated through the bean's assembly mapping to
                    // the actual role before the security manager checks the client-facing
                    // subject.
                    return ServiceRepository.getSecurityManager().isCallerInRole(context.getClientFacingSubject(), 
                                                                                 ejbObject.getDeploymentDescriptor().getBeanAssemblyMapping().getActualRoleName(roleName));
                }
            }
            
        }

        throw new IllegalStateException(ResourceManager.getString(CLASS,"callerInRole"));
     
	}

    public boolean isCallerInRole(Identity role)
	{
        // Only the identity's name is used.
        return isCallerInRole( role.getName() );
	}


	public  UserTransaction getUserTransaction() throws IllegalStateException
    {
		return ServiceRepository.getUserTransaction();
    }
 
	public Properties getEnvironment()
	{
		throw new EjbContainerSystemException(ResourceManager.getString(CLASS,"notSupported"));
	}
 
 	public HomeHandle getHomeHandle()
	{
		try
		{
			// Loads the home interface named in the bean's descriptor through the bean's class
			// loader; Errors are rethrown as they are, and other failures are wrapped in
			// EJBException.
			return new EjbHomeHandle((EJBHome) m_home, 						
			m_home.getHome().getEjbClassLoader().loadClass
			(m_home.getHome().getDeploymentDescriptor().getHome()));
		}
		catch (Throwable t)
		{
			if (t instanceof Error)
				throw (Error) t;
			throw new EJBException((Exception) t);
		}
 	}
	
    public void setRollbackOnly()
    {
        try
        {
            // With no transaction on the thread, the IllegalStateException is logged at debug
            // level and rethrown; a SystemException becomes an EJBException.
            m_tm.setRollbackOnly();
        }
        catch (IllegalStateException e)
        {
        	m_logger.debug("noTransOnThread");
			
			throw e;
        }
        catch (SystemException e)
        {
        	m_logger.debug("rollbackOnlyError",e);
			
			throw new EJBException(e);
        }
	}
	
    public boolean getRollbackOnly()
    {
        try
        {
			// Without a transaction the caller gets IllegalStateException rather than false.
			if(m_tm.getTransaction() == null)
			{
				throw new IllegalStateException(ResourceManager.getString(CLASS,"noTransOnThread"));
			}
			
			int status = m_tm.getStatus();
			// Marked for rollback, rolled back or rolling back give true; any other status, e.g.
			// STATUS_ACTIVE, gives false.
			switch(status)
			{
				case Status.STATUS_MARKED_ROLLBACK:
				case Status.STATUS_ROLLEDBACK:
				case Status.STATUS_ROLLING_BACK:
				{
					return true;
				}

				default:
				{
					return false;
				}								
			}
		
		}
        catch (SystemException e)
        {        
			m_logger.debug("getRollbackOnly",e);
			
            // When the status cannot be read, the transaction is treated as doomed.
            return true;
        }
	}
	
	
	
	/** returns a typed home associated with this bean instance */
	public EJBHome getEJBHome()
	{
		// Returns the home's object reference, not the delegator stored in m_home.
		return m_home.getHome().getObjectReference();
	}

	/** returns a typed home associated with this bean instance */
	public EJBLocalHome getEJBLocalHome()
	{
		return  m_localHome;
	}

	/** sets reference to ejbObject (this in EJBObjectPOA) into the context bound to the instance */
	public abstract void hpmw_setEjbObject(EjbBean ejbObject);

	/** returns  reference to ejbObject (this in EJBObjectPOA) from the context bound to the instance */
	public abstract   EjbBean hpmw_getEjbObject();

	/**  sets reference to ejbHome into the Ejb context associated with the instance */
	public void hpmw_setEJBHome(HomeSerializationController home)
	{
		m_home = home;
	}

	/**  sets reference to ejbHome into the Ejb context associated with the instance */
	public void hpmw_setEJBLocalHome(EJBLocalHome home)
	{
		m_localHome = home;
	}
	
	public void setClientTransaction(Transaction clientTx)
	{
		m_clientTx = clientTx;
	}

	public Transaction getClientTransaction()
	{
		return m_clientTx;
	}
	
	public void setCommitRequired (boolean commit)
	{
		m_mustBeCommitted = commit;
	}
	
	public boolean isCommitRequired ()
	{
		return m_mustBeCommitted;
	}

	public boolean isInTransaction()
	{
		// Delegates to the synchronization passed at construction.
		return m_synchro.isInTransaction();
	}

	private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
		m_logger.debug("readObject");

	    in.defaultReadObject();
    	// Restores the transient transaction manager, which default deserialization leaves null.
    	m_tm = ServiceRepository.getTransactionManager();
    }
	
	protected void allowSecurityChecks(boolean allow)
	{
        m_allowSecurtiyChecks = allow;
	}
    
}
