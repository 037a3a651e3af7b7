package com.hp.mwlabs.as.services.ejb;

import com.hp.mw.csf.ConfigurationException;

/**
 * MBean interface for interacting with the global EJB container
 * configuration.
 *
 */
public interface PooledConfigurationMBean
{
    /**
     * Constants for getting container config
     */
    public static final String INITIAL_SIZE = "initial-size";
    /**
     * Attribute names on the pool element of the configuration document. They differ from the
     * in-memory property keys, such as "poolCacheLimit" and "poolReapAsync".
     */
    public static final String CACHE_LIMIT = "cache-limit";
    public static final String USE_REAPER="use-reaper";
    public static final String REAP_ASYNCH = "reap-asynch";
    /**
     * Path suffix, with its leading slash, that each implementation appends to its XPATH_DEFAULT.
     * For example, ".../entity-default" becomes ".../entity-default/pool".
     */
    public static final String POOL = "/pool";

    /**
     * Return the current value for the inital pool size
     *
     * @return initial pool size
     * @exception ConfigurationException if underlying config fails
     */
    public int getInitialPoolSize() throws ConfigurationException;

    /**
     * Set the inital pool size
     *
     * @exception ConfigurationException if underlying config fails
     */
    public void setInitialPoolSize( int size ) throws ConfigurationException;

    /**
     * Return the current value for the pool cache limit
     *
     * @return current pool cache limit
     * @exception ConfigurationException if underlying config fails
     */
    public int getPoolCacheLimit() throws ConfigurationException;

    /**
     * Set the current pool cache limit
     *
     * @exception ConfigurationException if underlying config fails
     */
    public void setPoolCacheLimit( int limit ) throws ConfigurationException;

    /**
     * Indicates whether the pool reaper will be used..
     *
     * @return current value indicating if pool reaper will be used
     * @exception ConfigurationException if underlying config fails
     */
    public boolean getUsePoolReaper() throws ConfigurationException;

    /**
     * Set the current value for the pool reaper use
     *
     * @exception ConfigurationException if underlying config fails
     */
    public void setUsePoolReaper( boolean use ) throws ConfigurationException;
    
    /**
     * Retrieves a value indicating whether reaping will take place asynchronously
     *
     * @return value indicating whether reaping will take place asynchynously
     * @exception ConfigurationException if underlying configuration fails
     */
    public boolean getReapAsynch() throws ConfigurationException;
    
    /**
     * set a value indicating whether reaping will take place asynchronously
     *
     * @param use if true reaping will take place asychronously
     * @exception ConfigurationException if underlying configurationn fails
     */
    public void setReapAsynch(boolean use) throws ConfigurationException;    
}
