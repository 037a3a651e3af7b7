/*
 * Adapts a pooled pair of vendor connections, a standard topic connection and an optional XA topic
 * connection, to the topic-specific parts of JMSServiceConnection. Connection consumers and plain
 * vendor sessions always come from the standard connection. When the configuration uses XA, the XA
 * connection supplies the session that backs each session wrapper. JMSServiceTopicConnectionProxy
 * calls createTopicSession with itself as the owning proxy. The XA connection is closed separately
 * through closeXaConnection.
 */
package com.hp.mwlabs.as.services.jms;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.as.services.jms.config.JMSConnectionConfig;
import com.hp.mwlabs.common.util.objectpool.ObjectPool;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.XAConnection;
import javax.jms.XATopicConnection;
import javax.jms.XATopicSession;

/**
 * Implements wrapper object for connection object.
 *
 */
public class JMSServiceTopicConnection  extends JMSServiceConnection
{
    /* XA Topic Connection object wrapped by this connetion */
    XATopicConnection m_xaTopicConn = null;

	// Class for getting resource messages 
    private final static String CLASS = JMSServiceTopicConnection.class.getName();

    // logger
    private Logger m_logger = LogChannelFactory.getChannel("jmsLogChannel").getLogger();

	/**
	 * Constructor.
	 * @param sConn actual jms connection
	 * @param xConn actual jms xa connection
	 */
	public JMSServiceTopicConnection(Connection sConn, XAConnection xConn, JMSConnectionConfig config, ObjectPool pool, PoolKey poolKey)
	{
	    super(sConn, config, pool, poolKey);
	    // In a non-XA configuration the factory passes null here, which the cast accepts;
	    // closeXaConnection then skips the close.
	    m_xaTopicConn = (XATopicConnection)xConn;
	}
	
    /* 
     * @see javax.jms.TopicConnection#createConnectionConsumer(javax.jms.Topic, java.lang.String, javax.jms.ServerSessionPool, int)
     */
    public ConnectionConsumer createConnectionConsumer(Topic topic, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException
    {
        // Consumers bypass the session wrappers entirely, so their messages are not enlisted by
        // enlistWithTM.
        return ((TopicConnection)m_standardConn).createConnectionConsumer(topic, messageSelector, sessionPool, maxMessages);
    }

    /* 
     * @see javax.jms.TopicConnection#createDurableConnectionConsumer(javax.jms.Topic, java.lang.String, java.lang.String, javax.jms.ServerSessionPool, int)
     */
    public ConnectionConsumer createDurableConnectionConsumer(Topic topic, String subscriptionName, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException
    {
        return ((TopicConnection)m_standardConn).createDurableConnectionConsumer(topic, subscriptionName, messageSelector, sessionPool, maxMessages);
    }

    /* 
     * @see javax.jms.TopicConnection#createTopicSession(boolean, int)
     */
    public TopicSession createTopicSession(boolean transacted, int acknowledgeMode, JMSServiceConnectionProxy proxy) throws JMSException
    {
        // The cast relies on the inherited createSession producing a TopicSession for this topic
        // connection.
        return (TopicSession)createSession(transacted, acknowledgeMode, proxy);
    }

    /*
     * @see JMSServiceConnection#getSession(boolean, int, JMSServiceConnectionProxy)
     */
    protected Session getSession(boolean transacted, int acknowledgeMode, JMSServiceConnectionProxy proxy) throws JMSException
    {
    	JMSServiceTopicSession serviceSession = null;
    	
        // Check if xa or non-xa and create session accordingly
        if(!m_config.isUsingXA())
        {
			// This wrapper starts with no vendor session; JMSServiceSession.getVendorSession
			// creates one on first use through createVendorSession below.
			serviceSession = new JMSServiceTopicSession(acknowledgeMode, transacted, proxy);
        }
        else
        {
			// A fresh XA topic session is opened on the shared XA connection for every wrapper
			// created.
			XATopicSession session = m_xaTopicConn.createXATopicSession();
			serviceSession = new JMSServiceTopicSession(session, acknowledgeMode, transacted, proxy);
        }
        
        return serviceSession;
    }
    
    /*
     * @see com.hp.mwlabs.as.services.jms.JMSServiceConnection#createVendorSession(boolean,int)
     */
    protected Session createVendorSession(boolean transacted, int acknowledgeMode) throws JMSException
    {
        // Called lazily by JMSServiceSession.getVendorSession, which passes the wrapper's
        // transacted flag and acknowledge mode unchanged and stores the result in the session map.
        return ((TopicConnection)m_standardConn).createTopicSession(transacted, acknowledgeMode);
    }

	/*
	 * Closes xa resource object;
	 */
    protected void closeXaConnection() throws JMSException
    {
		// Closes xa resource object
	    m_logger.debug("closingXaConnection");
		if(m_xaTopicConn != null)
		{
			// Locking on the XA connection object serializes this close with any other code that
			// synchronizes on the same object.
			synchronized(m_xaTopicConn)
			{
				((Connection)m_xaTopicConn).close();
			}
		}
    }

}
