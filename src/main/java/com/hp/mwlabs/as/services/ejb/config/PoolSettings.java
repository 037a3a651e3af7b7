package com.hp.mwlabs.as.services.ejb.config;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.common.util.SchemaTypeUtil;
import com.hp.mwlabs.j2ee.containers.ejb.EjbConfiguration;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Common definition of a set of pool settings.  
 * PoolSettings exists on its own as well as inside
 * an EntityDefault, StatelessSession, etc.
 *
 */

public class PoolSettings implements Cloneable
{

	//
	// static constants
	//
	
	public static final String INITIAL_SIZE_ATTRIBUTE = "initial-size";
	public static final String CACHE_LIMIT_ATTRIBUTE = "cache-limit";
	public static final String USE_REAPER_ATTRIBUTE = "use-reaper";
	public static final String REAP_ASYNCHRONOUSLY = "reap-asynch";

	public static final String IDLE_TIMEOUT = "idle-timeout";

	public static final String POOL = "pool";

	/**
	 * unlimited size for the cache or pool
	 */
	public static final int UNLIMITED = -1;
	
	/*  
	 * this is the size to which pool and cache are created
	 * on initialisation
	 */ 
	private int m_initialSize = 0;

	/**
	 * this is the size at which a cache overflow 
	 * will result in beans being passivated
	 * the default size is -1 for unlimited size
	 * This is only supposed to be used in EntityBeans
	 **/
	private int m_cacheLimit = UNLIMITED;

	/**
	 * this the flag to say if reaping is to be used for the cache
	 * - false if no reaping is wanted 
	 * - the default is false for the time being 	  
	 **/
	private boolean m_useReaper = false;


	/**
	 * this the flag to say if reaping is to be used asynchronously for the cache  
	 * - false if no asynch reaping is wanted 
	 * - the default is false for the time being 	  
	 */
	private boolean m_reapAsynch = false;

	/**
	 * this is only used in StatefullSessionBeans.  Default is UNLIMITED 
	 **/
	private long m_idleTimeout = UNLIMITED;

	//
	// ------------------ static data members to support logging
	//
    private static final String CLASS = loadClass("com.hp.mwlabs.as.services.ejb.config.PoolSettings").getName();
    protected static Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();


/**********************************************
 * constructor with an initialising element taken from the configuration
 *  
 ************************************************/
	public PoolSettings(Element poolElement, EjbConfiguration config)
	{
		NodeList nl = null;
		Element poolChildElement = null;

		// A null element is accepted and yields the defaults, with an info message.
		if (poolElement != null)
		{
            
			// The search covers all descendants of poolElement, and only the first pool element in
			// document order is used.
			nl = poolElement.getElementsByTagName(POOL);
			poolChildElement = (Element)nl.item(0);
		    
			if ( poolChildElement != null )
			{
				// create the pool settings from the pool element
				
				loadInitialCacheSize(poolChildElement);

				loadCacheLimitSize(poolChildElement);

				// The current field value is the fallback, so a missing or unparsable attribute
				// keeps the default false.
				m_useReaper = SchemaTypeUtil.booleanValue(
					poolChildElement.getAttribute(USE_REAPER_ATTRIBUTE), 
					m_useReaper,
					m_logger,
					CLASS,
					"useReaper");
                        
				m_reapAsynch = SchemaTypeUtil.booleanValue(poolChildElement.getAttribute(REAP_ASYNCHRONOUSLY),
														   m_reapAsynch,
														   m_logger,
														   CLASS,
														   "reapAsynch");
                        
				// The idle timeout falls back to UNLIMITED (-1) when the attribute is missing or
				// unparsable.
				m_idleTimeout = SchemaTypeUtil.durationToMillis(poolChildElement.getAttribute(IDLE_TIMEOUT),
																m_idleTimeout,
																m_logger,
																CLASS,
																"idleTimeout");

			}
			else
			{
				// there is no pool section in the configuration file so take the defaults
				m_logger.info("missingPoolConfig");
			}
			
		}
		else
		{
			// there is no pool config therefore take the defaults and do logging 
			m_logger.info("missingPoolConfig");
		}
		
		// The five properties are always published, whether or not a pool element was found.
		// Values that were not configured go out as their defaults.
		config.setProperty("poolInitialSize",m_initialSize);
		config.setProperty("poolCacheLimit",m_cacheLimit);
		config.setProperty("poolUseReaper",m_useReaper);
		config.setProperty("poolReapAsync",m_reapAsynch);
		config.setProperty("poolIdleTimeout",m_idleTimeout);		

	}// end of constructor with doc param
	
	/********** get and set initial size *****************/
	public int getInitialSize()
	{
		return m_initialSize;
	}

	/**
	 * The setters are protected, so only this package and subclasses can change settings after
	 * construction.
	 */
	protected void setInitialSize(int initialSize)
	{
		m_initialSize = initialSize;
	}

	/************ get and set cache limit *****************/
	public int getCacheLimit()
	{
		return m_cacheLimit;
	}

	protected void setCacheLimit(int cacheLimit)
	{
		m_cacheLimit = cacheLimit;
	}

	/************ get and set use reaper *****************/
	public boolean getUseReaper()
	{
		return m_useReaper;
	}

	protected void setUseReaper(boolean useReaper)
	{
		m_useReaper = useReaper;
	}

	// get and set reap asynch *******************/
	public boolean getReapAsynch()
	{
		return m_reapAsynch;
	}

