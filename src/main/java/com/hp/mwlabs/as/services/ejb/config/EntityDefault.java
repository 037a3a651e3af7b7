package com.hp.mwlabs.as.services.ejb.config;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.j2ee.containers.ejb.EjbConfiguration;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * <p>
 * This class handles the loading of the parameters found inside the entity-default
 * sections of the configuration. It provides get operations for these
 * values.  It also examines the parts of the configuration that handle the pools and cmp persistence providers.
 * It provides its own deep clone implementation which after cloning calls the PoolSettings clone operation since this
 * has its own copy 
 */

public class EntityDefault implements Cloneable
{
	//
	//----------- constants
	//
		
	public static final String ENTITY_DEFAULT = "entity-default";
	public static final String CMP = "cmp";
	public static final String PERSISTENCE_MANAGER = "persistence-manager";
	public static final String SUFFIX = "suffix";
	public static final String PRODUCT = "product";
	public static final String VERSION = "version";
	public static final String CLASS_NAME = "class";
		
	/*
	 * <p>
	 * flag indicating whether a third party cmp persistence manager has been specified
	 * </p>
	 */

	private boolean m_useThirdPartyCmp = false;

	/*
	 * this is the name of the third party cmp engine if one has been specified
	 */

	private String m_thirdPartyCmpName = "VXML"; 

	/*
	 * this is the version of the third party cmp engine if one has been specified
	 */
	private String m_thirdPartyCmpVersion = "1.0"; // the version

	private boolean m_passivationEnabled = true;

	private boolean m_readOnlyDefault = false;
	
	private String m_persistenceManagerClass = "com.hp.mwlabs.j2ee.containers.ejb.persistence.vxml.CMPPersistenceManager";

	/**
	 * this is the suffix for beans to be used by the persistence provider when it is 
	 * generating its own class
	 */
	private String m_concreteClassNameSuffix = ""; 

	private PoolSettings m_poolSettings;

	//
	// ------------------ static data members to support logging
	//
	
	private static final String CLASS = loadClass("com.hp.mwlabs.as.services.ejb.config.EntityDefault").getName();
	
	protected static Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();




	
	/**
	 * Initialise the config object from configuration document
	 *
	 * @param doc     the configuration document
	 * @param config  the config object
	 **/

	public synchronized void init(final Document doc, EjbConfiguration config)
	{
		 // doc must not be null; it is dereferenced without a check. Only the first entity-default
		 // element in document order is used.
		 NodeList nl = doc.getElementsByTagName(ENTITY_DEFAULT);

		Element entityDefaultElement = (Element) nl.item(0);

		// 
		// create the pool settings from the pool sub-element of the entity-default element
		//
		m_poolSettings = new PoolSettings(entityDefaultElement, config);

		// The pool settings above are built even when entity-default is absent. In that case
		// PoolSettings receives null and publishes its pool defaults.
		if (entityDefaultElement != null)
		{
			// retrieve the appropriate cmp element and pass on to the init routine for this
			nl = doc.getElementsByTagName(CMP);
			
			// The cmp lookup runs over the whole document, not only inside entity-default, so the
			// first cmp element anywhere is taken. The variable now holds that cmp element.
			entityDefaultElement = (Element) nl.item(0);

			if (entityDefaultElement != null)
			{
				loadCMPSettings(entityDefaultElement);
			}
			else
			{
				// warning message that a cmp section has been missed
				m_logger.warn("missingConfigValue", CMP, m_thirdPartyCmpName);
			}
		}
		else
		{
			// the entity config section is missing - log a warning
			m_logger.warn("missingEntityConfig");

		}
	
		// These six properties are published on every path, so a missing section still leaves the
		// field defaults in the configuration.
		config.setProperty("persistenceManagerName", m_thirdPartyCmpName );
		config.setProperty("persistenceManagerVersion", m_thirdPartyCmpVersion );
		config.setProperty("persistenceManagerClassname", m_persistenceManagerClass );
		config.setProperty("concreteBeanClassNameSuffix", m_concreteClassNameSuffix );
		config.setProperty("readOnly", m_readOnlyDefault );
		config.setProperty("passivationEnabled", m_passivationEnabled );	

	}// end of init
	
	/**
	 * Helper to convert from the CMP Element in the doc to Java data members 
	 *
	 * @param cmpElement element to take the CMP settings from 
	 **/

