package com.hp.mwlabs.j2ee.containers.ejb.persistence.vxml;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.j2ee.containers.ejb.persistence.cmp.Entity;
import com.hp.mw.j2ee.containers.ejb.persistence.cmp.Home;
import com.hp.mw.j2ee.containers.ejb.persistence.cmp.PersistenceException;
import com.hp.mw.j2ee.containers.ejb.persistence.cmp.PersistenceManager;
import com.hp.mwlabs.j2ee.containers.ejb.EjbHome;
import com.hp.mwlabs.j2ee.containers.ejb.IEntityCacheCmpWrapper;
import com.hp.mwlabs.j2ee.containers.ejb.IEntityCmpWrapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import javax.ejb.CreateException;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.NoSuchEntityException;
import javax.ejb.RemoveException;

/**
 * Adapts the container's CMP lifecycle calls to a generated per-bean wrapper class named after the
 * bean class with a "_CmpWrapper" suffix. Each bean callback runs on the bean, and each
 * persistence step runs on the wrapper.
 */
public class CMPPersistenceManager implements PersistenceManager 
{  
    protected Home m_home = null;
    /**
     * Maps EJB method keys to wrapper Methods. It is filled once in init and then only read, so
     * one map serves the wrappers of all threads.
     */
    private HashMap m_wrapperMethods = new HashMap();
    // One wrapper instance per thread
    private ThreadLocal m_wrapper = new ThreadLocal();
    // Get the static Logger class
    protected static Logger m_logger =
		LogChannelFactory.getChannel("ejbContainer").getLogger();
	static Class cmpPersistenceManagerClass;
    /**
     * The class name is passed to ResourceManager.formatString together with message keys such as
     * removeError and loadError.
     */
    private static final String CLASS = (cmpPersistenceManagerClass == null ? (cmpPersistenceManagerClass = classForName("com.hp.mwlabs.j2ee.containers.ejb.persistence.vxml.CMPPersistenceManager")) : cmpPersistenceManagerClass).getName();

	/**
	* init
	* @param entityHome the home this persistance manager belongs to
	*/
    public void init(Home entityHome) 
		throws PersistenceException 
    {
        m_home = entityHome;
        // Needs m_home set first, because building the map creates the wrapper through the home's
        // class loader and metadata.
        mapWrapperMethods();
    }

	/**
	* deploy
	*/
    public void deploy() 
		throws PersistenceException 
    {
    }

	/**
	* shutdown
	*/
    public void shutDown() 
		throws PersistenceException 
    {
    }

    /**
     * @see com.hp.mw.j2ee.containers.ejb.persistence.cmp.PersistenceManager#remove(bean)
     */
    public void remove(Entity entityBean) 
		throws RemoveException, PersistenceException 
    {
        EntityBean bean = entityBean.getEntityBean();
        try
        {
            // The bean's ejbRemove runs before the wrapper deletes the stored state. If ejbRemove
            // throws, nothing is removed.
            bean.ejbRemove();
            getWrapper().cmpRemove(bean);
        }
        catch (RemoteException ex)
        {
            throw new PersistenceException(
				ResourceManager.formatString(CLASS, "removeError", ex.toString()));
        }
    }

	/**
	* load
	* @param entityBean the bean to load
	*/
    public void load(Entity entityBean) 
		throws NoSuchEntityException, PersistenceException 
    {
        try
        {
            EntityBean bean = entityBean.getEntityBean();
            // The wrapper fills the CMP fields for this primary key before ejbLoad, so ejbLoad
            // sees loaded state.
            getWrapper().cmpLoad(bean, entityBean.getPK());
            bean.ejbLoad();
        }
        catch (RemoteException ex)
        {
            throw new PersistenceException(ResourceManager.formatString(CLASS, "loadError", ex.toString()));
        }
    }

	/**
	* store
	* @param entityBean the bean to store
	*/
    public void store(Entity entityBean) 
		throws NoSuchEntityException, PersistenceException 
    {
        EntityBean bean = entityBean.getEntityBean();
        try
        {
            // ejbStore runs first so the bean can settle its fields before the wrapper writes
            // them.
            bean.ejbStore();
            getWrapper().cmpStore(bean);
        }
        catch (RemoteException ex)
        {
            throw new PersistenceException(ex.toString());
        }
    }

	/**
	* activate
	* @param entityBean the bean to activate
	*/
    public void activate(Entity entityBean) throws PersistenceException 
    {
        try
        {
            EntityBean bean = entityBean.getEntityBean();
            bean.ejbActivate();
        }
        catch (RemoteException ex)
        {
            throw new PersistenceException(ex.toString());
        }
    }

	/**
	* passivate
	* @param entityBean the bean to passivate
	*/
    public void passivate(Entity entityBean) throws PersistenceException 
    {
        try
        {
            EntityBean bean = entityBean.getEntityBean();
            bean.ejbPassivate();
        }
        catch (RemoteException ex)
        {
            throw new PersistenceException(ex.toString());
        }
    }

