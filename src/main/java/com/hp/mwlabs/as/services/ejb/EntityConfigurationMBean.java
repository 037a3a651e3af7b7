/*
 * Adds no members of its own, so it offers exactly what PooledConfigurationMBean declares.
 */
package com.hp.mwlabs.as.services.ejb;

public interface EntityConfigurationMBean extends PooledConfigurationMBean {

}
