package com.hp.mwlabs.as.services.jms.config;

/**
 * Common part of the configuration stored under a JNDI name: a destination or a connection
 * factory, and the id of the provider it belongs to. The type is one of the
 * <code>JMSConfigurationRepositoryManager</code> constants TOPIC (1), QUEUE (2),
 * TOPIC_FACTORY (3) and QUEUE_FACTORY (4).
 */
public abstract class JMSLookupConfig {

  private String m_lookup     = null;
  private String m_providerId = null;
  private int    m_type       = 0;

  protected JMSLookupConfig(String lookup, String providerId, int type) {
    m_lookup     = lookup;
    m_providerId = providerId;
    m_type       = type;
  }

  public int getType() {
    return m_type;
  }

  public String getProviderId() {
    return m_providerId;
  }

} // JMSLookupConfig
