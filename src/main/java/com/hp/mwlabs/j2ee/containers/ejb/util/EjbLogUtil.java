package com.hp.mwlabs.j2ee.containers.ejb.util;

import com.hp.mw.common.util.logging.LogChannel;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;

/**
 * <code>EjbLogUtil</code> provides a set of general logging utility methods.
 * It provides a central location for setting the string name of the log
 * channel.
 */
public class EjbLogUtil {
  public static final String EJB_CONTAINER_CHANNEL_NAME = "ejbContainer";
  public static final String EJB_SECURITY_CHANNEL_NAME = "ejbContainer.security";

  public static final String ACCESS_DENIED = "AccessDenied";

  /**
   * The logger is looked up once, when the class loads, so every caller shares the logger of the
   * channel named by EJB_CONTAINER_CHANNEL_NAME.
   */
  private static Logger m_logger = LogChannelFactory.getChannel(EJB_CONTAINER_CHANNEL_NAME).getLogger();

  /**
   * getEjbLogger
   *
   * @return Logger
   */
  public static Logger getEjbLogger(){
    return m_logger;
  }

  /**
   * getEjbLogChannel
   *
   * @return LogChannel
   */
  public static LogChannel getEjbLogChannel() {
    // Returns the channel behind that shared logger.
    return m_logger.getChannel();
  }

}
