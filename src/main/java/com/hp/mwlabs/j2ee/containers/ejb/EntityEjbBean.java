package com.hp.mwlabs.j2ee.containers.ejb;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.EntityDescriptor;
import com.hp.mwlabs.j2ee.containers.ejb.transaction.EjbEntitySynchronization;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.EntityBean;
import javax.ejb.NoSuchEntityException;
import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.RemoveException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

/**
 * Abstract base for the wrappers of entity beans.  Entity beans are
 * persistent objects that are used to represent a business
 * entity.
 *
 * This class manages the interface independent details of the
 * entity bean life cycle: loading, storing, removal, reentrance
 * checks and the association with the entity context.
 */

public abstract class EntityEjbBean extends EjbBean
{

    /**
     * Logging system.
     */
    protected static Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();

    /**
     * Private convenience string used to provide
     * the classname with ResourceManager method calls.
     */
    private static final String CLASS = classForName("com.hp.mwlabs.j2ee.containers.ejb.EntityEjbBean").getName();

    /**
     * True while a create is in progress. store() and beanStore() skip ejbStore while it is set,
     * and preInvokeMethod() clears it on the next invocation.
     */
    protected boolean m_isCreate = false;

    /**
     * Each entity bean managed by an application container
     * has a primary key associated with the bean.  The primary key
     * is an object emanating from the container for the beans unique
     * persistent storage.
     */
    protected Object m_primKey;

    /**
     ** The CMP bean implementation wrapper
     **/
    protected IEntityCmpWrapper m_wrapper;

    /**
     * Invoke method call count for the entity bean.
     */
    protected int m_callCount = 0;

    /**
     * Is the bean must be destroy.
     */
    protected boolean m_destroyBean = false;

    /**
     * Is the bean accessibility.
     */
    protected boolean m_accessible = true;

    /**
     * Method is beeing fire for the first time.
     */
    private boolean m_firstAccess = false;

    /**
     *   The client transaction
     */
    private transient Transaction m_clientTx = null;

    /**
     * Flag indicating if the transaction must be committed.
     */
    private boolean m_mustBeCommitted = false;

    /**
     * Synchronization for the entity transaction boundaries.
     */
    private EjbEntitySynchronization m_synchro = null;

    /**
     **
     ** Access the associated CMP wrapper
     **/
    public IEntityCmpWrapper getCmpWrapper()
    {
        return m_wrapper;
    }

    /**
     **
     ** Set the associated CMP wrapper.
     **/
    public void setCmpWrapper(IEntityCmpWrapper wrapper)
    {
        m_wrapper = wrapper;
    }

    /**
     * Determine whether the given remote object refers to this bean.
     * The test is delegated to the transport reference generator of
     * the home.
     */

    public boolean isIdentical(EJBObject targetObject)
        throws RemoteException
    {
        m_logger.info("isIdenticalObjectInfo",targetObject);
        return m_home.getTransportReferenceGenerator().isIdentical(targetObject,this);
    }

    /**
      * Helper method used by our local impl. classes to determine if two local
      * objects are the same. Note that because we have no support for "isIdentical" functionality
      * on pure local interfaces (yet), we can't check with the system if we're dealing with the same
      * context. Therefore the only way to do this is to compare actual local object with the parameter
      * and if its a beans local, compare the local object primary keys
      */
    public boolean isIdentical(EJBLocalObject targetObject)
        throws EJBException
    {
        // A null target is never identical to this bean.
        if(targetObject == null) return false;
        if(targetObject.equals(this)) return true;
        m_logger.info("isIdenticalPKInfo",targetObject.getPrimaryKey().toString());
        // m_primKey is dereferenced here, so this path requires the primary key to be set.
        return m_primKey.equals(targetObject.getPrimaryKey());
    }

    /**
     * Remove the entity.  Any failure of ejbRemove is reported as a
     * RemoveException; the bean is marked removed and made inaccessible
     * in every case.
     */
    public void remove(int interfaceType)
        throws RemoteException, RemoveException
    {
        m_logger.enter(CLASS, "remove");
        // Rejects calls on an inaccessible or non-reentrant bean before ejbRemove runs.
        // interfaceType is passed as the runAsMode, so 1 (remote) and 3 (remote home) yield the
        // remote form of the missing-entity exception.
        preInvokeMethod(interfaceType);
        try
        {
            beanRemove();
        } catch(RemoteException e)
        {
            m_logger.warn("ejbRemoveException", e);
            throw new RemoveException(ResourceManager.formatString(CLASS, "ejbRemoveException", e.toString()));
        } catch(RuntimeException e)
        {
            m_logger.warn("ejbRemoveException", e);
            throw new RemoveException(ResourceManager.formatString(CLASS, "ejbRemoveException", e.toString()));
        } finally
        {
            // Runs even when ejbRemove fails. The entity is then treated as removed, and any later
            // invocation gets NoSuchObjectException from preInvokeMethod().
            getEntitySynchronization().setMarkedRemoved(true);
            m_accessible = false;
        }
    }

