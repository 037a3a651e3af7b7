package com.hp.mwlabs.j2ee.containers.ejb.persistence.toplink;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.j2ee.containers.ejb.persistence.cmp.Entity;
import com.hp.mw.j2ee.containers.ejb.persistence.cmp.PersistenceException;
import com.hp.mw.j2ee.containers.ejb.persistence.cmp.PersistenceManager;
import com.hp.mwlabs.j2ee.containers.ejb.EjbHome;
import com.hp.mwlabs.j2ee.containers.ejb.ServiceRepository;
import com.webgain.integrator.internal.ejb.cmp.api.CmpEntity;
import com.webgain.integrator.internal.ejb.cmp.api.Home;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.NoSuchEntityException;
import javax.ejb.RemoveException;
import javax.transaction.TransactionManager;

/**
 * The CMPPersistenceManager class implements the Persistence Manager Service,
 * and is responsible for creation, destruction, storage and retrieval of entities.
 * This version delegates all actual work to the generic PersistenceManager class that
 * supports WebGain IE.
 */
public class CMPPersistenceManager implements PersistenceManager, Home
{
	protected static Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();

	private static final String CLASS =
								new String( CMPPersistenceManager.class.getName() );
	
	/**
	 * This map is shared by all instances and keyed by bean name. A second init for the same bean
	 * name replaces the earlier manager, so only the last one is deployed.
	 */
	private static HashMap deployList = new HashMap();

	public static final String PERSISTENCE_MANAGER_CLASSNAME =
								"com.webgain.integrator.internal.ejb.cmp.hp.HpPersistenceManager";

	com.hp.mw.j2ee.containers.ejb.persistence.cmp.Home m_home =
		null;
	
	com.webgain.integrator.internal.ejb.cmp.api.PersistenceManager m_pm = null;

	BeanMetaData m_beanMetaData = null;

	/**
	 * init registers this persistence manager to be deployed by the next deploy call
	 *
	 * @param			entityHome	The home instance that called this init.
	 *
	 */

	public void init(com.hp.mw.j2ee.containers.ejb.persistence.cmp.Home entityHome) throws PersistenceException
	{
		m_logger.enter(CLASS, "init");
		
		m_home = entityHome;
		
		// instead of doing a deploy of each PM here,
		// we throw them in a list and deploy all of them together.

		synchronized(deployList)
		{
			// This only registers the manager. m_pm stays null until deploy runs, so remove, the
			// finders, create, setBean and shutDown must not be called before then.
			deployList.put(m_home.getMetaData().getBeanName(), this);
		}
	}
       
	/**
	 * A deploy call on any instance deploys every registered manager, not just this one, and then
	 * empties the list. With nothing registered it does nothing.
	 */
	public void deploy() throws PersistenceException
	{
		m_logger.enter(CLASS, "deploy");
		
		Iterator iter = deployList.values().iterator();

		synchronized(deployList)
		{
			while(iter.hasNext())
			{
				CMPPersistenceManager pm = (CMPPersistenceManager)iter.next();
				// If one _deploy throws, the loop stops before clear. The whole list, including
				// managers already deployed, stays registered for the next deploy call.
				pm._deploy();
			}

			deployList.clear();
		}

	}

	/**
	 * The component Java context is set for the class load and deployEJB, and the finally block
	 * unsets it even when deployment fails.
	 */
	private void _deploy() throws PersistenceException
	{
		((EjbHome)m_home).setComponentJavaContext();

		try
		{
			ClassLoader loader = null;
			
			loader = m_home.getClassLoader();	

			m_beanMetaData = new BeanMetaData( m_home.getMetaData() );
			
			// The implementation is loaded and initialized through the bean's own class loader, so
			// it is resolved from that loader's classpath.
			m_pm =  (com.webgain.integrator.internal.ejb.cmp.api.PersistenceManager ) Class.forName( PERSISTENCE_MANAGER_CLASSNAME, true, loader ).newInstance();
			m_logger.info("PMLoaded", m_pm);
			m_pm.deployEJB(m_beanMetaData, loader, this, this);
	    }
	    catch(Exception e)
	    {
			m_logger.warn("PMNotLoaded", PERSISTENCE_MANAGER_CLASSNAME, e);
			// Any failure, such as a missing class or a failed cast, is rethrown as
			// PersistenceException carrying only the exception's text.
			throw new PersistenceException(e.toString());
	    }
		finally
		{
			((EjbHome)m_home).unsetComponentJavaContext();
		}

	}

	/**
	 * shutDown shuts down IE's PersistenceManager class
	 *
	 */

