package com.hp.mwlabs.as.services.ejb;

import com.hp.mw.csf.Configuration;
import com.hp.mw.csf.ConfigurationException;
import com.hp.mw.csf.ConfigurationManager;
import com.hp.mwlabs.csf.ConfigurationSupport;

/**
 * MBean for managing entities wide configuration information.
 */
public class EntityConfigurationMBeanImpl implements PooledConfigurationMBean
{
    /**
     * XPath of the entity default element. Every setter appends POOL to it, so writes land on
     * ".../entity-default/pool".
     */
    private static final String XPATH_DEFAULT = "/ejb-service/container-runtime/server-components/entity/entity-default";
                                                
    /**
     * Returns the inital pool size for entities.
     *
     * @return initial pool size
     */
    public int getInitialPoolSize()
    {
        // Reads the in-memory entity default held by the repository, not the persisted
        // configuration document.
        return ( ConfigurationRepositoryManager.getEjbConfigurationRepository().getEntityDefault() ).
            getIntProperty("poolInitialSize");
    }

    /**
     * Set the initial pool size for entities.
     *
     * @param size initial pool size
     * @exception ConfigurationException if underlying contianer config fails
     */
    public void setInitialPoolSize( int size )
        throws ConfigurationException
    {
        // Zero is accepted and only negative sizes are rejected. The exception is thrown before
        // anything is changed.
        if ( size >= 0 ) 
        {
            ( ConfigurationRepositoryManager.getEjbConfigurationRepository().getEntityDefault() ).
                setProperty("poolInitialSize", size);
            // write the change
            ConfigurationSupport cs = new ConfigurationSupport(
                getConfigurationManager(),
                getConfigurationObject(), 
                "ejb-service" );
            // The in-memory value is set first. The same value is then written as the
            // "initial-size" attribute of the pool element, so the two stay in step.
            cs.setAttribute( XPATH_DEFAULT + POOL,
                             INITIAL_SIZE, size );
            // If persisting throws ConfigurationException, the in-memory value has already been
            // changed.
            cs.persist();
        } 
        else 
        {
            throw new IllegalArgumentException("Pool size must be greater than zero");
        }
    }

    /**
     * Returns the maximum number of entities pooled for any one entity.
     *
     * @return pool cache limit
     */
    public int getPoolCacheLimit()
    {
        return ( ConfigurationRepositoryManager.getEjbConfigurationRepository().getEntityDefault() ).
            getIntProperty("poolCacheLimit");
    }

    /**
     * Set the maximum number of entities pooled for any one entity.
     *
     * @param limit pool cache limit
     * @exception ConfigurationException if underlying container config fails
     */
    public void setPoolCacheLimit( int limit )
        throws ConfigurationException
    {
        // Same rule as the initial size: zero is allowed, and a negative limit throws before any
        // change.
        if ( limit >= 0 ) 
        {
            (ConfigurationRepositoryManager.getEjbConfigurationRepository().getEntityDefault() ).
                setProperty("poolCacheLimit", limit );
            ConfigurationSupport cs = new ConfigurationSupport(
                getConfigurationManager(),
                getConfigurationObject(), 
                "ejb-service" );
            // Stored as the "cache-limit" attribute of the pool element. In memory the key is
            // "poolCacheLimit".
            cs.setAttribute( XPATH_DEFAULT + POOL,
                             CACHE_LIMIT, limit );
            cs.persist();
        } 
        else 
        {
            throw new IllegalArgumentException("Pool cache must be greater than zero");
        }
    }

    /**
     * Return true if a reaper is in use to remove unused entities.
     *
     * @return use reaper
     */
    public boolean getUsePoolReaper()
    {
        return ConfigurationRepositoryManager.getEjbConfigurationRepository().getEntityDefault().
            getBooleanProperty("poolUseReaper");
    }

    /**
     * Set whether to use a reaper to remove unused entities.
     *
     * @param use use reaper
     * @exception ConfigurationException if underlying container config fails
     */
    public void setUsePoolReaper( boolean use )
        throws ConfigurationException
    {
        ConfigurationRepositoryManager.getEjbConfigurationRepository().getEntityDefault().
            setProperty( "poolUseReaper", use );
        
        // write the change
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
     * @exception ConfigurationException if underlying container config fails
     */
    public void setReapAsynch( boolean asynch )
        throws ConfigurationException
    {
        ConfigurationRepositoryManager.getEjbConfigurationRepository().getEntityDefault().
            setProperty( "poolReapAsync", asynch );
        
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
         return ConfigurationRepositoryManager.getEjbConfigurationRepository().getEntityDefault().
             getBooleanProperty("poolReapAsync");
     }     
        
    /**
     * Return the container configuration.
     *
     * @return container configuration
     * @exception ConfigurationException if the configuration cannot be obtained
     */
    private Configuration getConfigurationObject()
        throws ConfigurationException
    {
        // Both helpers are called afresh on every write, together with the "ejb-service" name
        // given to ConfigurationSupport.
        return ConfigurationRepositoryManager.getServiceConfiguration();
    }
    
    private ConfigurationManager getConfigurationManager()
    {
        return ConfigurationRepositoryManager.getConfigurationManager();
    }    

}
