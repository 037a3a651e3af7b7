package com.hp.mwlabs.j2ee.containers.ejb.mdb;

import com.hp.mwlabs.j2ee.containers.ejb.EjbBeanMarker;

import javax.ejb.EJBException;
import javax.jms.MessageListener;

/**
 * MessageEJBean Adaptor Interface
 */
public interface MessageDrivenBeanAdapter extends MessageListener, EjbBeanMarker {
	/**
	 * Set the boolean indicating the validity of this bean.
	 *
	 * @param valid validity of instance
	 */
	void setValid(boolean valid);

	/**
	 * Get the boolean indicating the validity of this bean.
	 * 
	 * @return boolean
	 */
	boolean isValid();

	/**
	 * Get the key objet for this Bean.
	 */
	BeanPoolKey getKey();

	/**
	 * Remove the Bean instance.
	 */
	void remove() throws EJBException;
}
