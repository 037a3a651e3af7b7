package com.hp.mwlabs.j2ee.containers.ejb.transaction;

import com.hp.mwlabs.j2ee.containers.ejb.EjbBeanMarker;
import com.hp.mwlabs.j2ee.containers.ejb.EntityEjbBean;
import com.hp.mwlabs.j2ee.containers.ejb.EntityEjbHome;

import java.rmi.RemoteException;

/**
 * This class provides a dummy implementation which provides only a reference to a server side implemented entity bean. 
 * This allows for lazy instchronisation onto entity beans until needed by the client application.
 */
public class TxEntityBeanProxy implements EjbBeanMarker
{
	/** The home of the real bean. */
	private EntityEjbHome m_home = null;
	
	/** The primary key to use. */
	private Object m_pk = null;
	
 	/** The entity bean. */
	private EntityEjbBean m_bean = null;
	
	/**
	 * Initializes an instance of this class.
	 * 
	 * @param home the home.
	 * @param pk the key to use.
	 */
	public TxEntityBeanProxy(EntityEjbHome home, Object pk)
	{
		// No bean lookup happens here. Only the home and key are kept until getBean is first
		// called.
		m_home = home;
		m_pk = pk;
	}
    
    /**
     * Returns the entity bean instance.
     * 
     * @return the bean
     * @throws RemoteException if an error occurs. 
     */
    public EntityEjbBean getBean() throws RemoteException
    {
	    // The bean is fetched from the home on first use and then cached. A null result or a
	    // thrown exception leaves the cache empty, so the next call tries again.
	    if (m_bean == null)
	    {
	        m_bean = m_home.getInstanceContainerImpl(m_pk);
	    }
	    return m_bean;
    }
}
