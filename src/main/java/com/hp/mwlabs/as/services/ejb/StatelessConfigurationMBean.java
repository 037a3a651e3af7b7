package com.hp.mwlabs.as.services.ejb;

/**
 * MBean interface for interacting with the global EJB container
 * configuration.
 *
 */
public interface StatelessConfigurationMBean extends PooledConfigurationMBean
{
}

// StatelessConfigurationMBean