    /**
     * Build a handle for the remote interface of this entity.
     */
    public EjbHandle hpmw_getHandle()
        throws RemoteException
    {
        EntityEjbHome home = (EntityEjbHome)getHomeImplementation();
        try
        {
            // The remote interface class is loaded through the EJB class loader of the home. A
            // lookup failure reaches the caller as a RemoteException.
            return new EjbHandle(home.getRemoteForClient(m_primKey),
                home.getEjbClassLoader().loadClass(home.getDeploymentDescriptor().getRemote()));
        } catch(ClassNotFoundException e)
        {
            throw new RemoteException(e.toString());
        }
    }

    /**
     * Unset the entity context of the bean instance within the
     * component's java context.  Failures are only logged.
     */
    protected void processRemove()
    {
        // unsetEntityContext runs inside the component's java context. The finally block removes
        // it again even if the bean throws.
        m_home.setComponentJavaContext();
        try
        {
            beanUnsetContext();
        } catch(Exception e)
        {
            m_logger.warn("invokeEjbRemoveException", e);
        } finally
        {
            m_home.unsetComponentJavaContext();
        }
    }

    /**
     * Instantiate the bean class of this entity and make the new
     * instance the bean of this object.
     */

    public EntityBean createEntityBean()
        throws RemoteException
    {
        m_logger.enter(CLASS,"createEntityBean");

        String cn = null;
        Class c = null;
        EntityBean eb;
        try
        {
            ClassLoader classLoader = m_home.getEjbClassLoader();
            cn = ((EntityEjbHome)m_home).getBeanClassName(0);
            // Any failure to load the class is reported as a RemoteException carrying the original
            // cause.
            c = classLoader.loadClass(cn);
        } catch(ClassNotFoundException e)
        {
            m_logger.warn("createEntityBeanException", e.toString());
            throw new RemoteException(ResourceManager.formatString(CLASS, "createEntityBeanException", e.toString()), e);
        } catch(Exception e)
        {
            m_logger.warn("createEntityBeanException", e.toString());
            throw new RemoteException(ResourceManager.formatString(CLASS, "createEntityBeanException", e.toString()), e);
        }

        // instantiate bean class instance
        try
        {
            eb = (EntityBean) c.newInstance();
            // m_eBean is replaced only after the instance has been created successfully.
            m_eBean = eb;
        } catch(InstantiationException e)
        {
            m_logger.warn("entityEjbBeanInstantiateError");
            throw new RemoteException(ResourceManager.getString(CLASS, "entityEjbBeanInstantiateError"), e);
        } catch(IllegalAccessException e)
        {
            m_logger.warn("entityEjbBeanInstantiateError");
            throw new RemoteException(ResourceManager.getString(CLASS, "entityEjbBeanInstantiateError"), e);
        }
        return eb;
    }

    /**
     * Create and set a context for the given bean.  Override for
     * type specific implementations.
     */
    public EntityEjbContext createContext()
        throws RemoteException
    {
        m_logger.enter(CLASS,"createContext");

        EntityEjbContext ec = ((EntityEjbHome)m_home).createContext();
        // Must come first. setContext() reads m_context, and the context must already point back
        // to this object when the bean receives it.
        setContext(ec);
        setContext();
        return ec;
    }

    /**
     * Set the context for a given bean instance.
     * Override to provide specific context setting
     * code.
     */
    public void setContext(EntityEjbContext ec)
        throws RemoteException
    {
        ec.hpmw_setEjbObject(this);
        m_context = ec;
    }

    /**
     * Set the bean context into the object.
     * The entity context is handed to the bean instance with security
     * checks disabled and outside of the caller's transaction.
     */
    public void setContext()
        throws RemoteException
    {
        m_logger.enter(CLASS,"setContext");

        EntityBean eb = (EntityBean)m_eBean;
        EntityEjbContext ec = (EntityEjbContext)m_context;

        // Disable security checks until done with context setting.
        ec.allowSecurityChecks(false);

        // The steps below are undone in the finally block in reverse order: java context first,
        // then security checks.
        m_home.setComponentJavaContext();

        // Suspend the current transaction while the context is set.
        try
        {
            // The bean's setEntityContext runs with no transaction associated. The caller's
            // transaction, if there was one, is resumed afterwards.
            Transaction saveTx = m_tm.suspend();

            try
            {
                eb.setEntityContext(ec);
            }
            finally
            {
                if ( saveTx != null )
                    m_tm.resume( saveTx );
            }

            // Cleared only after the context has been handed over successfully.
            m_discardedBean = false;
        }
        catch (SystemException se)
        {
            throw new RemoteException( ResourceManager.formatString(CLASS, "errorSuspendingTx", se.toString()), se );
        }
        finally
        {
            m_home.unsetComponentJavaContext();
            ec.allowSecurityChecks(true);
        }

    }

