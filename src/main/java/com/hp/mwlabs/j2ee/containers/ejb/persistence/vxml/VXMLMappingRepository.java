package com.hp.mwlabs.j2ee.containers.ejb.persistence.vxml;

import java.util.HashMap;

/**
 * Caches the XML mapping documents for EJBs in a static map
 */
public class VXMLMappingRepository
{
	/**
	 * Static and shared by all callers. Every access locks the map, since HashMap is not
	 * thread-safe.
	 */
	private static HashMap m_xmlMappings = new HashMap();

	/** This class not instantiable */
	private VXMLMappingRepository()
	{
	}

	public static void put(String ejbName, String mapDocStr)
	{
		synchronized(m_xmlMappings)
		{
			// A later put for the same EJB name replaces the earlier document.
			m_xmlMappings.put(ejbName, mapDocStr);
		}
	}

	public static String get(String ejbName)
	{
		synchronized(m_xmlMappings)
		{
			// Returns null when no document is registered for the name.
			return (String)m_xmlMappings.get(ejbName);
		}
	}
}
