/*
 * Gives callers a TopicConnection view of a shared JMSServiceTopicConnection. Each operation runs
 * the inherited closed-state check and then delegates to that connection. Sessions are created
 * with this proxy as their owner, which ties their later enlistment and close handling to it.
 */
package com.hp.mwlabs.as.services.jms;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

/**
 * Implements TopicConnection
 * 
 */
public class JMSServiceTopicConnectionProxy  extends JMSServiceConnectionProxy implements TopicConnection
{
    
	/**
	 * Class constructor
	 * @param conn underying connection for this proxy connection
	 */
	public JMSServiceTopicConnectionProxy(JMSServiceTopicConnection conn)
	{
	   	m_connection        = conn;
	    // The connection is assigned before registration so the proxy is fully set up when the
	    // connection learns of it.
	    conn.registerProxy(this);
	}
	
    /* 
     * @see javax.jms.TopicConnection#createConnectionConsumer(javax.jms.Topic, java.lang.String, javax.jms.ServerSessionPool, int)
     */
    public ConnectionConsumer createConnectionConsumer(Topic topic, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException
    {
	    // The inherited closed-state check runs before any delegation to the shared connection.
	    checkIfClosed();
        return ((JMSServiceTopicConnection)m_connection).createConnectionConsumer(topic, messageSelector, sessionPool, maxMessages);
    }

    /* 
     * @see javax.jms.TopicConnection#createDurableConnectionConsumer(javax.jms.Topic, java.lang.String, java.lang.String, javax.jms.ServerSessionPool, int)
     */
    public ConnectionConsumer createDurableConnectionConsumer(Topic topic, String subscriptionName, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException
    {
	    checkIfClosed();
        return ((JMSServiceTopicConnection)m_connection).createDurableConnectionConsumer(topic, subscriptionName, messageSelector, sessionPool, maxMessages);
    }

    /* 
     * @see javax.jms.TopicConnection#createTopicSession(boolean, int)
     */
    public TopicSession createTopicSession(boolean transacted, int acknowledgeMode) throws JMSException
    {
        checkIfClosed();
        // Passing this proxy makes it the session's m_proxy, which JMSServiceSession.close uses to
        // call removeSession and enlistWithTM uses to build its TxSynchronization.
        return ((JMSServiceTopicConnection)m_connection).createTopicSession(transacted, acknowledgeMode, this);
    }

}