	public void shutDown() throws PersistenceException
	{
		m_logger.enter(CLASS, "shutDown");

		// The bean is undeployed before the persistence manager itself is shut down.
		m_pm.undeployEJB();
		m_pm.shutDown();
	}
	
	/**
	 * remove removes a entity bean from persistence storage
	 *
	 * @param			entityBean		The entity that called this remove.
	 *
	 */
	public void remove(Entity entityBean)
		throws RemoveException,
				 PersistenceException
	{
		m_logger.enter(CLASS, "remove");

		m_pm.removeEJB(entityBean.getPK());
	}

	/**
	 * load only logs the call; loading is left to IE.
	 *
	 * @param			entityBean		The entity that called this load.
	 *
	 */
	public void load(Entity entityBean)
		throws NoSuchEntityException,
				 PersistenceException
	{
		m_logger.enter(CLASS, "load");

	}

	/**
	 * store only logs the call; storing is left to IE.
	 *
	 * @param			entityBean		The entity that called this store.
	 *
	 */
	public void store(Entity entityBean)
		throws NoSuchEntityException,
		                   PersistenceException
	{
		m_logger.enter(CLASS, "store");
	}

	/**
	 * The lifecycle callbacks below only log, and nothing else is done here.
	 */
	public void activate(Entity entityBean)
		throws PersistenceException
	{
		m_logger.enter(CLASS, "activate");
	}

	public void passivate(Entity entityBean)
		throws PersistenceException
	{
		m_logger.enter(CLASS, "passivate");
	}

	public void setContext(Entity entityBean, EntityContext entityContext)
		throws PersistenceException
	{
		m_logger.enter(CLASS, "setContext");
	}

	public void unsetContext(Entity entityBean)
		throws PersistenceException
	{
		m_logger.enter(CLASS, "unsetContext");
	}

	/**
	 * findOne calls the appropriate findXXXX() method on a entity bean.
	 *
	 * @param			entityBean		The entity that called this findOne.
	 * @param			methodName   The finder method name
     * @param 		methodParams  The finders interface parameters
     * @param 		args         The arguments passed to the finder
	 * @return 		the result of the finder
	 *
	 */
	public Object findOne(Entity entityBean,
						  String methodName,
						  String[] methodParams,
						  Object[] args)
					throws InvocationTargetException,
				    	   FinderException,							 
				    	   NoSuchEntityException,
						   PersistenceException
	{
		m_logger.enter(CLASS, "findOne");

		// For the primary-key finder, findByPrimaryKey is called for its check only. Its result is
		// ignored and the key argument is returned, so args must hold at least one element.
		if(methodName.equals("ejbFindByPrimaryKey"))
		{
			m_pm.findByPrimaryKey(args[0]);

			return args[0];
		}
		else
		{
			Method method = getMethodObject(methodName, methodParams);
            Object findObj = m_pm.invokeFindOne(method, args);
            
			return findObj;
		}
	}

	/**
	 * findMany method calls the appropriate findXXXX() method on an entity bean.
	 *
	 * @param			entityBean		The entity that called this findMany.
	 * @param			methodName   The finder method name
     * @param 		methodParams  The finders interface parameters
     * @param 		args         The arguments passed to the finder
	 * @return 		the collection found by the finder
	 *
	 */
	public Collection findMany(Entity entityBean,
							   String methodName,
							   String[] methodParams,
							   Object[] args)
					   throws InvocationTargetException,
						      FinderException, 
							   PersistenceException
	{
		m_logger.enter(CLASS, "findMany");
		Method method = getMethodObject(methodName, methodParams);
        return m_pm.invokeFindMany(method, args);
	}

	/**
	 * create method calls the appropriate create() method on the entity.
	 *
	 * @param			entityBean		The entity that called this create.
	 * @param			methodName   The name of the appropriate create method that was called.
     * @param 		methodParams  The parameters to the create method.
     * @param 		args         The arguments passed to the create method.
	 * @return 		the object Primary Key of the persisted entity.
	 *
	 */
	public Object create(Entity entityBean,
                         String methodName,
                         String[] methodParams,
                         Object[] args)
	               throws InvocationTargetException,
                          CreateException, 
                          PersistenceException
	{
		m_logger.enter(CLASS, "create");
		Method method = getMethodObject(methodName, methodParams);
        CmpEntity entity = m_pm.createEJB(method, args);
		// The caller receives the primary key of the created entity, not the entity.
		return entity.getPrimaryKeyWDI();
	}
    
