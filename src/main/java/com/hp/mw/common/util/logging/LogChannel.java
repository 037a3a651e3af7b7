package com.hp.mw.common.util.logging;

/**
 * <code>LogChannel</code> is a named channel; its loggers write through java.util.logging under
 * "hp.&lt;channel&gt;".
 */
public class LogChannel {
  private final String m_name;
  private final Logger m_logger;

  LogChannel(String name) {
    m_name = name;
    m_logger = new Logger(this, "hp." + name);
  }

  public String getName() {
    return m_name;
  }

  public Logger getLogger() {
    return m_logger;
  }

  public Logger getLogger(String name) {
    return new Logger(this, "hp." + m_name + "." + name);
  }
}
