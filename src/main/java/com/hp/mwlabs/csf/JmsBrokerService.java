/*
 * Wraps an ActiveMQ BrokerService in the kernel's service lifecycle. initializeService builds and
 * configures the broker from the name attribute of the configuration's root element, startService
 * and stopService block until the broker has started or stopped, and destroyService drops it. The
 * calls must come in that order, because each later step uses the broker that the earlier one
 * created.
 */
package com.hp.mwlabs.csf;

import com.hp.mw.csf.Animatable;
import com.hp.mw.csf.Service;
import com.hp.mw.csf.ServiceContext;
import com.hp.mw.csf.ServiceException;

import org.apache.activemq.broker.BrokerService;
import org.w3c.dom.Element;

/**
 * Runs the JMS server, an embedded ActiveMQ broker that clients reach as
 * <code>vm://&lt;name&gt;?create=false</code>, configured as <code>&lt;jms-broker name=""/&gt;</code>.
 * It keeps no messages across restarts.
 */
public class JmsBrokerService implements Service, Animatable {
  private static final String CLASS = JmsBrokerService.class.getName();

  private ServiceContext m_context;
  private BrokerService m_broker;

  public void setServiceContext(ServiceContext context) {
    m_context = context;
  }

  public void initializeService() throws ServiceException {
    // The clone's root element is the jms-broker element, and its name attribute becomes the
    // broker name that clients put in the vm URL.
    Element config = m_context.cloneConfiguration().getDocument().getDocumentElement();
    m_broker = new BrokerService();
    m_broker.setBrokerName(config.getAttribute("name"));
    // With persistence and JMX both off, the broker registers no management beans of its own.
    m_broker.setPersistent(false);
    m_broker.setUseJmx(false);
  }

  public void startService() throws ServiceException {
    try {
      m_broker.start();
      m_broker.waitUntilStarted();
    } catch (Exception e) {
      throw new ServiceException(CLASS, "brokerStartFailed", e);
    }
  }

  public void stopService() throws ServiceException {
    try {
      m_broker.stop();
      m_broker.waitUntilStopped();
    } catch (Exception e) {
      throw new ServiceException(CLASS, "brokerStopFailed", e);
    }
  }

  public void destroyService() {
    m_broker = null;
  }
}
