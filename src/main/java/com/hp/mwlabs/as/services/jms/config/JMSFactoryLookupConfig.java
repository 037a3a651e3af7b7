package com.hp.mwlabs.as.services.jms.config;

/**
 * Configuration of a <code>topic-connection-factory</code> or <code>queue-connection-factory</code>
 * element: the JNDI name the application looks up and the connection it draws on.
 */
public class JMSFactoryLookupConfig extends JMSLookupConfig {

  private String m_connectionId = null;

  public JMSFactoryLookupConfig(String lookup, String providerId, String connectionId, int type) {
    super(lookup, providerId, type);
    m_connectionId = connectionId;
  }

  /**
   * The id of the <code>connection</code> element the factory sits under.
   */
  public String getConnectionId() {
    return m_connectionId;
  }

} // JMSFactoryLookupConfig
