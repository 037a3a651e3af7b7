package com.hp.mwlabs.as.services.jms.providers.generic;

import com.hp.mw.as.services.jms.JMSProvider;
import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.as.services.jms.JMSConfigurationRepositoryManager;
import com.hp.mwlabs.as.services.jms.ProviderCreationException;
import com.hp.mwlabs.as.services.jms.config.JMSConnectionConfig;
import com.hp.mwlabs.as.services.jms.config.JMSProviderConfig;

import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.jms.Topic;
import javax.jms.TopicConnectionFactory;
import javax.jms.XAQueueConnectionFactory;
import javax.jms.XATopicConnectionFactory;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Vendor-neutral provider that reaches the JMS server's administered objects through JNDI. The
 * initial context is built once, in <code>init</code>, with <code>provider-context</code> as the
 * initial context factory and <code>provider-url</code> as the provider URL. Connection factories
 * are looked up under <code>qcf-jndi-name</code> and <code>tcf-jndi-name</code> on every request;
 * the XA variants look up the same names and need them to name XA factories. Destinations are
 * looked up under their configured <code>destination</code> name. The vendor's JNDI
 * implementation must be on the class path of the service.
 */
public class GenericProvider implements JMSProvider {

  private static final String CLASS = GenericProvider.class.getName();
  private static Logger m_logger = LogChannelFactory.getChannel("jmsLogChannel").getLogger();

  private JMSProviderConfig m_config  = null;
  private Context           m_context = null;

  public GenericProvider() {
  }

  /**
   * Builds the initial context. An empty provider-context leaves the initial context factory to
   * the JNDI defaults (system properties, jndi.properties).
   */
  public void init(JMSProviderConfig config) throws ProviderCreationException {
    if (config == null) {
      throw new ProviderCreationException(ResourceManager.getString(CLASS, "noProviderConfig"));
    }
    m_config = config;

    Hashtable env = new Hashtable();
    if (!isEmpty(config.getProviderContext())) {
      env.put(Context.INITIAL_CONTEXT_FACTORY, config.getProviderContext());
    }
    if (!isEmpty(config.getProviderUrl())) {
      env.put(Context.PROVIDER_URL, config.getProviderUrl());
    }

    try {
      m_context = new InitialContext(env);
    } catch (NamingException ne) {
      throw new ProviderCreationException(
          ResourceManager.formatString(CLASS, "cantCreateContext", config.getId(), ne.toString()));
    }
    m_logger.info("providerInitialized", config.getId(), config.getProviderUrl());
  }

  public QueueConnectionFactory getQueueConnectionFactory(JMSConnectionConfig config)
      throws JMSException {
    return (QueueConnectionFactory) lookup(m_config.getQcfLookup(), QueueConnectionFactory.class);
  }

  public TopicConnectionFactory getTopicConnectionFactory(JMSConnectionConfig config)
      throws JMSException {
    return (TopicConnectionFactory) lookup(m_config.getTcfLookup(), TopicConnectionFactory.class);
  }

  public XAQueueConnectionFactory getXAQueueConnectionFactory(JMSConnectionConfig config)
      throws JMSException {
    return (XAQueueConnectionFactory) lookup(m_config.getQcfLookup(), XAQueueConnectionFactory.class);
  }

  public XATopicConnectionFactory getXATopicConnectionFactory(JMSConnectionConfig config)
      throws JMSException {
    return (XATopicConnectionFactory) lookup(m_config.getTcfLookup(), XATopicConnectionFactory.class);
  }

  public Queue getQueue(String logicalName) throws JMSException {
    return (Queue) lookup(logicalName, Queue.class);
  }

  public Topic getTopic(String logicalName) throws JMSException {
    return (Topic) lookup(logicalName, Topic.class);
  }

  /**
   * Whether XA works depends on the configured factories; this provider offers the XA methods.
   */
  public boolean isXACapable() {
    return true;
  }

  public String getVendorId() {
    return JMSConfigurationRepositoryManager.GENERIC_TYPE;
  }

  /**
   * Looks the name up in the provider's context and checks the object's type. A missing name, a
   * failed lookup or an object of another type gives a JMSException; a failed lookup is linked.
   */
  private Object lookup(String name, Class type) throws JMSException {
    if (m_context == null) {
      throw new JMSException(ResourceManager.getString(CLASS, "notInitialized"));
    }
    if (isEmpty(name)) {
      throw new JMSException(ResourceManager.formatString(CLASS, "noJndiName", type.getName(), m_config.getId()));
    }

    Object obj = null;
    try {
      // InitialContext is not guaranteed to be thread safe.
      synchronized (m_context) {
        obj = m_context.lookup(name);
      }
    } catch (NamingException ne) {
      JMSException jmse = new JMSException(ResourceManager.formatString(CLASS, "lookupFailed", name, ne.toString()));
      jmse.setLinkedException(ne);
      throw jmse;
    }

    if (!type.isInstance(obj)) {
      throw new JMSException(ResourceManager.formatString(CLASS, "wrongType", name, type.getName()));
    }
    return obj;
  }

  private static boolean isEmpty(String value) {
    return value == null || value.trim().length() == 0;
  }

} // GenericProvider
