package com.hp.mw.csf;

/**
 * A service's configuration cannot be read or written.
 */
public class ConfigurationException extends ServiceException {
  public ConfigurationException(String className, String key, Throwable cause) {
    super(className, key, cause);
  }
}
