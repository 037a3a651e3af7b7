/*
 * Adapts a MetaData object to the integrator's BeanMetaData interface by forwarding each getter to
 * the wrapped instance given to the constructor. Each Class getter catches PersistenceException,
 * logs it at info level and returns null instead of rethrowing. The name, primary-key field name,
 * managed field names and environment getters forward without a try block. The wrapped MetaData is
 * set once and never replaced, so the adapter reflects whatever that object reports at call time.
 */
package com.hp.mwlabs.j2ee.containers.ejb.persistence.toplink;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.j2ee.containers.ejb.persistence.cmp.MetaData;
import com.hp.mw.j2ee.containers.ejb.persistence.cmp.PersistenceException;

import java.util.Collection;
import java.util.Map;

/**
 * The BeanMetaData class is used to store meta data about a bean.
 * The persistence manager uses the bean meta data to take information
 * out of the meta data objects and getting ride of the MetaData interface
 * e.g. remove dependency of api from any other mw apis
 * 
 */
public class BeanMetaData implements com.webgain.integrator.internal.ejb.cmp.api.BeanMetaData
{
	protected static Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();

	private static final String CLASS =
								new String( BeanMetaData.class.getName() );

	/**
	 * Not null-checked; if the constructor receives null, every getter fails with a
	 * NullPointerException on its first use.
	 */
	MetaData m_metaData = null;

	public BeanMetaData( MetaData metaData )
	{
		// Only logs entry to the constructor; no metadata is read or validated at construction
		// time.
		m_logger.enter(CLASS, "BeanMetaData");
		m_metaData = metaData;
	}

	public String	getBeanName()
	{
		return m_metaData.getBeanName();
	}
	public Class	getAbstractBeanClass()
	{
		try
		{
			return m_metaData.getAbstractBeanClass();
		}
		catch(PersistenceException e)
		{
			// The failure is reduced to a log entry, so callers receive null for a class that
			// could not be resolved and must check for it before use.
			m_logger.info("getAbstractBeanClassError", e);
			return null;
		}
	}
	public Class	getConcreteBeanClass()
	{
		try
		{
			return m_metaData.getConcreteBeanClass();
		}
		catch(PersistenceException e)
		{
			m_logger.info("getConcreteBeanClassError", e);
			return null;
		}
	}
	public Class	getRemoteInterfaceClass()
	{
		try
		{
			return m_metaData.getRemoteInterfaceClass();
		}
		catch(PersistenceException e)
		{
			m_logger.info("getRemoteInterfaceClassError", e);
			return null;
		}

	}
	public Class	getRemoteImplClass()
	{
		try
		{
			return m_metaData.getRemoteImplClass();
		}
		catch(PersistenceException e)
		{
			m_logger.info("getRemoteImplClassError", e);
			return null;
		}
	}
	public Class	getLocalInterfaceClass()
	{
		try
		{
			return m_metaData.getLocalInterfaceClass();
		}
		catch(PersistenceException e)
		{
			m_logger.info("getLocalInterfaceClassError", e);
			return null;
		}
	}
	public Class	getLocalImplClass()
	{
		try
		{
			return m_metaData.getLocalImplClass();
		}
		catch(PersistenceException e)
		{
			m_logger.info("getLocalImplClassError", e);
			return null;
		}
	}
	public Class	getHomeInterfaceClass()
	{
		try
		{
			return m_metaData.getHomeInterfaceClass();
		}
		catch(PersistenceException e)
		{
			m_logger.info("getHomeInterfaceClassError", e);
			return null;
		}
	}
	public Class	getHomeImplClass()
	{
		try
		{
			return m_metaData.getHomeImplClass();
		}
		catch(PersistenceException e)
		{
			m_logger.info("getHomeImplClassError", e);
			return null;
		}
	}
	public Class	getLocalHomeInterfaceClass()
	{
		try
		{
			return m_metaData.getLocalHomeInterfaceClass();
		}
		catch(PersistenceException e)
		{
			m_logger.info("getLocalHomeInterfaceClassError", e);
			return null;
		}
	}
	public Class	getLocalHomeImplClass()
	{
		try
		{
			return m_metaData.getLocalHomeImplClass();
		}
		catch(PersistenceException e)
		{
			m_logger.info("getLocalHomeImplClassError", e);
			return null;
		}
	}
	public Class	getPrimaryKeyClass()
	{
		try
		{
			return m_metaData.getPrimaryKeyClass();
		}
		catch(PersistenceException e)
		{
			m_logger.info("getPrimaryKeyClassError", e);
			return null;
		}
	}
	public String	getPrimaryKeyFieldName()
	{
		// Unlike the Class getters, nothing is caught here, so any exception thrown by MetaData
		// reaches the caller unchanged.
		return m_metaData.getPrimaryKeyFieldName();
	}
	public Collection getContainerManagedFieldNames()
	{
		// Returns the collection from MetaData as is; this method does no copying or wrapping of
		// its own.
		return m_metaData.getContainerManagedFieldNames();
	}
	public Map getEnvironment()
	{
		return m_metaData.getEnvironment();
	}

}
