package com.hp.mwlabs.j2ee.containers.ejb.transaction;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.j2ee.containers.ejb.EntityEjbBean;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.DeploymentDescriptor;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.DeploymentDescriptorCommon;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.EntityDescriptor;

import java.rmi.RemoteException;

import javax.ejb.EntityBean;
import javax.transaction.SystemException;

/**
 * An interface to receive synchronous callbacks from JTS with respect to a transaction lifecycle. Based on these
 * callbacks, the implementing class is responsible for the impacts onto the underlying data resources including the
 * data contained by the associated Entity bean and termination of that instance.
 */
public class EjbEntitySynchronization extends EjbSynchronization
{
    /** The associated ejb object. */
    private EntityEjbBean m_ejbObject = null;

    /** Denotes if the descriptor has CMP. */
    private boolean m_isContainerManagedPersistence = false;

    /** Denotes if we removed the instance. */
    private boolean m_isMarkedRemoved = false;

    /** The logger to use. */
    protected static Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();

    private final static String CLASS = EjbEntitySynchronization.class.getName();

	/**
	 * Creates an instance that is not yet bound to a bean transaction and records the current transaction.
	 */
    public EjbEntitySynchronization()
    {
        // The bean transaction starts unset, so the first evaluateSynchState call registers this
        // synchronization.
        super.m_beanTx = null;
        try
        {
            // The current transaction is captured at construction. If the manager throws, it stays
            // null and is read again in evaluateSynchState.
            super.m_currentTx = super.m_tm.getTransaction();
        }
        catch (SystemException se)
        {
            m_logger.info("exceptionRaised", se);
        }
    }
    
    /**
     * Initialize the associated ejb object.
     * 
     * @param ejbObject
     *            the ejb object.
     */
    public EjbEntitySynchronization(EntityEjbBean ejbObject)
    {
        // Goes through setEjbObject so the CMP flag is derived from the descriptor. Unlike the
        // no-argument constructor, this one does not read the current transaction.
        setEjbObject(ejbObject);
    }

    /**
     * Return the bean associated with this utility.
     * 
     * @return the bean.
     */
    public EntityBean getSynchBean()
    {
        return (EntityBean) m_ejbObject.getBeanInstance();
    }

    /**
     * Set the EJB object associated with this instance.
     * 
     * @param ne
     *            the ejb object.
     */
    public void setEjbObject(EntityEjbBean ne)
    {
        // set if we do CMP
        if (ne != null)
        {
            // Only an EntityDescriptor updates the CMP flag. A null object or any other descriptor
            // type leaves the flag at its previous value.
            DeploymentDescriptor dd = ne.getDeploymentDescriptor();
            if (dd instanceof EntityDescriptor)
            {
                m_isContainerManagedPersistence = ((EntityDescriptor) dd).isContainerManaged();
            }
        }

        // set the object
        m_ejbObject = ne;
    }

    /**
     * Obtain the associated ejb object.
     * 
     * @return the ejb object.
     */
    public EntityEjbBean getEjbObject()
    {
        return m_ejbObject;
    }

    /**
     * The current transaction is about to complete. Stores the state of the associated bean unless it has been
     * marked removed.
     */
    public void beforeCompletion()
    {
        m_logger.enter(CLASS, "beforeCompletion");

        // The bean's component Java context is set before store runs and unset after it.
        setBeanContext();
        
        try
        {
            // a bean already marked removed is not stored
            if (!m_isMarkedRemoved)
                m_ejbObject.store();
        }
        catch (Exception e)
        {
            // A failure in store is logged and the transaction is marked for rollback. The context
            // is still unset below.
            m_logger.info("exceptionRaised", e);
            try
            {
                super.m_beanTx.setRollbackOnly();
            }
            catch (Exception re)
            {
                m_logger.info("exceptionRaised", re);
            }
        }
        
        unsetBeanContext();
    }

    /**
     * The container has completed the current transaction, either successfully by a commit or unsuccessfully by a
     * rollback. Releases the associated bean.
     * 
     * @param status
     *            {@link javax.transaction.Status Status} of the completion.
     */
    public void afterCompletion(int status)
    {
        m_logger.debug("completionStatus", String.valueOf(status));

        // The bean is released whatever the completion status. The removal flag is then cleared,
        // so a reused instance stores again in its next transaction.
        m_ejbObject.releaseBean();

        // reset the synch
        m_isMarkedRemoved = false;
    }

    /**
     * Registers this synchronization with the current transaction if the bean is not yet in a transaction.
     * 
     * @exception RemoteException
     *                if the synchronization cannot be registered with the current transaction.
     */
    public void evaluateSynchState() throws RemoteException
    {
        m_logger.enter(CLASS, "evaluateSynchState");

        // do the synch check
        if (super.m_beanTx != null)
        {
            // Once bound to a transaction, later calls return at once and never register a second
            // time.
            return;
        }

        try
        {
            super.m_currentTx = super.m_tm.getTransaction();
        }
        catch (SystemException se)
        {
            m_logger.info("exceptionRaised", se);
        }

        if (super.m_currentTx == null)
        {
            m_logger.info("nullTransaction");
            // With no current transaction, nothing is registered, the bean stays unbound and no
            // exception is raised.
            return;
        }

        // The bean transaction is recorded before registering. If registration throws, it stays
        // recorded and later calls return early.
        super.m_beanTx = super.m_currentTx;

        try
        {
            super.m_currentTx.registerSynchronization(this);
            m_logger.info("registerSynchronization");
        }
        catch (Exception e)
        {
            m_logger.info("registerSyncObject", e);
            // A registration failure reaches the caller as a RemoteException with a message
            // formatted from the "registerSyncObject" resource key.
            throw new RemoteException(ResourceManager.formatString(CLASS, "registerSyncObject", e));
        }
    }

    /**
     * Determines if this instance has been marked removed.
     * 
     * @return the state of the instance.
     */
    public boolean isMarkedRemoved()
    {
        return m_isMarkedRemoved;
    }

    /**
     * Sets whether this instance has been marked removed.
     * 
     * @param flg
     *            the removal flag.
     */
    public void setMarkedRemoved(boolean flg)
    {
        m_isMarkedRemoved = flg;
    }

    /**
     * Determines if the associated bean currently is in a tx.
     * 
     * @return {@code true} indicates that the bean is in a tx.
     */
    public boolean isInTransaction()
    {
        boolean inTransaction = (super.m_beanTx != null);
        m_logger.debug("EjbEntitySynchronization.isInTransaction: EntityBean ", String.valueOf(inTransaction));
        return inTransaction;
    }
    
    /**
     * The context is set only when both the ejb object and its ejb name are non-null. The
     * descriptor must be a DeploymentDescriptorCommon or the cast fails.
     */
    private void setBeanContext()
    {
        if (m_ejbObject != null)
        {
            String ejbName = ((DeploymentDescriptorCommon) m_ejbObject.getDeploymentDescriptor()).getEjbName();
            if (ejbName != null)
            {
                m_ejbObject.getHome().setComponentJavaContext();
            }
        }
    }
    
    private void unsetBeanContext()
    {
        m_ejbObject.getHome().unsetComponentJavaContext();
    }
    
    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so callers need no
     * throws clause.
     */
    static Class classForName(String className)
    {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }


}
