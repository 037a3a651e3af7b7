package com.hp.mwlabs.as.services.ejb.config;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.common.util.SchemaTypeUtil;
import com.hp.mwlabs.j2ee.containers.ejb.EjbConfiguration;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * <p>
 * The techniques used in this object are as follows
 * o if the document or element are null then we use defaults
 * o if an attribute is null or does not parse to a valid type an error is logged and the data member retains default
 *
 */

public class MessageConfig
{

	// 
	// ------------------------------ Message  driven configuration parameters
	//
	private Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();

	private static final String CLASS = loadClass("com.hp.mwlabs.as.services.ejb.config.MessageConfig").getName();


	/**
	 * Sentinel for no bound. m_maxAttempts, the initial attempts and then the secondary ones, has
	 * no bound when either of them has none.
	 */
	private static final int UNLIMITED = -1;

	// just to help make the defaults more readable
	private static final long ONE_MINUTE = 60 * 1000;
	private static final long FIVE_MINUTES = 5 * ONE_MINUTE;
	
	/**
	 * initial value of boolean if connection retries are enabled 
	 */
	private boolean m_connectionRetryEnabled = true;

	/**
	 * initial value of the number of initial messaging engine failover tries
	 */
	private int m_initialAttempts = 5;

	/**
	 * initial value of the initial engine failover delay in milliseconds 
	 */
	private long m_initialDelay = SchemaTypeUtil.durationToMillis("PT1M");

	/*
	 * initial value for the number of secondary failover tries
	 */

	private int m_secondaryAttempts = UNLIMITED; 

	/*
	 * initial value for the maximum failover attempts
	 */

	private int m_maxAttempts = UNLIMITED;

	/*
	 * initial value for the failover delay (in ms) for otehr tries after the first
	 */
	private long m_secondaryDelay = SchemaTypeUtil.durationToMillis("PT5M");


	/*
	 * false if there is no concurrency 
	 */
	private boolean m_concurrentEnabled = true;

	/*
	 * the maximum number of server sessions to cache
	 */
	private int m_maximumServerSessions = 5;

	/*
	 * the default global on message count 
	 */
	private int m_maxMessages = 1; // default is 1 message for each ConnectionConsumer.receive()

	/*
	 * the idle timeout (in ms) for cached server sessions
	 */
	private long m_sessionIdleTimeout = SchemaTypeUtil.durationToMillis("PT5M");


	/*
	 * this chooses the type of thread used for delivering messages - false is a container thread
	 */
	private boolean m_useConnectionConsumer = true;

	/**
	 * Initialise the config object from configuration document
	 *
	 * @param doc     the configuration document
	 * @param config  the config object
	 **/
	public synchronized void init(final Document doc, EjbConfiguration config)
	{
		// A null doc is tolerated here. Every section then keeps its field defaults, and the
		// properties are still published.
		NodeList nl = null; 
		Element msgChildElement = null; 

		// get the document 
		if (doc != null)
		{
			nl = doc.getElementsByTagName("connection-retry");

			msgChildElement = (Element)nl.item(0);
		}
		else
		{
			// no configuration file 
			m_logger.warn("noConfig");
			msgChildElement = null;
		}

		if (msgChildElement != null)
		{
			// Each parse passes the current field value as its fallback, so a missing or
			// unparsable attribute leaves the default shown above.
			m_connectionRetryEnabled = SchemaTypeUtil.booleanValue(
				msgChildElement.getAttribute("enabled"),
				m_connectionRetryEnabled,
				m_logger,
				CLASS,
				"retryEnabled");
			m_initialAttempts = SchemaTypeUtil.intValue(msgChildElement.getAttribute("initial-attempts"),
														m_initialAttempts,
														m_logger,
														CLASS,
														"initialAttempts");
            
			m_initialDelay = SchemaTypeUtil.durationToMillis(msgChildElement.getAttribute("initial-delay"),
															 m_initialDelay,
															 m_logger,
															 CLASS,
															 "initialDelay");
			
			m_secondaryAttempts = SchemaTypeUtil.intValue(msgChildElement.getAttribute("secondary-attempts"),
														  m_secondaryAttempts,
														  m_logger,
														  CLASS,
														  "secondaryAttempts");
            
			m_secondaryDelay = SchemaTypeUtil.durationToMillis(msgChildElement.getAttribute("secondary-delay"),
															   m_secondaryDelay,
															   m_logger,
															   CLASS,
															   "secondaryDelay");
		}

		// These are published after the block above, so they carry either configured values or
		// defaults.
		config.setProperty("connectionFailoverEnabled", m_connectionRetryEnabled);
		config.setProperty("initialAttempts", m_initialAttempts);
		config.setProperty("initialDelay", m_initialDelay);
		m_maxAttempts = (m_initialAttempts == UNLIMITED || m_secondaryAttempts == UNLIMITED)
			? UNLIMITED : m_initialAttempts + m_secondaryAttempts;
		config.setProperty("maxAttempts", m_maxAttempts);
		config.setProperty("secondaryDelay", m_secondaryDelay);

		// the concurrent message processing part
		if (doc != null)
		{
			// This searches the whole document, and only the first concurrent-message-processing
			// element counts. When doc is null, msgChildElement is already null from the first
			// section.
			nl = doc.getElementsByTagName("concurrent-message-processing");

			msgChildElement = (Element)nl.item(0);
		}
			
		// Inside this block max-messages falls back to Integer.MAX_VALUE rather than to its field
		// value. A present element without the attribute therefore gives MAX_VALUE, while an
		// absent element keeps 1.
		if (msgChildElement != null)
		{
			//pick up the information
			m_maximumServerSessions = SchemaTypeUtil.intValue(
				msgChildElement.getAttribute("maximum-server-sessions"),
				m_maximumServerSessions,
				m_logger,
				CLASS,
				"maxServerSessions");
			m_sessionIdleTimeout = SchemaTypeUtil.durationToMillis(
				msgChildElement.getAttribute("server-session-idle-timeout"),
				m_sessionIdleTimeout,
				m_logger,
				CLASS,
				"serverSessionIdle");

			// The enabled attribute of this element drives m_useConnectionConsumer, not
			// m_concurrentEnabled.
			m_useConnectionConsumer = SchemaTypeUtil.booleanValue(
				msgChildElement.getAttribute("enabled"),
				m_useConnectionConsumer,
				m_logger,
				CLASS,
				"enabled");
                        
			// this attribute is not required so in the worst case with it missing
			//  we will just have max int
			m_maxMessages = SchemaTypeUtil.intValue(
				msgChildElement.getAttribute("max-messages"),
				Integer.MAX_VALUE,
				m_logger,
				CLASS,
				"maxMessages");
		}
		config.setProperty("maxServerSessions", m_maximumServerSessions);
		config.setProperty("serverSessionIdleTimeout", m_sessionIdleTimeout);
		config.setProperty("useConnectionConsumer", m_useConnectionConsumer);
		config.setProperty("maxMessages", m_maxMessages);

		// ready to go the pool part set up the pool config: PoolSettings reads the pool element
		// inside concurrent-message-processing
		new PoolSettings(msgChildElement,config); 

	}// end of init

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
}// end of MessageConfig
