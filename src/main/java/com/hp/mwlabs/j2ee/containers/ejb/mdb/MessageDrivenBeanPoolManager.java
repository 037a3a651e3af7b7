package com.hp.mwlabs.j2ee.containers.ejb.mdb;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.common.util.objectpool.DefaultObjectDescription;
import com.hp.mwlabs.common.util.objectpool.ObjectDescription;
import com.hp.mwlabs.common.util.objectpool.ObjectManager;
import com.hp.mwlabs.common.util.objectpool.ObjectPoolEntry;
import com.hp.mwlabs.common.util.objectpool.ObjectPoolException;
import com.hp.mwlabs.common.util.objectpool.ObjectRequest;
import com.hp.mwlabs.j2ee.containers.ejb.EjbClassLoader;
import com.hp.mwlabs.j2ee.containers.ejb.EjbContainerException;

import javax.ejb.MessageDrivenBean;

/**
 * Implement ObjectManager interface for a Message Driven Bean pool. 
 * Creates new instances of Message Driven Beans and checks and destroys
 * the pooled instances.
 * @see MessageDrivenBeanPool
 */
public class MessageDrivenBeanPoolManager implements ObjectManager {
       
	private Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();

	private static final String CLASS = (MessageDrivenBeanPoolManager.cachedClass==null?MessageDrivenBeanPoolManager.cachedClass=classForName("com.hp.mwlabs.j2ee.containers.ejb.mdb.MessageDrivenBeanPoolManager"):MessageDrivenBeanPoolManager.cachedClass).getName();

	/** A cached class used to obtain its name for internationalization purpose(s). */
	static Class cachedClass;

    /**
     * Construct a new instance of the object.
     */
    public MessageDrivenBeanPoolManager() {}

	/**
     * Creates a new Message Driven Bean for the pool.
	 *
	 * @param request the object request which started the creation
	 *                process. Contains the bean key and the owning
	 *                MessageEjbBean.
	 * @return the description of the new bean.
	 * @exception ObjectPoolException if the bean could not be created.
	 */
	public ObjectDescription createObject(ObjectRequest request)  throws ObjectPoolException {		
		MessageDrivenBeanAdapter bean = null;
		// The request's key must be a BeanPoolKey and its owner a MessageEjbBean; any other type
		// throws ClassCastException here.
		BeanPoolKey key = (BeanPoolKey) request.getKey();
		EjbClassLoader classLoader = ((MessageEjbBean)request.getOwner()).getClassLoader();
		boolean isContainerManaged = ((MessageEjbBean)request.getOwner()).isContainerManaged();

		try {
			// The context type follows the owner's transaction mode. The ContainerMessageBean
			// constructor sets the context and runs ejbCreate, so a bean whose ejbCreate fails
			// never enters the pool.
			bean = new ContainerMessageBean(createBeanInstance(key.getClassName(), classLoader),key, createMessageContext(isContainerManaged));
		} catch (EjbContainerException e) {
			// Only EjbContainerException is converted here; runtime exceptions, such as a failed
			// cast in createBeanInstance, propagate as they are.
			throw new ObjectPoolException(CLASS, "cantCreateObject", e);
    	}
		return new DefaultObjectDescription(bean, ((Object)bean).getClass().getName(), key, 1, 0L);
	}

	/**
     * Checks whether the given object is valid and should be 
	 * returned to the cache or discarded.
	 *
	 * @return true if the object is valid
	 */
	public boolean checkObject(ObjectPoolEntry entry) {	
		// Only the valid flag is consulted, so a bean invalidated by eviction or by a failed
		// release is never reported as reusable.
		return ((ContainerMessageBean)((ObjectDescription)entry).getObject()).isValid();
	}

	/**
     * Destroys the object, calling ejbRemove on it if it is still valid.
	 */
	public void destroyObject(ObjectPoolEntry entry) {
		m_logger.enter(CLASS, "destroyObject");
		// Invalid beans are dropped without ejbRemove; only beans that are still valid get the
		// callback.
		if (((ContainerMessageBean)((ObjectDescription)entry).getObject()).isValid()){
			m_logger.debug("callingRemove");
			((ContainerMessageBean)((ObjectDescription)entry).getObject()).remove();
		}
	}

	/**
	 * Create a new Instance of a Message Driven Bean 
	 *
	 * @param className the name of the class to be created.
	 * @param classLoader the class loader to be used.
	 * @return the implementation instance for the MessageDrivenBean 
	 */
	private MessageDrivenBean createBeanInstance(String className, EjbClassLoader classLoader) 
                                                        throws EjbContainerException {
		MessageDrivenBean bean = null;
		Class clazz = null; 

		try {
			// Loading through the owning application's class loader means the same class name in
			// two applications yields two different classes.
			clazz = classLoader.loadClass(className);
		} catch (ClassNotFoundException ce) {
			m_logger.error("loadClass",ce.toString());
			throw new EjbContainerException(ResourceManager.formatString(CLASS, "loadClass", 
								ce.toString()));
		}

		try {
			// newInstance needs an accessible no-argument constructor. A class that is not a
			// MessageDrivenBean fails the cast with ClassCastException, which is not caught here.
			bean = (MessageDrivenBean) clazz.newInstance();
		} catch (IllegalAccessException iae) {
			m_logger.error("createInstance",iae.toString());
			throw new EjbContainerException(ResourceManager.formatString(CLASS, "createInstance", 
								iae.toString()));
		} catch (InstantiationException ie) {
			m_logger.error("createInstance",ie.toString());
			throw new EjbContainerException(ResourceManager.formatString(CLASS, "createInstance", 
								ie.toString()));
		} 
		return bean;
	}

	/**
	 * Creates the embedded MessageDrivenContext within each Message Bean.
	 *
	 * @param isContainerManaged if the EJB will be container managed or not.
	 * @return the context for the instance bean
	 */
	private MessageDrivenContext createMessageContext (boolean isContainerManaged) {
		// Container-managed beans get the CMT context and all others the BMT context; each one
		// rejects the calls that belong to the other mode.
		if (isContainerManaged)
			return new CmtMessageDrivenContext();
		return new BmtMessageDrivenContext();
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
