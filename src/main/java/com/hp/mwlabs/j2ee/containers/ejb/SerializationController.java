package com.hp.mwlabs.j2ee.containers.ejb;

import java.io.Serializable;

/**
 * Serializable holder of an ejb implementation object, set and read
 * through setImpl() and getImpl().
 */
public abstract class SerializationController 
    implements Serializable
{	
	/**
	 * Subclasses decide where the implementation is kept. Callers outside the class hierarchy
	 * reach it through RemoteSerializationControllerUtil.
	 */
	protected abstract EjbBean getImpl();	
	protected abstract void setImpl(EjbBean impl);     	
}
