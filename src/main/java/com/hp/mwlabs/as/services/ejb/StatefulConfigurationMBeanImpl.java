package com.hp.mwlabs.as.services.ejb;

import com.hp.mw.csf.Configuration;
import com.hp.mw.csf.ConfigurationException;
import com.hp.mw.csf.ConfigurationManager;
import com.hp.mwlabs.common.util.SchemaTypeUtil;
import com.hp.mwlabs.csf.ConfigurationSupport;

/**
 * MBean for managing stateful session beans wide configuration information.
 *
 */
public class StatefulConfigurationMBeanImpl
{
    /**
     * Attribute names in the configuration document. PASSIVATION resolves to
     * "/stateful-session-passivation".
     */
    private final String ENABLED = "enabled";
    private final String THRESHOLD = "threshold";
    private final String TIMEOUT = "timeout";
    private final String SESSION = "/session";
    private final String PASSIVATION = "/" + "stateful-session-passivation";    
     
    /**
     * Base XPath. The setters append PASSIVATION or SESSION; for example, the timeout is written
     * under ".../stateful-session-default/session".
     */
    private final String XPATH_DEFAULT = "/ejb-service/container-runtime/server-components/stateful-session/stateful-session-default";
    
    /**
     * Return true if stateful session beans are allowed to passivate.
     *
     * @return passivation enabled
     */
    public boolean getPassivationEnabled()
    {
        // Reads the in-memory stateful default, not the persisted document.
        return ( ConfigurationRepositoryManager.getEjbConfigurationRepository().getStatefulSessionDefault() ).
            getBooleanProperty("passivationEnabled");
    }
    
    /**
     * Set whether the stateful session beans are allowed to passivate.
     *    
     * @param enabled whether passivation is enabled
     * @exception ConfigurationException if underlying config fails
     */
    public void setPassivationEnabled( boolean enabled ) 
        throws ConfigurationException
    {
        ( ConfigurationRepositoryManager.getEjbConfigurationRepository().getStatefulSessionDefault() ).
            setProperty("passivationEnabled", enabled );
        // write the change
        ConfigurationSupport cs = new ConfigurationSupport(
            getConfigurationManager(),
            getConfigurationObject(), 
            "ejb-service" );
        
        // The boolean is written as "true" or "false" to the "enabled" attribute of the
        // passivation element.
        cs.setAttribute( XPATH_DEFAULT + PASSIVATION,
                         ENABLED, 
                         new Boolean(enabled).toString() );
    }    

    /**
     * Return the maximum number of stateful session beans kept in memory
     * before the passivation process begins.
     *
     * @return passivation threshold
     */
    public int getPassivationThreshold()
    {
        return ( ConfigurationRepositoryManager.getEjbConfigurationRepository().getStatefulSessionDefault() ).
            getIntProperty("passivationThreshold");
    }

    /**
     * Set the maximum number of stateful session beans kept in memory
     * before the passivation process begins. 
     *
     * @param threshold passivation threshold
     * @exception ConfigurationException if underlying containter config fails
     */
    public void setPassivationThreshold( int threshold )    
        throws ConfigurationException
    {
        // Zero is accepted and only negatives are rejected. The exception is thrown before either
        // store is touched.
        if ( threshold >= 0 ) {
            ( ConfigurationRepositoryManager.getEjbConfigurationRepository().getStatefulSessionDefault()).
                setProperty("passivationThreshold", threshold);
            // write the change
            ConfigurationSupport cs = new ConfigurationSupport(
                getConfigurationManager(),
                getConfigurationObject(), 
                "ejb-service" );
            // Written as the "threshold" attribute of the passivation element. In memory the key
            // is "passivationThreshold".
            cs.setAttribute( XPATH_DEFAULT + PASSIVATION,
                             THRESHOLD, 
                             threshold );
        } else {
            throw new IllegalArgumentException("Passivation threshold must be greater than 0");
        }
    }

    /**
     * Return the amount of time in milliseconds that stateful session beans 
     * sit in memory before being passivated.
     *
     * @return session timeout
     */
    public long getSessionTimeout()
    {
        // Milliseconds, converted from the schema duration by setSessionTimeout.
        return ( ConfigurationRepositoryManager.getEjbConfigurationRepository().getStatefulSessionDefault() ).
            getLongProperty("sessionTimeout");
    }

    /**
     * Set the amount of time in milliseconds that stateful session beans sit
     * in memory before being passivated.  This operation assumes the timeout
     * is specified in xml schema duration format.
     *
     * @param schemaDuration session timeout in schema duration
     * @exception ConfigurationException if underlying container config fails
     */
    public void setSessionTimeout( String schemaDuration )
        throws ConfigurationException
    {
        ( ConfigurationRepositoryManager.getEjbConfigurationRepository().getStatefulSessionDefault()).
            setProperty("sessionTimeout",
                        SchemaTypeUtil.durationToMillis(schemaDuration));
        // Memory holds the millisecond count, the document the duration as given, which is the
        // form its reader parses.
        ConfigurationSupport cs = new ConfigurationSupport(
            getConfigurationManager(),
            getConfigurationObject(), 
            "ejb-service" );
        cs.setAttribute( XPATH_DEFAULT + SESSION,
                         TIMEOUT, 
                         schemaDuration );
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
