package com.hp.mwlabs.as.services.jms;

import com.hp.mw.as.services.jms.JmsPing;
import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.as.services.jms.config.JMSConnectionConfig;
import com.hp.mwlabs.common.util.objectpool.ObjectPool;

import java.util.HashMap;

import javax.jms.Connection;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;

/**
 * 
 * Implementation of a thread to monitor JMSConnections
 *
 */
public class DeadJmsConnectionMonitor extends Thread
{
  /**
   * The constructor replaces this with the configured delay, so this value never drives the loop.
   */
  private long m_pingDelay = 1000 * 60 * 5; //default to 5 minutes.
  private HashMap m_pingImpl = new HashMap();

  private JMSConnectionPool m_connectionPool = null;

  private volatile boolean m_run = true;

  private static Logger m_logger = LogChannelFactory.getChannel("jmsLogChannel").getLogger();
  private static final String CLASS = DeadJmsConnectionMonitor.class.getName();

  public DeadJmsConnectionMonitor(JMSConnectionPool connectionPool)
  {
    m_connectionPool = connectionPool;
    // The delay is read once here. start() reads it again only to decide whether to start.
    setConfigurationValues();

    // Since this thread performs JMS operations, it can hang; make it a daemon.
    try {
        // setDaemon must come before start(). A daemon thread does not keep the JVM alive if a
        // ping hangs.
        setDaemon(true);
    } catch (Exception e) { m_logger.warn("deadMonitorNotDaemon"); }
  }


  /**
   * The first ping comes one full delay after start. An interrupt only cuts the sleep short, so
   * the pings run early.
   */
  public void run()
  {
    // Periodically ping every pooled connection until stopped.

    while(m_run)
    {
      // Wait a predetermined amount of time.
      try
      {
        Thread.sleep(m_pingDelay);
      }
      catch(InterruptedException ex)
      {
        m_logger.warn("sleepInterrupted");
      }

      // The pool must also be an ObjectPool, or the cast throws and ends this thread.
      Object[] conns = ((ObjectPool) m_connectionPool).getObjects();

      if (conns == null || conns.length < 1)
      {
          continue;
      }

      for (int pos=0; pos < conns.length; pos++)
      {
        JMSServiceConnection conn = (JMSServiceConnection) conns[pos];
        String connId = conn.getId();

        JmsPing pingImpl = getPingImpl(connId);
        if (pingImpl != null)
        {
          // some people may choose NOT to plug in a ping class of choice,
          // it doesn't cause an error, just doesn't ping anything
          if ((pingImpl.ping(getConnectionProxy(conn))) == false)
          {
            ExceptionListener listener = null;
            try
            {
              m_logger.info("callingOnException", connId);
              listener = conn.getExceptionListener();
              listener.onException(new JMSException(ResourceManager.getString(DeadJmsConnectionMonitor.class.getName(),"unableToPing")));
            }
            catch(JMSException le)
            {
              m_logger.warn("unableToGetListener", connId);
            }
          }
        }
      }
    }
  }

  public void start()
  {
      long delay = JMSConfigurationRepositoryManager.getConnectionMonitorPingDelay();
      // A zero delay disables monitoring, and the thread is then never started.
      if (delay != 0L)
      {
          m_logger.info("startingMonitor", String.valueOf(delay));
          m_run = true;
          super.start();
      }
      else
      {
          m_logger.info("notStartingMonitor");
      }
  }

  public void stopRunning()
  {
    // Takes effect only after the current sleep ends, because the thread is not interrupted.
    m_run = false;
  }

  public boolean isRunning()
  {
      return m_run;
  }


  /**
   * Anything that is not a topic connection is treated as a queue connection, so other types fail
   * the cast.
   */
  private Connection getConnectionProxy(JMSServiceConnection conn)
  {
    // we want to present an interface with reduced functionality to anyone
    // who wants to ping a JMSServiceConnection
    if (conn instanceof JMSServiceTopicConnection)
    {
      return new JMSServiceTopicConnectionProxy((JMSServiceTopicConnection) conn);
    }
    else
    {
      return new JMSServiceQueueConnectionProxy((JMSServiceQueueConnection) conn);
    }
  }

  /**
   * This method sets up the implementation to ping JMSConnections.
   */
  private JmsPing getPingImpl(String connectionId)
  {
    JmsPing pingImpl = null;

    pingImpl = (JmsPing) m_pingImpl.get(connectionId);
    if (pingImpl == null)
    {
        JMSConnectionConfig config = JMSConfigurationRepositoryManager.getConnectionConfig(connectionId);
        String ping = config.getPingClass();
        if (ping != null && !ping.equalsIgnoreCase("NONE"))
        {
            try
            {
                pingImpl = (JmsPing) Class.forName(ping).newInstance();
                pingImpl.init(config);
                m_pingImpl.put(connectionId, pingImpl);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                m_logger.warn("unableToLoadPingClass", ping);
            }
        }
    }
    return pingImpl;
  }

  private void setConfigurationValues()
  {
      m_pingDelay = JMSConfigurationRepositoryManager.getConnectionMonitorPingDelay();
  }
}//end of class
