package com.hp.mwlabs.as.services.jms.config;

/**
 * Configuration of one <code>jms-provider</code> element, keyed by its id. It names the
 * <code>JMSProvider</code> class to load and carries the values that class needs to reach the JMS
 * server: the JNDI initial context factory (<code>provider-context</code>), the provider URL and
 * the JNDI names of the topic and queue connection factories.
 */
public class JMSProviderConfig {

  private String m_id              = null;
  private String m_providerClass   = null;
  private String m_providerContext = null;
  private String m_providerUrl     = null;
  private String m_tcfLookup       = null;
  private String m_qcfLookup       = null;

  /**
   * Attributes absent from the element arrive as "", the provider URL as its default.
   */
  public JMSProviderConfig(String id,
                           String providerClass,
                           String providerContext,
                           String providerUrl,
                           String tcfLookup,
                           String qcfLookup) {
    m_id              = id;
    m_providerClass   = providerClass;
    m_providerContext = providerContext;
    m_providerUrl     = providerUrl;
    m_tcfLookup       = tcfLookup;
    m_qcfLookup       = qcfLookup;
  }

  public String getId() {
    return m_id;
  }

  /**
   * Fully qualified name of the <code>JMSProvider</code> implementation.
   */
  public String getProviderClass() {
    return m_providerClass;
  }

  /**
   * Value of <code>provider-context</code>, the JNDI initial context factory class.
   */
  public String getProviderContext() {
    return m_providerContext;
  }

  /**
   * Value of <code>provider-url</code>.
   */
  public String getProviderUrl() {
    return m_providerUrl;
  }

  /**
   * Value of <code>tcf-jndi-name</code>, the JNDI name of the topic connection factory.
   */
  public String getTcfLookup() {
    return m_tcfLookup;
  }

  /**
   * Value of <code>qcf-jndi-name</code>, the JNDI name of the queue connection factory.
   */
  public String getQcfLookup() {
    return m_qcfLookup;
  }

} // JMSProviderConfig