    /**
     * Decrement the invocation count after a method call.
     */
    public boolean onAfterMethod(String methodName, String[] methodParams, int runAsMode)
        throws RemoteException
    {
        m_callCount--;
        return true;
    }

    /**
     * Provides access to the primary key object if the bean is
     * an entity bean.
     */

    public Object getPrimaryKey()
        throws RemoteException
    {
        String methodName = "getPrimaryKey";
        return m_primKey;
    }

    /**
     * Sets the primary key object.
     */
    public void setPrimaryKey(Object primKey)
    {
        m_primKey = primKey;
    }

    public Object hpmw_getPrimaryKey()
    {
        return m_primKey;
    }

    public EntityEjbHome getHome()
    {
        return (EntityEjbHome)m_home;
    }

    /**
     * Set class variables to initialized condition.
     */
    public void resetBean()
    {
        // Returns every flag to its declared initial value so a pooled object can be reused.
        // m_primKey, m_wrapper and m_firstAccess are left as they are.
        m_isCreate = false;
        m_callCount = 0;
        m_discardedBean = false;
        m_destroyBean = false;
        m_ejbHandle = null;
        m_accessible = true;
        setDelegator(null);
        m_clientTx = null;
        m_mustBeCommitted = false;
        // A fresh synchronization is created lazily by getEntitySynchronization() on next use.
        m_synchro = null;
    }

    /**
     * Used when returning object to bean pool.
     */
    public void releaseBean()
    {
        m_logger.enter(CLASS, "releaseBean");
        try
        {
            this.getHome().removeInstanceContainerImpl(this);
        } catch(RemoteException ye)
        {
            m_logger.warn("releaseBeanRemoveError", ye);
        }
    }

    /**
     * Set accessibility of the  bean object.  If  set to false,
     * the bean is not accessible.  Request to access the bean
     * will cause a NoSuchObjectException to be thrown to alert the
     * client to the fact that the bean was removed.
     */

    public void setAccessible(boolean accessible)
    {
        m_accessible = accessible;
    }

    /**
     * Return the accessibility of the bean.
     */
    public boolean getAccessible()
    {
        return m_accessible;
    }

    /**
     * Discard the bean object.  A request has been made to discard
     * the Java bean instance.
     */
    public void discardBean()
    {
        // The object stays accessible; only the bean instance is flagged as discarded, and the
        // entity is marked removed for the transaction boundary.
        m_accessible = true;
        m_discardedBean = true;
        getEntitySynchronization().setMarkedRemoved(true);
    }

    /**
     * Return whether the bean must be destroyed.
     */
    public boolean destroyBean()
    {
        return m_destroyBean;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        m_logger.info("readObjectSetting");
        in.defaultReadObject();
    }

    /**
     * Mark the bean to be destroyed after a non-application exception
     * and discard it.
     */
    protected void onNonAppException(Throwable th, String methodName, String[] signature, int runAsMode)
        throws RemoteException
    {
        // Set before the parent processing runs. destroyBean() then reports true until
        // resetBean().
        m_destroyBean = true;
        // execute parent method for default processing
        super.onNonAppException(th,methodName,signature,runAsMode);
        // discard the bean from the cache
        this.discardBean();
    }

    /**
     * Reject a nested call if the bean is not reentrant.
     */
    private void checkForReentrance()
        throws RemoteException
    {
        if (!((EntityDescriptor)getDeploymentDescriptor()).isReentrant())
        {
            // The count already includes the current call, so 1 is the normal value and anything
            // above it is a nested invocation.
            if (m_callCount > 1)
                throw new RemoteException(ResourceManager.getString(CLASS, "notReentrant"));
        }
    }

    /**
     * If the bean is not read-only, perform processing to make data persistent.
     */
    public void store()
        throws RemoteException
    {
    // if not read-only, bean not creating (which already did a store) and we have a primary key, perform store.
        if (!isReadOnly() && !isCreate() && m_primKey != null)
            beanStore();
    }

    /**
     * If the bean has a primary key, load its state.
     */
    public void load()
        throws RemoteException
    {
        if (m_primKey != null)
            beanLoad();
    }

