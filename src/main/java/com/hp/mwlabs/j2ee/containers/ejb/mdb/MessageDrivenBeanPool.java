package com.hp.mwlabs.j2ee.containers.ejb.mdb;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.common.util.objectpool.ObjectManager;
import com.hp.mwlabs.common.util.objectpool.ObjectPool;
import com.hp.mwlabs.common.util.objectpool.ObjectPoolException;
import com.hp.mwlabs.j2ee.containers.ejb.EjbContainerException;

/**
 * This class interact with the ObjectPool of the Message Driven Beans.
 * The ObjectPool is used to cache the Message Beans. 
 * It also manages the methods used to acquire and release the beans at 
 * runtime.
 */
public class MessageDrivenBeanPool {

	// The pool use to cache the message beans
	private ObjectPool m_pool = null;
	private Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();

	/**
	 * The literal must name this class, because CLASS selects its message resources.
	 */
	private static final String CLASS =(MessageDrivenBeanPool.cachedClass==null?MessageDrivenBeanPool.cachedClass=classForName("com.hp.mwlabs.j2ee.containers.ejb.mdb.MessageDrivenBeanPool"):MessageDrivenBeanPool.cachedClass).getName();

	/** A cached class used to obtain its name for internationalization purpose(s). */
	static Class cachedClass;
		
	/**
	 * Construct a new instance of the object.
	 *
	 * @param manager the objectManager used to control some of the pool operations.
	 * @exception EjbContainerException if unable to start the pool
	 */
	public MessageDrivenBeanPool(ObjectManager manager) throws EjbContainerException {
		// Constructs new pool for the given object manager
		m_pool = new ObjectPool(manager);
		// Check the objects when released
		m_pool.setCheckOnRelease(true);
		// Start the pool
		try {
			m_pool.start();
		} catch (ObjectPoolException e) {
			throw new EjbContainerException(ResourceManager.formatString(CLASS, "cantStartPool", 
													e.toString()));
		}
	}

	/** 
	 * To acquire a usable bean from the Pool. It might return a cached bean or
	 * create a new one and add to the pool.
	 * @param key the key to use in the cache lookup
	 * @param owner the owner of the MDBean
	 * @return the instance of the bean.
	 * @exception EjbContainerException if unable to access the pool
	 */
	public Object acquireBean(BeanPoolKey key, MessageEjbBean owner) 
	                                            throws EjbContainerException  {
		try {
			// The pool manager casts the request's owner to MessageEjbBean and its key to
			// BeanPoolKey, so both must be of those types.
			return m_pool.acquire(owner, null, key, -1L);
		} catch (ObjectPoolException e) {
			throw new EjbContainerException(ResourceManager.formatString(CLASS, "cantAcquireBean", 
												e.toString()));
		}
	}

	/** 
	 * To release a bean and return it back to the pool.
	 * @param bean the MessageDrivenBean that should be returned to the pool
	 * @exception EjbContainerException if unable to release the bean to the Pool
	 */
	public void releaseBean(Object bean) throws EjbContainerException {
		// On failure the bean is marked invalid before the exception is thrown. The manager's
		// checkObject then never reports it as reusable, and destroyObject skips its ejbRemove.
		try {
			m_pool.release(bean);
		} catch (ObjectPoolException e) {
			((MessageDrivenBeanAdapter)bean).setValid(false);
			throw new EjbContainerException(ResourceManager.formatString(CLASS, "cantRelease", 
										e.toString()));
		}
	}

	/** 
	 * Set the maximum number of beans the pool will cache.
	 * @param maxBeans the number of beans the pool will cache
	 */
	public void setMaxBeansCachedLimit(int maxBeans)
	{
		m_pool.setCacheLimit(maxBeans);
	}

	/** 
	 * Get the maximum number of beans the pool will cache.
	 * @return the number of beans the pool will cache
	 */
	public int getMaxBeansCachedLimit()
	{
		return m_pool.getCacheLimit();
	}

	/** 
	 * Set the idle bean timeout for the pool 
	 * @param ms the time in milliseconds to cache extra beans that are not used
	 */
	public void setBeanIdleTimeout(long ms)
	{
		m_pool.setIdleTimeout(ms);
	}

	/** 
	 * Get the idle bean timeout for the pool
	 * @return the time in milliseconds to cache extra beans that are not used
	 */
	public int getBeanIdleTimeout()
	{
		// The pool's timeout is narrowed to int here, while the setter takes a long.
		return (int) m_pool.getIdleTimeout();
	}

	/** 
	 * To evict all the beans from an application that has been undeployed. All the beans
	 * in the pool belonging to this application are invalidated and released.
	 * @param applicationName the application name that contains the beans to remove 
	 * @exception EjbContainerException if unable to release the bean to the Pool
	 */
	public void evictBeansForApplication(String applicationName) throws EjbContainerException {
		// Each pooled object is cast to ContainerMessageBean, the only type
		// MessageDrivenBeanPoolManager creates.
		Object beans[] = m_pool.getObjects();

		if (beans != null) {
			for (int index=0;index < beans.length;index++) {
				ContainerMessageBean bean = (ContainerMessageBean) beans[index];
				// Names must match exactly. Pass "" to reach beans whose key was built with a null
				// application name.
				if (bean.getApplicationName().equals(applicationName)) {
					// Marking the bean invalid before release means checkObject rejects it and
					// destroyObject skips ejbRemove. A release failure throws out of the loop,
					// leaving the remaining beans untouched.
					bean.setValid(false);
					releaseBean(beans[index]);
				}
			}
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
