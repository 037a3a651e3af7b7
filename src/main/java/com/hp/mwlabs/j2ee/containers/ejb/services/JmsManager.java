package com.hp.mwlabs.j2ee.containers.ejb.services;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.transaction.xa.XAResource;

/**
 *
 * This interface defines the necessary operations by which
 * the Ejb Container might execute JMS actions to satisfy an Ejb's needs.
 * These operations are translated into Application Server JMS implementation
 * specific instructions by the delegated implementation.
 *
 */
public interface JmsManager
{


/**
 * By name get a "Prepared for Container" usage pre-configured TopicConnection.
 * The implementation must do all of the work to setup your connection with the
 * proper transaction communication abstraction to the Container. The container
 * will provide a name as defined by the mapping of the specific resource to 
 * the Ejb's ref.resource in the Ejb DD.
 *
 */
TopicConnectionFactory 
  getTopicConnectionFactory(String factoryName)
  throws JMSException
;


/**
 * By name get a "Prepared for Container" usage pre-configured QueueConnection.
 * The implementation must do all of the work to setup your connection with the
 * proper transaction communication abstraction to the Container. The container
 * will provide a name as defined by the mapping of the specific resource to 
 * the Ejb's ref.resource in the Ejb DD.
 *
 */
QueueConnectionFactory 
  getQueueConnectionFactory(String factoryName)
  throws JMSException
;


/**
 * Because the underlying implementation may be providing a number of decorations
 * for transaction environments, we must return a TopicConnection which performs
 * some behavior prior to and advantageous to the container provided to the ejb.
 *
 */
TopicConnection 
  createTopicConnection(TopicConnectionFactory factory)
throws JMSException
;

/**
 * Because the underlying implementation may be providing a number of decorations
 * for transaction environments, we must return a TopicConnection which performs
 * some behavior prior to and advantageous to the container provided to the ejb.
 *
 * @param userName The user or role which represents the passed password
 */
TopicConnection 
  createTopicConnection(TopicConnectionFactory factory, 
                        String userName, 
                        String password)
   throws JMSException
;


/**
 * Because the underlying implementation may be providing a number of decorations
 * for transaction environments, we must return a QueueConnection which performs
 * some behavior prior to and advantageous to the container provided to the ejb.
 *
 */
QueueConnection 
  createQueueConnection(QueueConnectionFactory factory)
   throws JMSException;


/**
 * Because the underlying implementation may be providing a number of decorations
 * for transaction environments, we must return a QueueConnection which performs
 * some behavior prior to and advantageous to the container provided to the ejb.
 *
 * @param userName The user or role which represents the passed password
 */
QueueConnection 
  createQueueConnection(QueueConnectionFactory factory, 
                        String userName, 
                        String password)
   throws JMSException;


/**
 * Look up or create the provider's representation of the passed JMS
 * <code>topicReference</code>. This may entail creating a proxy for 
 * transaction purposes.
 *
 * @param topicReference
 */
public Topic
  getTopic(String topicReference)
  throws JMSException;




/**
 * Look up or create the provider's representation of the passed JMS
 * <code>queueReference</code>. This may entail creating a proxy for 
 * transaction purposes.
 *
 * @param queueReference
 */
Queue
  getQueue(String queueReference)
  throws JMSException;




/**
 * Note! This does more than what the 
 * <code>Connection.close()</code> API does. It
 * will perform it's own specialized steps to "close"
 * a connection. Calling the <code>close()</code> on the
 * connection itself is <b>prohibited</b> as it would lose the future 
 * impact that these managed connections will provide to the client.
 *
 * @param conn
 */
public void
  destroyConnection(Connection conn);
  
  
  
  /**
   * Return an unmanaged JMS Session that was returned from a connection that 
   * implements our transactional support. This is necessary due to the fact that
   * the actual JMS implementation is free to extend the JMS spec and we must be
   * able to acquire the true JMS implementation.
   *
   * @param  session
   * @return the actual non-spec internal JMS Session.
   */
  public
  Session
    getActualJmsSession(Session session)
  throws JMSException;




/**
 * Return an unmanaged XAResource from an unmanaged Session. This is
 * particularly helpful when the app server provides a subclass of one
 * of the entity port types. 
 *
 */
public XAResource
     getXaResourceFromSession(Session session);




/**
 * Assuming a transactional environment, casts the above provider's XAConnection into either a
 * TopicConnection or QueueConnection in to pass to the proxy API activation
 * chain.
 * 
 */
public Object
     getConnectionForProxy(Connection connection);


} // EOF interface JmsManager