	/**
	* setContext
	* @param entityBean the bean to set context on
	* @param entityContext the context to set
	*/
    public void setContext(Entity entityBean, EntityContext entityContext) throws PersistenceException 
    {
        try
        {
            EntityBean bean = entityBean.getEntityBean();
            bean.setEntityContext(entityContext);
        }
        catch (RemoteException ex)
        {
            throw new PersistenceException(ex.toString());
        }
    }

	/**
	* unsetContext
	* @param entityBean the bean to un set context context from
	*/
    public void unsetContext(Entity entityBean) throws PersistenceException 
    {
        try
        {
            EntityBean bean = entityBean.getEntityBean();
            bean.unsetEntityContext();
        }
        catch (RemoteException ex)
        {
            throw new PersistenceException(ex.toString());
        }
    }

	/**
	* findOne
	* @param entityBean
	* @param methodName
	* @param methodParams
	* @param args
	*/
    public Object findOne(Entity entityBean, String methodName, String[] methodParams, Object[] args) 
		throws InvocationTargetException, FinderException, NoSuchEntityException, PersistenceException
    {
        try
        {
            IEntityCmpWrapper wrapper = getWrapper();
            Method wrapperMethod = getWrapperMethod(methodName, methodParams);
            // Finder keys carry parameter types, so methodParams must name the same types the
            // wrapper method declares.
            return wrapperMethod.invoke(wrapper, args);
        }
        catch (IllegalAccessException ex)
        {
            throw new PersistenceException(ex.toString());
        }
    }

	/**
	* findMany
	* @param entityBean
	* @param methodName
	* @param methodParams
	* @param args
	*/
    public Collection findMany(Entity entityBean, String methodName, String[] methodParams, Object[] args) 
		throws InvocationTargetException, FinderException, PersistenceException
    {
        try
        {
            IEntityCmpWrapper wrapper = getWrapper();
            Method wrapperMethod = getWrapperMethod(methodName, methodParams);
            Object finderReturnObj = wrapperMethod.invoke(wrapper, args);
            // Finders may return either a Collection or an Enumeration. An Enumeration is copied
            // into a Vector in enumeration order, and any other result type is rejected.
            if (finderReturnObj instanceof Collection)
            {
                return (Collection) finderReturnObj;
            }
            else if (finderReturnObj instanceof Enumeration)
            {
                Vector vec = new Vector();
                Enumeration finderEnum = (Enumeration) finderReturnObj;
                while (finderEnum.hasMoreElements())
                {
                    vec.add(finderEnum.nextElement());
                }
                return vec;
            }
			else
			{
				throw new PersistenceException("");
			}
        }
        catch (IllegalAccessException ex)
        {
            throw new PersistenceException(ex.toString());
        }
    }

	/**
	* Calls the bean's create method and then the matching create method on the wrapper
	* @param entityBean the entity
	* @param methodName the name of the create method to invoke
	* @param methodParams The method parameters to map
	* @param args the method arguments
	*/
    public Object create(Entity entityBean, String methodName, String[] methodParams, Object[] args) 
		throws InvocationTargetException, CreateException, PersistenceException 
    {
        try
        {
            EntityBean bean = entityBean.getEntityBean();
            Method createMethod = getMethodObject(methodName, methodParams);
            
            // The bean's own ejbCreate runs first with the caller's arguments and sets the CMP
            // fields. The wrapper then persists the populated bean.
            createMethod.invoke(bean, args);

            // The wrapper's create method takes the bean as its only argument
            Object[] objectArray = new Object[1];
            objectArray[0] = bean;
            IEntityCmpWrapper wrapper = getWrapper();
            // Create keys have no type suffix, so only the method name is used for the lookup.
            Method wrapperMethod = getWrapperMethod(methodName, methodParams);
            return wrapperMethod.invoke(wrapper, objectArray);
        }
        catch (IllegalAccessException ex)
        {
            throw new PersistenceException(ex.toString());
        }

		catch (IllegalArgumentException ex)
		{
			throw new PersistenceException(ex.toString());
		}
    }

	/**
	* Call ejbPostCreate for a cmp bean
	* @param entityBean the entity
	* @param methodName the name of the PostCreate method to invoke
	* @param methodParams The method parameters to map
	* @param args the method arguments
	*/
    public void postCreate(Entity entityBean, String methodName, String[] methodParams, Object[] args) 
		throws InvocationTargetException, CreateException, PersistenceException 
    {
        try
        {
            EntityBean bean = entityBean.getEntityBean();
            Method postCreateMethod = getMethodObject(methodName, methodParams);
            postCreateMethod.invoke(bean, args);
        }
        catch (IllegalAccessException ex)
        {
            throw new PersistenceException(ex.toString());
        }
    }

	public Object homeMethod(Entity entityBean, String methodName, String[] methodParams, Object[] args) 
		throws InvocationTargetException, PersistenceException 
    {
        EntityBean bean = entityBean.getEntityBean();
  		try
  		{
  			Method method = getMethodObject(methodName, methodParams);
  			return method.invoke(bean, args);
  		}
  		catch (IllegalAccessException ex)
  		{
  			throw new PersistenceException(ex.toString());
  		}
        catch (IllegalArgumentException ex)
        {
            throw new PersistenceException(ex.toString());
        }
    }

