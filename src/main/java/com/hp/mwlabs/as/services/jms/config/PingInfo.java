package com.hp.mwlabs.as.services.jms.config;

import com.hp.mwlabs.as.services.jms.JMSConfigurationRepositoryManager;

/**
 * Ping settings of a connection while its configuration is read. It starts with the generic
 * ping class, which works with any provider, and with ping enabled.
 */
public class PingInfo {

  private String  m_className = JMSConfigurationRepositoryManager.GENERIC_PING;
  private boolean m_enabled   = true;

  public PingInfo() {
  }

  public String getClassName() {
    return m_className;
  }

  public void setClassName(String className) {
    m_className = className;
  }

  public boolean isEnabled() {
    return m_enabled;
  }

  public void setEnabled(boolean enabled) {
    m_enabled = enabled;
  }

} // PingInfo