	private void loadCMPSettings(final Element cmpElement)
	{		
		
		Element persistenceManagerElement = null;
        // Unlike the cmp lookup, this search stays inside the cmp element.
        NodeList nl = cmpElement.getElementsByTagName(PERSISTENCE_MANAGER);
		
		persistenceManagerElement = (Element) nl.item(0);

		// main part to set values from config
		
		if (persistenceManagerElement != null)
		{
			// Both product and version must be non-empty. getAttribute returns an empty string for
			// an absent attribute, so a missing one falls through to the class check. This branch
			// leaves the default persistence manager class in place.
			if (persistenceManagerElement.getAttribute(PRODUCT).length() > 0 &&
				persistenceManagerElement.getAttribute(VERSION).length() > 0)
			{
				// pick up the third party details
				m_useThirdPartyCmp = true;
				m_thirdPartyCmpName = persistenceManagerElement.getAttribute(PRODUCT);
				m_thirdPartyCmpVersion = persistenceManagerElement.getAttribute(VERSION);
				m_logger.info("usingConfiguredCMPProduct", m_thirdPartyCmpName, m_thirdPartyCmpVersion);
				
			}
			else if (persistenceManagerElement.getAttribute(CLASS_NAME).length() > 0)
			{
				// A class given on its own keeps the default product name and version.
				m_persistenceManagerClass = persistenceManagerElement.getAttribute(CLASS_NAME);
				m_logger.info("usingConfiguredCMPClass", m_persistenceManagerClass);
			}
			else
			{
				// neither product/version nor class given - there is no config value here 

				// just default to the built-in one
				m_logger.info("usingDefaultCMP", m_thirdPartyCmpName, m_thirdPartyCmpVersion);

			}
			
			// The suffix is read whichever branch was taken above. An absent attribute yields an
			// empty string, which is the same as the default.
			m_concreteClassNameSuffix = persistenceManagerElement.getAttribute(SUFFIX);
		}
		else
		{
			// no persistence-manager section so use defaults 
			m_logger.warn("missingConfigValue", PERSISTENCE_MANAGER, m_persistenceManagerClass);
		}		
	}// end of loadCMPSettings()
		
	
	// -- accessor methods
	public PoolSettings getPoolDefault()
	{
		return m_poolSettings;
	}

	public boolean useThirdPartyCmp()
	{
		return m_useThirdPartyCmp;
	}

	public String getThirdPartyCmpName()
	{
		return m_thirdPartyCmpName;
	}

	/**
	 * We implement cloneable here, to give us a clean copy of this object
	 * so we can carry on using it.  A clone here implements a deep copy. 
	 *
	 * @return a cloned copy of ourselves
	 */
	public Object clone()
	{
		try {
			// init must have run first. m_poolSettings is only assigned there and is dereferenced
			// by the deep copy below, so cloning before init throws NullPointerException. The
			// other fields are booleans and immutable Strings, so the shallow copy already covers
			// them.
			EntityDefault cloned = (EntityDefault) super.clone();
			// and deep copy my sub objects
			cloned.m_poolSettings = (PoolSettings)m_poolSettings.clone();
			return cloned;
		}
		catch (CloneNotSupportedException cnse)
		{
			// hah - we *are* cloneable
			return null;
		}
	}
	
	/**
	 * Report how we look as a String
	 */
	public String toString()
	{
		// Before init the pool part renders as "null" through string concatenation.
		return new String (
			"<entity-default>" +
			"<entity-passivation enabled=\"" +
			m_passivationEnabled + "\"/>" +
			m_poolSettings +
			"<cmp>" +
			"<third-party product=\"" +
			m_thirdPartyCmpName +
			"\"version=\"" +
			m_thirdPartyCmpVersion + "\"/>" +
			"</cmp>" +
			"</entity-default>");
	}
	
    // -------- class loader if class is missing
		
	static Class loadClass(final String className)
	{
		// The checked exception becomes an Error so it can escape the static field initialiser.
		// The class then fails to initialise instead of carrying on without CLASS.
		try
		{
			// load up the class
			return (Class.forName(className));
		}
		catch (ClassNotFoundException ex)
		{
			// pass this up to the stack so we stop
			throw new NoClassDefFoundError(ex.getMessage());
		}	
	}

}// end of EntityDefaultClass
