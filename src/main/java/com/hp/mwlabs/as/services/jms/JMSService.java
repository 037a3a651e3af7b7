package com.hp.mwlabs.as.services.jms;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.jms.Topic;
import javax.jms.TopicConnectionFactory;

/**
 * The JMSService is responsible for providing <code>Topic</code> and 
 * <code>Queue</code> objects as well as <code>TopicConnectionFactory</code> and 
 * <code>QueueConnectionFactory</code> objects based on logic names configured 
 * in the service's configuration file.
 */
public interface JMSService
{

  /**
   * This log channel is used for any messages logged from the JMS Service.
   */
  public static final String JMS_LOG_CHANNEL = "jmsLogChannel";

  /**
   * When a lookup is done, clients can specify how authentication is to be 
   * handled.  This constant indicates that authentication is to be handled 
   * using the authentication information configured into the service
   */
  public static final String CONTAINER_AUTH = "Container";
  
  /**
   * When a lookup is done, clients can specify how authentication is to be 
   * handled.  This constant indicates that authentication is to be handled 
   * by the client that does the lookup.
   */
  public static final String APPLICATION_AUTH = "Application";
  
  /**
   * This method returns a <code>TopicConnectionFactory</code> 
   * based on the configured parameters under the logical name specified 
   * by <code>lookupId</code>
   *
   * @param The logical name that should be used for the lookup.  This 
   *        logical name must be configured into the config file for the 
   *        JMS Service
   * @param The authentication type that should be used for the specified 
   *        logical name.
   * @exception JMSException is thrown if no connection configuration
   *            can be found that maps to the specified logical name.
   */
  public TopicConnectionFactory getTopicConnectionFactory(String lookupId, 
      String authType) throws JMSException;



  /**
   * This method returns a <code>QueueConnectionFactory</code> 
   * based on the configured parameters under the logical name specified 
   * by <code>lookupId</code>
   *
   * @param The logical name that should be used for the lookup.  This 
   *        logical name must be configured into the config file for the 
   *        JMS Service
   * @param The authentication type that should be used for the specified 
   *        logical name.
   * @exception JMSException is thrown if no connection configuration
   *            can be found that maps to the specified logical name.
   */
  public QueueConnectionFactory getQueueConnectionFactory(String lookupId, 
      String authType) throws JMSException;


  /**
   * This method returns a <code>Topic</code> 
   * based on the configured parameters under the logical name specified 
   * by <code>lookup</code>
   *
   * @param The logical name that should be used for the lookup.  This 
   *        logical name must be configured into the config file for the 
   *        JMS Service
   * @exception JMSException is thrown if no destination configuration
   *            can be found that maps to the specified logical name.
   */
  public Topic getTopic(String lookup) throws JMSException;


  /**
   * This method returns a <code>Queue</code> 
   * based on the configured parameters under the logical name specified 
   * by <code>lookup</code>
   *
   * @param The logical name that should be used for the lookup.  This 
   *        logical name must be configured into the config file for the 
   *        JMS Service
   * @exception JMSException is thrown if no destination configuration
   *            can be found that maps to the specified logical name.
   */
  public Queue getQueue(String lookup) throws JMSException;
}
