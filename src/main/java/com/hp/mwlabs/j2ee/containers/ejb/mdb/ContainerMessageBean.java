package com.hp.mwlabs.j2ee.containers.ejb.mdb;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.j2ee.containers.ejb.EjbContainerException;

import java.lang.reflect.Method;

import javax.ejb.EJBException;
import javax.ejb.MessageDrivenBean;
import javax.jms.Message;
import javax.jms.MessageListener;

/**
 * Container's wrapper around the Message Driven Beans. 
 * Interaction with the MDBean will now occur through the container.
 * This class implements the MessageListener interface converting 
 * the calls like onMessage() to ejb methods.
 */
public class ContainerMessageBean implements MessageDrivenBeanAdapter{
	private MessageDrivenBean m_bean = null;
	private boolean m_isValid = true;
	private BeanPoolKey m_key = null;
	private Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();

	private static final String CLASS = (ContainerMessageBean.cachedClass==null?ContainerMessageBean.cachedClass=classForName("com.hp.mwlabs.j2ee.containers.ejb.mdb.ContainerMessageBean"):ContainerMessageBean.cachedClass).getName();

	/** A cached class used to obtain its name for internationalization purpose(s). */
	static Class cachedClass;

	/**
	 * Constructor used for creating instances of Container Message Beans.
	 *
	 * @param bean MessageDrivenBean to where the invocations will be forwarded.
	 * @param key the BeanPoolKey for the Message Bean.
	 * @param context the MessageDrivenContext for the Message Bean.
	 * @exception EjbContainerException if the invocation to ejbCreate() method is
	 *            not successful.
	 */
	public ContainerMessageBean(MessageDrivenBean bean, BeanPoolKey key, 
                                javax.ejb.MessageDrivenContext context) throws EjbContainerException {
		m_bean = bean;
		m_key = key;
		// Set the context once for all.
		m_bean.setMessageDrivenContext(context);
		// ejbCreate runs only after the context is set, so the bean can use its context there. If
		// it fails, no ContainerMessageBean is built and the pool never receives this instance.
		create();
	}

	/**
	 * Pass the <code>Message</code> to the listener.
	 *
	 * @param message a <code>javax.jms.Message</code> object containing the message.
	 */
	public void onMessage(Message message) {
		((MessageListener)m_bean).onMessage(message);
	}

	/**
	 * Remove the Bean instance.
	 */
	public void remove() throws EJBException {
		// Calls ejbRemove directly and leaves the valid flag as it is.
		m_bean.ejbRemove();
	}

	/**
	 * Set the boolean indicating the validity of this bean.
	 *
	 * @param valid validity of instance
	 */
	public void setValid(boolean valid) {
		// The pool manager reads this flag. When it is false, the bean is not reported as reusable
		// and destroyObject skips ejbRemove.
		m_isValid = valid;
	}

	/**
	 * Get the boolean indicating the validity of this bean.
	 */
	public boolean isValid() {
		return m_isValid;
	}

	/**
	 * Get the key objet for this Message Bean.
	 *
	 * @return the bean key for this instance.
	 */
	public BeanPoolKey getKey() {
		return m_key;
	}

	/**
	 * Get the name of the application where the Bean is been used, taken from
	 * the key for the Bean.
	 *
	 * @return application name.
	 */
	public String getApplicationName()
	{
		// Never null, since BeanPoolKey stores a null application name as "".
		return m_key.getApplicationName();
	}

	/** 
	 * Call the ejbCreate method of the MessageBean instance. 
	 *
	 * @exception EjbContainerException if the invocation to ejbCreate() method is
	 *            not successful.
	 */
	private void create() throws EjbContainerException {
		Method method = null;

		try {
			// getMethod finds only a public ejbCreate taking no arguments; a bean without one is
			// rejected.
			method = m_bean.getClass().getMethod("ejbCreate");
		} catch (NoSuchMethodException ne) {
			// Both log calls pass message keys; only the first key's text goes into the exception.
			m_logger.error("noSuchMethod1");
			m_logger.error("noSuchMethod2");
			throw new EjbContainerException(ResourceManager.getString(CLASS, "noSuchMethod1"));
		}
		
		try {
			// Any exception, including one thrown by ejbCreate itself, becomes the same
			// EjbContainerException with no cause attached.
			method.invoke(m_bean);
		} catch (Exception e) {
			m_logger.error("unableToInvoke");
			throw new EjbContainerException(ResourceManager.getString(CLASS, "unableToInvoke"));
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
