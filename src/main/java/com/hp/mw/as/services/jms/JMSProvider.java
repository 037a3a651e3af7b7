package com.hp.mw.as.services.jms;

import com.hp.mwlabs.as.services.jms.ProviderCreationException;
import com.hp.mwlabs.as.services.jms.config.JMSConnectionConfig;
import com.hp.mwlabs.as.services.jms.config.JMSProviderConfig;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.jms.Topic;
import javax.jms.TopicConnectionFactory;
import javax.jms.XAQueueConnectionFactory;
import javax.jms.XATopicConnectionFactory;

/**
 * interface allowing for different JMS providers to be used via factory methods
 * for connections to the JMS server
 */
public interface JMSProvider {

  /**
   * get a topic connection factory. Used in validation of configuration and
   * obtaining connections to destinations
   */
  TopicConnectionFactory getTopicConnectionFactory(
      JMSConnectionConfig config) throws JMSException;

  /**
   * get a queue connection factory. Used for configuration validation and for
   * obtaining connections to destinations
   */
  QueueConnectionFactory getQueueConnectionFactory(
      JMSConnectionConfig config) throws JMSException;

  /**
   * get an xa queue connection factory. Used for configuration validation and
   * for obtaining connections to destinations
   */
  XAQueueConnectionFactory getXAQueueConnectionFactory(
      JMSConnectionConfig config) throws JMSException;

  /**
   * get an xa topic connection factory. Used for configuration validation
   * and for obtaining connections to destinations
   */
  XATopicConnectionFactory getXATopicConnectionFactory(
      JMSConnectionConfig config) throws JMSException;

  /**
   * get the topic with the given logical name
   */
  Topic getTopic(String logicalName) throws JMSException;

  /**
   * get the queue with the given logical name
   */
  Queue getQueue(String logicalName) throws JMSException;

  /**
   * does this provider provide facilities to perform distributed XA transactions?
   *
   * @return boolean true if the provider supports XA transactions
   */
  boolean isXACapable();

  /**
   * get the vendor Id for this provider implementation
   */
  String getVendorId();

  /**
   * initialize the Jms provider for inbound messaging
   */
  void init(JMSProviderConfig config)
      throws ProviderCreationException;
}
