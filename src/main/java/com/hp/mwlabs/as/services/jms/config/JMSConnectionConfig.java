package com.hp.mwlabs.as.services.jms.config;

/**
 * Configuration of one <code>connection</code> element, keyed by its id: credentials, XA use,
 * session limit, pooling, ping class and the provider the connection belongs to.
 */
public class JMSConnectionConfig {

  private String            m_id             = null;
  private String            m_user           = null;
  private String            m_password       = null;
  private boolean           m_useXA          = false;
  private int               m_maxSessions    = -1;
  private boolean           m_pingEnabled    = true;
  private String            m_pingClassName  = null;
  private boolean           m_pooled         = true;
  private JMSProviderConfig m_providerConfig = null;

  /**
   * user and password are "" when not configured. maxSessions is -1 for no limit. providerConfig
   * is null when the connection does not sit under a configured jms-provider.
   */
  public JMSConnectionConfig(String id,
                             String user,
                             String password,
                             boolean useXA,
                             int maxSessions,
                             boolean pingEnabled,
                             String pingClassName,
                             boolean pooled,
                             JMSProviderConfig providerConfig) {
    m_id             = id;
    m_user           = user;
    m_password       = password;
    m_useXA          = useXA;
    m_maxSessions    = maxSessions;
    m_pingEnabled    = pingEnabled;
    m_pingClassName  = pingClassName;
    m_pooled         = pooled;
    m_providerConfig = providerConfig;
  }

  public String getId() {
    return m_id;
  }

  /**
   * The id of the provider this connection belongs to, or null if it has no provider config.
   */
  public String getProviderId() {
    return (m_providerConfig == null) ? null : m_providerConfig.getId();
  }

  public String getUser() {
    return m_user;
  }

  public String getPassword() {
    return m_password;
  }

  public boolean isPooled() {
    return m_pooled;
  }

  public boolean isUsingXA() {
    return m_useXA;
  }

  /**
   * The maximum number of sessions per connection, -1 for no limit.
   */
  public int getMaxSessions() {
    return m_maxSessions;
  }

  /**
   * The JmsPing class used by the dead connection monitor. Null when ping is disabled for this
   * connection, so the monitor does not ping it; "none" also means no ping.
   */
  public String getPingClass() {
    return m_pingEnabled ? m_pingClassName : null;
  }

} // JMSConnectionConfig
