package com.hp.mwlabs.as.services.ejb;

import com.hp.mw.csf.Configuration;
import com.hp.mw.csf.ConfigurationException;
import com.hp.mw.csf.ConfigurationManager;
import com.hp.mwlabs.csf.ConfigurationSupport;

/**
 * MBean for managing the global configuration information for stateless
 * session beans.
 *
 */
public class StatelessConfigurationMBeanImpl implements PooledConfigurationMBean
{
    /**
     * Base XPath for stateless defaults. Every setter appends POOL, giving
     * ".../stateless-session-default/pool".
     */
    private static final String XPATH_DEFAULT = "/ejb-service/container-runtime/server-components/stateless-session/stateless-session-default"; 
    
    /**
     * Returns the inital pool size for stateless session beans.
     *
     * @return initial pool size
     */
    public int getInitialPoolSize()
    {
        // Reads the in-memory stateless default, not the persisted document.
        return ( ConfigurationRepositoryManager.getEjbConfigurationRepository().getStatelessSessionDefault() ).
            getIntProperty("poolInitialSize");
    }

    /**
     * Called on every write to build a ConfigurationSupport for the "ejb-service" configuration.
     */
    private Configuration getConfigurationObject()
        throws ConfigurationException
    {
        return ConfigurationRepositoryManager.getServiceConfiguration();
    }    
    
    private ConfigurationManager getConfigurationManager()
    {
        return ConfigurationRepositoryManager.getConfigurationManager();
    }    
    
    /**
     * Set the initial pool size for stateless session beans.
     *
     * @param size initial pool size
     */
    public void setInitialPoolSize( int size )
        throws ConfigurationException
    {
        // Zero is accepted and only negative sizes are rejected. The exception is thrown before
        // anything is changed.
        if ( size >= 0 ) {
            ( ConfigurationRepositoryManager.getEjbConfigurationRepository().getStatelessSessionDefault() ).
                setProperty("poolInitialSize", size);

            // write the change
            ConfigurationSupport cs = new ConfigurationSupport(
                getConfigurationManager(),
                getConfigurationObject(), 
                "ejb-service" );
            // The in-memory value is set first, then the attribute, then persist. If persist
            // throws, the in-memory value has already changed.
            cs.setAttribute( XPATH_DEFAULT + POOL,
                             INITIAL_SIZE, size );
            cs.persist();
        } else {
            throw new IllegalArgumentException("Pool size must be greater than zero");
        }
    }

    /**
     * Returns the maximum number of stateless session beans pooled for any one
     * stateless session bean.
     *
     * @return pool cache limit
     */
    public int getPoolCacheLimit()
    {
        return ( ConfigurationRepositoryManager.getEjbConfigurationRepository().getStatelessSessionDefault() ).
            getIntProperty("poolCacheLimit");
    }

    /**
     * Set the maximum number of stateless session beans pooled for any one 
     * stateless session bean.
     *
     * @param limit pool cache limit
     */
    public void setPoolCacheLimit( int limit )
        throws ConfigurationException
    {
        // Same rule as the initial size: zero is allowed, and a negative limit throws before any
        // change.
        if ( limit >= 0 ) {
            ( ConfigurationRepositoryManager.getEjbConfigurationRepository().getStatelessSessionDefault() ).
                setProperty("poolCacheLimit", limit );
            // write the change
            ConfigurationSupport cs = new ConfigurationSupport(
                getConfigurationManager(),
                getConfigurationObject(), 
                "ejb-service" );
            // Stored as the "cache-limit" attribute of the pool element. In memory the key is
            // "poolCacheLimit".
            cs.setAttribute( XPATH_DEFAULT + POOL,
                             CACHE_LIMIT, limit );
            cs.persist();
        } else {
            throw new IllegalArgumentException("Pool cache must be greater than zero");
        }
    }

    /**
     * Return true if a reaper is in use to remove unused stateless sessions.
     *
     * @return use reaper
     */
    public boolean getUsePoolReaper()
    {
        // The in-memory key is "poolUseReaper"; the document attribute is "use-reaper".
        return ( ConfigurationRepositoryManager.getEjbConfigurationRepository().getStatelessSessionDefault() ).
            getBooleanProperty("poolUseReaper");
    }

    /**
     * Set whether to use a reaper to remove unused stateless sessions.
     *
     * @param use use reaper
     */
    public void setUsePoolReaper( boolean use )
        throws ConfigurationException
    {   
        ( ConfigurationRepositoryManager.getEjbConfigurationRepository().getStatelessSessionDefault() ).
            setProperty("poolUseReaper", use );       
        
        // update the config attribute
        ConfigurationSupport cs = new ConfigurationSupport(
            getConfigurationManager(),
            getConfigurationObject(), 
            "ejb-service" );
        // The boolean is written as the string "true" or "false".
        cs.setAttribute( XPATH_DEFAULT + POOL,
                         USE_REAPER,
                         new Boolean(use).toString() );
        cs.persist();
    }

    /**
     * Sets whether reaping takes place asynchronously.
     *
     * @param asynch use asynch reaping
     */
    public void setReapAsynch( boolean asynch )
        throws ConfigurationException
    {
        ( ConfigurationRepositoryManager.getEjbConfigurationRepository().getStatelessSessionDefault() ).
            setProperty("poolReapAsync", asynch );
        
        // update the config attribute
        ConfigurationSupport cs = new ConfigurationSupport(
            getConfigurationManager(),
            getConfigurationObject(), 
            "ejb-service" );
        // Written as "reap-asynch" on the pool element, while the in-memory key is
        // "poolReapAsync".
        cs.setAttribute( XPATH_DEFAULT + POOL,
                         REAP_ASYNCH,
                         new Boolean(asynch).toString() );
        cs.persist();
    }    
    
    /**
     * Retrieves a value indicating whether reaping takes place asynchronously
     * @return true if reaping takes place asychronously
     */
     public boolean getReapAsynch()
     {
         // Reads the in-memory key "poolReapAsync" from the stateless default.
         return ( ConfigurationRepositoryManager.getEjbConfigurationRepository().getStatelessSessionDefault() ).
             getBooleanProperty("poolReapAsync");
     }
     
    
}
