package com.hp.mwlabs.as.services.jms.config;

/**
 * Configuration of the <code>connection-pool</code> element, shared by all connections.
 */
public class JMSConnectionPoolConfig {

  private int  m_maxPooled   = -1;
  private long m_idleTimeout = 0L;

  /**
   * maxPooled is -1 for no limit; idleTimeout is in milliseconds.
   */
  public JMSConnectionPoolConfig(int maxPooled, long idleTimeout) {
    m_maxPooled   = maxPooled;
    m_idleTimeout = idleTimeout;
  }

  /**
   * The number of connections the pool keeps, -1 for no limit.
   */
  public int getMaxPooled() {
    return m_maxPooled;
  }

  /**
   * How long, in milliseconds, a pooled connection may stay unused.
   */
  public long getIdleTimeout() {
    return m_idleTimeout;
  }

} // JMSConnectionPoolConfig
