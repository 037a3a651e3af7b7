package com.hp.mwlabs.as.services.jms.config;

/**
 * Configuration of a <code>topic</code> or <code>queue</code> element: the JNDI name the
 * application looks up and the provider's name for the destination.
 */
public class JMSDestinationLookupConfig extends JMSLookupConfig {

  private String m_destination = null;

  public JMSDestinationLookupConfig(String lookup, String providerId, int type, String destination) {
    super(lookup, providerId, type);
    m_destination = destination;
  }

  /**
   * The value of the <code>destination</code> attribute, handed to the provider's
   * <code>getQueue</code> or <code>getTopic</code>.
   */
  public String getDestination() {
    return m_destination;
  }

} // JMSDestinationLookupConfig