	protected void setReapAsynch(boolean reapAsynch)
	{
		m_reapAsynch = reapAsynch;
	}

	// get and set for idle timeout
	protected void setIdleTimeout(long idleTimeout)
	{
		m_idleTimeout = idleTimeout;
	}

	public long getIdleTimeout()
	{
		return m_idleTimeout;
	}

	/**
	 * We implement cloneable here, to give us a clean copy of this object
	 * so we can carry on using it.
	 *
	 * @return a cloned copy of ourselves
	 */
	public Object clone()
	{
		try {
			// Every field is a primitive, so Object.clone already gives an independent copy. This
			// class is Cloneable, so the catch exists only to satisfy the checked exception.
			PoolSettings cloned = (PoolSettings)super.clone();
			return cloned;
		}
		catch (CloneNotSupportedException cnse)
		{
			// hah - we *are* cloneable
			return null;
		}
	}

	
	/**********************************
	 * Report the settings as a pool element
	 ********************************/
	public String toString()
	{
		return new String( 
			"<pool " + 
			INITIAL_SIZE_ATTRIBUTE + "=\"" +
			m_initialSize + "\" " +
			CACHE_LIMIT_ATTRIBUTE + "=\"" +
			m_cacheLimit + "\" " +
			USE_REAPER_ATTRIBUTE + "=\"" +
			m_useReaper + "\" " +
			REAP_ASYNCHRONOUSLY + "=\"" +
			m_reapAsynch + "\"" +
			"/>" );
	}
	

	/**********************************
	 * Resolve the initial size 
	 * 
	 ********************************/
	private void loadInitialCacheSize(Element poolElement)
	{
		int initSizeTemp = UNLIMITED;
		
		// getAttribute returns an empty string for an absent attribute, so this test covers both
		// absent and empty values. Both keep the default 0 and log a warning.
		if (!poolElement.getAttribute(INITIAL_SIZE_ATTRIBUTE).equalsIgnoreCase("") )
		{
			try
			{
				// For example, "12" sets 12. "-3" parses but fails the range check and keeps the
				// current value. "abc", "1.5" or " 12" throw NumberFormatException, which is
				// caught below with the same result.
				initSizeTemp = 
					Integer.valueOf(poolElement.getAttribute(INITIAL_SIZE_ATTRIBUTE)).
					intValue();

				// verify that we have a valid integer value here 

				if ( initSizeTemp >= 0 &&
					 initSizeTemp <= Integer.MAX_VALUE)
				{
					m_initialSize = initSizeTemp;
				}
				else
				{
					// this is bad and should be logged
					// do the message and not change the value
					m_logger.warn("numberFormatError", INITIAL_SIZE_ATTRIBUTE);
				}

			}
			catch (NumberFormatException nfe)
			{
				// this is bad and should be logged
				// do the message and not change the value
				m_logger.warn("numberFormatError", INITIAL_SIZE_ATTRIBUTE);
			}			
		}
		else
		{
			// no initial size for pool provided - leave as default
			m_logger.warn("missingConfigValue", INITIAL_SIZE_ATTRIBUTE, String.valueOf(m_initialSize));
		}
		
	}// end of loadInitialCacheSize



	/**********************************
	 * Resolve the cache limit size
	 * 
	 ********************************/
	private void loadCacheLimitSize(Element poolElement)
	{
		String cacheSizeLimit;
		int cacheSizeLimitTemp = UNLIMITED;

		if (!poolElement.getAttribute(CACHE_LIMIT_ATTRIBUTE).equalsIgnoreCase("") )
		{
			try
			{
				// The word unlimited is matched case-insensitively and maps to -1. A numeric "-1"
				// fails the >= 0 check below, so the word is the only way to get an unlimited
				// limit from the document. For example, "UNLIMITED" gives -1, "200" gives 200, "0"
				// gives 0, and "-1" logs numberFormatError and keeps the current value.
				cacheSizeLimit = poolElement.getAttribute(CACHE_LIMIT_ATTRIBUTE);

				//convert - worry about the word unlimited
				if (cacheSizeLimit.equalsIgnoreCase("unlimited"))
				{
					m_cacheLimit = UNLIMITED;
				}
				else 
				{
					// this has to be a number  
					cacheSizeLimitTemp = Integer.valueOf(cacheSizeLimit).intValue();

					// validate that the integer here is a valid positive one
					if ( cacheSizeLimitTemp >= 0 &&
						 cacheSizeLimitTemp <= Integer.MAX_VALUE)
					{
						m_cacheLimit = cacheSizeLimitTemp;
					}
					else
					{
						// this is bad and should be logged and not change the value
						m_logger.warn("numberFormatError", CACHE_LIMIT_ATTRIBUTE);
					}
				}
			}
			catch (NumberFormatException nfe)
			{
				// this is bad and should be logged and not change the value
				m_logger.warn("numberFormatError", CACHE_LIMIT_ATTRIBUTE);
			}
		}
		else
		{
			// no cache limit for pool provided - leave as default
			m_logger.warn("missingConfigValue", CACHE_LIMIT_ATTRIBUTE, String.valueOf(m_cacheLimit));
		}
		
	}// end of loadCacheLimitSize()


    // -------- class loader if class is missing
		
	static Class loadClass(final String className)
	{
		// A missing class becomes an Error, so the static CLASS initialiser fails instead of
		// continuing.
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

}// end of PoolSettings.
