package com.hp.mw.csf;

/**
 * Keeps a service's configuration.
 */
public interface ConfigurationManager {
  /**
   * Replaces the stored configuration of the service with this one.
   */
  void updateConfiguration(Configuration configuration) throws ConfigurationException;
}