	/**
	* Resets the wrapper's cache if the wrapper is a caching one
	*/
    public void setBean(Entity entityBean) 
		throws PersistenceException 
    {
        IEntityCmpWrapper cmpWrapper = getWrapper();
        // Only caching wrappers hold state to clear. A plain wrapper is left untouched.
        if (cmpWrapper != null && cmpWrapper instanceof IEntityCacheCmpWrapper)
        {
            IEntityCacheCmpWrapper cmpCacheWrapper =
                (IEntityCacheCmpWrapper) cmpWrapper;
            cmpCacheWrapper.cmpResetCache();
        }
    }

	/**
	* getWrapper
	* This is the local wrapper instance.  This will hold up
	* to M instances, where M is the number of active threads at
	* anytime.
	*/
    private IEntityCmpWrapper getWrapper() throws PersistenceException 
    {
        // Wrappers are created lazily, one per thread, and are reused for later calls on that
        // thread.
        IEntityCmpWrapper pWrapper = (IEntityCmpWrapper) m_wrapper.get();
        if (pWrapper == null)
        {
            try
            {
                // Any failure to load or instantiate the wrapper class is reported as a
                // PersistenceException carrying the original exception's text.
                pWrapper =
                    (IEntityCmpWrapper) m_home.getClassLoader().loadClass(m_home.getMetaData().getBeanClassName() + "_CmpWrapper").newInstance();
            }
            catch (Exception e)
            {
                throw new PersistenceException(e.toString());
            }

            m_wrapper.set(pWrapper);
        }

        return pWrapper;
    }

    private Method getWrapperMethod(String beanMethodName, String[] methodParams) 
		throws PersistenceException 
    {
		// Builds the same key that mapWrapperMethods stores for finders. For example,
		// ejbFindByName with {"java.lang.String"} becomes "ejbFindByName_java.lang.String".
		if (beanMethodName.startsWith("ejbFind"))
		{
			for (int i = 0; i < methodParams.length; i++)
			{
				beanMethodName = beanMethodName + "_" + methodParams[i];
			}
		}

        // An unknown key fails here rather than at invoke time.
        Method wrapperMethod = (Method) m_wrapperMethods.get(beanMethodName);
        if (wrapperMethod == null)
        {
            throw new PersistenceException("");
        }
        return wrapperMethod;
    }

    private void mapWrapperMethods() throws PersistenceException 
    {
        IEntityCmpWrapper wrapper = getWrapper();
        // Only methods declared directly on the wrapper class are mapped. Inherited ones are
        // ignored.
        Method[] methods = wrapper.getClass().getDeclaredMethods();
        for (int i = 0; i < methods.length; i++)
        {
            String methodName = methods[i].getName();

            // "cmpCreate" and "ejbCreate" are both 9 characters, so the suffix is kept. For
            // example, cmpCreateFoo maps to ejbCreateFoo. Overloads share one key, and the last
            // one put wins.
            if (methodName.startsWith("cmpCreate"))
            {
                String ejbMethodName =
                    "ejbCreate" + methodName.substring("ejbCreate".length());
                m_wrapperMethods.put(ejbMethodName, methods[i]);
            }
            else if (methodName.startsWith("cmpFind"))
            {
                String ejbMethodName =
                    "ejbFind" + methodName.substring("cmpFind".length());
                // Implement unique key mappings for finders
                // At this point, we want to map the argument types into the method name as well!
                Class[] params = methods[i].getParameterTypes();
                for (int j = 0; j < params.length; j++)
                {
                    Class clazz = params[j];
                    String arrayString = "";

                    // Arrays are written as the component type plus one "[]" per dimension. For
                    // example, int[][] gives "_int[][]" and String[] gives "_java.lang.String[]".
                    while (clazz.isArray())
                    {
                        arrayString += "[]";
                        clazz = clazz.getComponentType();
                    }
                    ejbMethodName += ("_" + clazz.getName() + arrayString);
                }

                m_wrapperMethods.put(ejbMethodName, methods[i]);
            }
        }
    }

	/**
	* Return the concrete bean class name for the ejb
	*/
    public String getConcreteBeanClassName() 
    {
        return m_home.getMetaData().getBeanClassName();
    }

    private Method getMethodObject(String methodName, String[] methodParams) 
		throws PersistenceException 
    {
        try
        {
            // The lookup runs against the concrete bean class named in the home's metadata.
            return ((EjbHome) m_home).getMethodObject(methodName, methodParams, getConcreteBeanClassName());
        }
        catch (Exception ex)
        {
            throw new PersistenceException();
        }
    }

	/** 
	* Loads a class by name, turning a ClassNotFoundException
	* into a NoClassDefFoundError
	* @param cName the class name
	* @return Class
	*/
	static Class classForName(String cName)
	{
		try
		{
			return Class.forName(cName);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