    protected void beanLoad()
        throws RemoteException
    {
        EntityBean eb = (EntityBean) getBeanInstance();
        if (eb != null) eb.ejbLoad();
    }

    protected void beanStore()
        throws RemoteException
    {
        // Same guard as store(), so direct callers of beanStore() get the same rule.
        if (! isReadOnly() && ! isCreate() && m_primKey != null)
        {
            EntityBean eb = (EntityBean) getBeanInstance();
            if (eb != null)
                eb.ejbStore();
        }
    }

    protected void beanActivate()
        throws RemoteException
    {
        EntityBean eb = (EntityBean) getBeanInstance();
        if (eb != null) eb.ejbActivate();
    }

    protected void beanPassivate()
        throws RemoteException
    {
        EntityBean eb = (EntityBean) getBeanInstance();
        if (eb != null) eb.ejbPassivate();
    }

    protected void beanRemove()
        throws RemoveException, RemoteException
    {
        EntityBean eb = (EntityBean) getBeanInstance();
        if (eb != null) eb.ejbRemove();
    }

    protected void beanUnsetContext()
        throws RemoteException
    {
        EntityBean eb = (EntityBean) getBeanInstance();
        if (eb != null) eb.unsetEntityContext();
    }

    public void setFirstAccess(boolean value)
    {
        m_firstAccess = value;
    }

    public boolean getFirstAccess()
    {
        return m_firstAccess;
    }

    /**
     * Set up the method transaction.
     * This method is here as a stub for the entity version of the
     * method.
     */

    public void setupMethodTransaction(String methodName, String[] methodSignature, int runAsMode)
        throws RemoteException{}

    /**
     * Commit the method transaction and handle transition
     * exceptions.
     * This method is here as a stub for the entity version of the
     * method.
     */
    public void commitMethodTransaction(String methodName, String[] methodSignature, int runAsMode)
        throws RemoteException{}

    /**
     * Used by some methods for reentrance tests.
     */
    public int getCallCount()
    {
        return m_callCount;
    }

    /**
     * Created on first use. resetBean() drops it so the next cycle starts with a new one.
     */
    public EjbEntitySynchronization getEntitySynchronization()
    {
        // init the Synchronization object only if needed.
        if (m_synchro == null)
            m_synchro = new EjbEntitySynchronization(this);
        return m_synchro;
    }

    /**
     * Set the client transaction.
     */
    public void setClientTransaction(Transaction clTx)
    {
        m_clientTx = clTx;
    }

    /**
     * Used to get the client Transaction.
     */
    public Transaction getClientTransaction()
    {
        return m_clientTx;
    }

    public void setCommitRequired(boolean must)
    {
        m_mustBeCommitted = must;
    }

    public boolean isCommitRequired()
    {
        return m_mustBeCommitted;
    }

    public boolean inTransaction()
    {
        return getEntitySynchronization().isInTransaction();
    }

	public boolean isReadOnly () {
		return getHome().isReadOnly();
	}

    public boolean isCreate()
    {
        return m_isCreate;
    }

    public void setCreate(boolean isCreate)
    {
        m_isCreate = isCreate;
    }

        public EntityBean onBeforeMethod(String methodName, String[] methodSignature, int runAsMode)
                throws RemoteException
        {
        //check the count and set/reset cache count
        m_callCount++;
        // The count is raised before the checks, so a rejected call still counts until
        // onAfterMethod() runs.
        preInvokeMethod(runAsMode);

        return (EntityBean) m_eBean;
        }

    public void preInvokeMethod(int runAsMode)
            throws RemoteException
        {
        // A removed bean refuses every invocation until setAccessible(true) or resetBean().
        if (!m_accessible) {
            throw new NoSuchObjectException(ResourceManager.getString(CLASS, "objectRemoved"));
        }
        //process reentrance
        checkForReentrance();
        //if first access, load the bean lazy
        if (getFirstAccess()) {
            try{
                // State is loaded lazily, only on the first invocation after the flag is set. A
                // missing entity becomes the remote or local no-such-object exception.
                load();
            }catch(NoSuchEntityException ne){
                // the missing entity is not stored when the transaction completes
                getEntitySynchronization().setMarkedRemoved(true);
                // a remote invocation, on the remote interface or the remote home
                if(runAsMode == IEjbServerConstants.REMOTE_INTF || runAsMode == IEjbServerConstants.REMOTE_HOME_INTF)
                    throw new NoSuchObjectException(ne.toString());
                else
                    throw new NoSuchObjectLocalException(ne.toString());
            }
        }
        // Both flags are cleared on every invocation, so the store suppression for a create lasts
        // only until the next call.
        setFirstAccess(false);
        setCreate(false);
        //end of load processing
    }   

    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException ex)
        {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }   
}
