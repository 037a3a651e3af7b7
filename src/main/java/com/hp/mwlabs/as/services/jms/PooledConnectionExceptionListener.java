/*
 * Exception listener for one service connection: when the JMS provider reports a connection
 * problem, it logs a warning, marks the connection invalid and then destroys it.
 */
package com.hp.mwlabs.as.services.jms;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;

public class PooledConnectionExceptionListener implements ExceptionListener {
  private JMSServiceConnection m_conn = null;
  private Logger m_logger = LogChannelFactory.getChannel("jmsLogChannel").getLogger();

  public PooledConnectionExceptionListener(JMSServiceConnection conn) {
    m_conn = conn;
  }

  public void onException(JMSException exception) {
    m_logger.warn("onException", exception.toString());
    m_conn.setValid(false);
    m_conn.destroyConnection();
  }
}
