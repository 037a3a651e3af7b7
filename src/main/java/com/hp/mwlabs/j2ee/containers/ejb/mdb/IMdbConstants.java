package com.hp.mwlabs.j2ee.containers.ejb.mdb;

/**
 * Configuration property keys and default values for Message Driven Beans.
 */
public interface IMdbConstants {

	/**
     * Property key used to set the fast retry time delay. 
     */
    public static final String FAST_RETRY_DELAY = "fastRetryDelay";
    /**
     * Property key used to set the long retry time delay. 
     */
    public static final String LONG_RETRY_DELAY = "longRetryDelay";
    /** 
     * Property key to set the number of fast reconnection attempts. 
     */
    public static final String FAST_RETRY_ATTEMPTS = "fastRetryAttempts";
    /** 
     * Property key to set the maximum number of reconnection attempts.
     */
    public static final String MAX_RETRY_ATTEMPTS = "maxRetryAttempts";
    /** 
     * Property key referencing the Context of the JMS Provider to be used. 
     */
    public static final String JMS_PROVIDER_CONTEXT = "jmsProviderContext";
    /** 
     * Property key referencing the URL of the JMS Provider to be used. 
     */
    public static final String JMS_PROVIDER_URL    = "jmsProviderUrl";
    /** 
     * Property key referencing the JMS Provider's TCF lookup name. 
     */
    public static final String TCF_LOOKUP    = "providerTcfLookupName";
    /**  
     * Property key referencing the JMS Provider's QCF lookup name. 
     */
    public static final String QCF_LOOKUP    = "providerQcfLookupName";
    /**  
     * Property key set to true if ConnectionConsumer is desired to be used.
     */
    public static final String USE_CONNECTION_CONSUMER    = "useConnectionConsumer";
    /**  
     * Property key referencing the maximum number of messages
     * for the ConnectionConsumer.
     */
    public static final String CONN_CONSUMER_MAX_MESSAGES = "connectionConsumerMaxMessages";
    /** 
     * Property key used to get the Destination of the incoming messages.
     */
    public static final String DESTINATION = "destination";
    /**  
     * Property key used to get the user name for JMS connection creating.
     */
    public static final String USER = "user";
    /**  
     * Property key used to get the password used for JMS connection creating.
     */
    public static final String PASSWORD = "password";
    /**  
     * Property key used to get the ping delay time.
     */
    public static final String PING_DELAY = "pingDelay";
    /**  
     * Property key used to get the name of the class, if any, 
     * implementing the ping method.
     */
    public static final String PING_CLASS = "pingClass";
    /**  
     * Property key used to get whether to enable or disable the ping.
     */
    public static final String PING_ENABLED = "pingEnabled";
    /**  
     * Property key used to get whether to enable or disable the ConnectionConsumer 
	 * failover procedure.
     */
    public static final String ENABLE_CONN_FAILOVER = "enableConnectionFailover";


	/**  
	 * Ping interval value meaning no ping.
	 */
	public static final long NO_JMS_PING = 0L;
	/**
	 * Default ping class name.
	 */
	public static final String DEFAULT_PING_CLASS = "none";
}