	/**
	 * postCreate method invokes the appropriate post create method on the entity bean.
	 *
	 * @param			entityBean		The entity that called this postCreate.
	 * @param			methodName   The name of the post create method to call.
     * @param 		methodParams  The parameters to the post create method.
     * @param 		args         The arguments passed to the post create method.
	 *
	 */
	public void postCreate(Entity entityBean,
                                 String methodName,
                                 String[] methodParams,
                                 Object[] args)
	               throws InvocationTargetException,
                          CreateException, 
                          PersistenceException
	{
		m_logger.enter(CLASS, "postCreate");
        try
        {
            EntityBean bean = entityBean.getEntityBean();
            Method method = getMethodObject(methodName, methodParams);
            // Post-create runs directly on the bean by reflection, not through m_pm. Exceptions
            // from the method arrive as InvocationTargetException, and access failures become
            // PersistenceException.
            method.invoke(bean, args);
        }
        catch(IllegalAccessException e)
        {
            throw new PersistenceException(ResourceManager.
								   formatString(CLASS, "cmpException", e.toString()));
        }
	}	

	/**
	 * This method lets the persistence manager handle home methods
	 *
	 * @param			entityBean	The entity that called this home method.
     * @param    	methodName 	The name of the method to call
     * @param    	methodParams 	The parameters of the method
     * @param    	args 			The arguments to the method
	 * @return 		the result of the home method
	 *
	 */
	public Object homeMethod(Entity entityBean, String methodName,
						String[] methodParams, Object[] args)
			throws InvocationTargetException,
                          PersistenceException
	{
		m_logger.enter(CLASS, "homeMethod");
        Method method = getMethodObject(methodName, methodParams);
		return m_pm.invokeHomeMethod(method, args);
	}
    
    public void setBean(Entity entity)
    	throws PersistenceException
    {
		m_logger.enter(CLASS, "setBean");
        // The entity for this key is bound to the current transaction, and both its bean and its
        // context are installed on the Entity.
        CmpEntity cmpEntity = m_pm.bindToTransaction(entity.getPK());
        entity.setEntityBean(cmpEntity);
        entity.setEntityContext(cmpEntity.getEntityContextWDI());
    }
    
    // ***************************************************************************
	// Methods required by Home
	// ***************************************************************************   
    public EJBObject allocateEjbObject(CmpEntity entity)
	{
		m_logger.enter(CLASS, "allocateEjbObject");

        try
        {
            // On failure this is logged and null is returned, so the caller must accept a null
            // EJBObject. The local and context variants below behave the same way.
            return m_home.getEJBObject(entity.getPrimaryKeyWDI());
        }
        catch(PersistenceException e)
        {
			m_logger.info("allocateEjbObjectError", e.toString());
		    return null;
        }
    }

    public EJBLocalObject allocateEjbLocalObject(CmpEntity entity)
    {
		m_logger.enter(CLASS, "allocateEjbLocalObject");
                                
        try
        {
            return m_home.getEJBLocalObject(entity.getPrimaryKeyWDI());
        }
        catch(PersistenceException e)
        {
			m_logger.info("allocateEjbLocalObjectError", e.toString());
		    return null;
        }
    }

	public EntityContext allocateEntityContext()                        
    {
		try
		{						
			return m_home.allocateEntityContext();
		}
		catch( PersistenceException e )
		{
			m_logger.info( "allocateContextError", e.toString() );
			return null;
		}
    }

	public void setAccessible(Object pk, boolean accessible)
    {
		m_logger.enter(CLASS, "setAccessible");
        m_home.setAccessible(pk, accessible);
    }
    
	public boolean isAccessible(Object pk)
    {
		m_logger.enter(CLASS, "isAccessible");
        return m_home.isAccessible(pk);
    }

	public TransactionManager getTransactionManager()
    {
		// The transaction manager comes from the shared ServiceRepository and is the same for
		// every home.
		return ServiceRepository.getTransactionManager();
    }

	public String getConcreteBeanClassName()
    {
		// The concrete class name is derived from the bean class name by suffix. For example,
		// "AccountBean" gives "AccountBean_Wdi_Cmp".
		String className = m_home.getMetaData().getBeanClassName() + "_Wdi_Cmp";

		return className;
    }

    /**
	 * Returns the Method object of the concrete bean class corresponding to the
	 * methodName and methodParams parameters.
	 *
	 * @param			methodName   The name of the method to call
     * @param 		methodParams 	The parameters of the method
	 * @return 		method
	 *
	 */
	private Method getMethodObject(String methodName, String[] methodParams)
		throws PersistenceException
	{
		try
		{
			// Methods are looked up on the concrete generated class, not the abstract bean class.
			// Any lookup failure is wrapped as PersistenceException.
			return ((EjbHome) m_home).getMethodObject(methodName, methodParams, getConcreteBeanClassName());
		}
		catch(Exception e)
		{
			throw new PersistenceException(ResourceManager.
								   formatString(CLASS, "getMethodError", e));
		}
	}
}
