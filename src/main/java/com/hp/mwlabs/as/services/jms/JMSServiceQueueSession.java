package com.hp.mwlabs.as.services.jms;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.TemporaryQueue;
import javax.jms.XAQueueSession;
import javax.jms.XASession;

/**
 * Queue form of the session wrapper. Browsers, queues and temporary queues come straight from the
 * current vendor queue session. Senders and receivers are wrapped around this session.
 */
public class JMSServiceQueueSession extends JMSServiceSession implements QueueSession
{   
	/**
	 * QueueSession wrapper for non-XA
	 * @param ackMode jms session acknowledgemet mode
	 * @param transacted whether session is transacted
	 * @param proxy connection proxy that created this session
	 */
    public JMSServiceQueueSession(int ackMode, boolean transacted, JMSServiceConnectionProxy proxy)
    {
        super();
        // Non-XA: the map starts empty and getVendorSession fills it on first use. XAResourceImpl
        // is built over the same map, so it works on the sessions stored there.
        this.m_sessions = new TxToSessionMap(false);
        this.m_xaResource = new XAResourceImpl(m_sessions);
        this.m_usingXA = false;
        m_ackMode = ackMode;
        this.m_transacted = transacted;
        this.m_proxy = proxy;
    }
    
	/**
	 * Sesison wrapper for XA queue session
	 * @param session XA queue session created from underlying connection
	 * @param ackMode jms session acknowledgemet mode
	 * @param transacted whether session is transacted
	 * @param proxy connection proxy that created this session
	 */
    public JMSServiceQueueSession(XAQueueSession session, int ackMode, boolean transacted, JMSServiceConnectionProxy proxy) throws JMSException
    {
        super();
        this.m_sessions = new TxToSessionMap(true);
        // XA: the resource comes from the vendor XA session, so the transaction manager drives the
        // vendor session itself.
        this.m_xaResource = ((XASession)session).getXAResource();
        this.m_xaSession = session;
        this.m_usingXA = true;
        m_ackMode = ackMode;
        this.m_transacted = transacted;
        this.m_proxy = proxy;
        
        /* Put underlying session in map */
        m_sessions.putSession(session.getQueueSession());
    }
    
    
    
    /* 
     * @see javax.jms.QueueSession#createBrowser(javax.jms.Queue, java.lang.String)
     */
    public QueueBrowser createBrowser(Queue queue, String messageSelector) throws JMSException
    {
        return this.getVendorQueueSession().createBrowser(queue, messageSelector);
    }

    /* 
     * @see javax.jms.QueueSession#createBrowser(javax.jms.Queue)
     */
    public QueueBrowser createBrowser(Queue queue) throws JMSException
    {
        return this.getVendorQueueSession().createBrowser(queue);        
    }

    /* 
     * @see javax.jms.QueueSession#createQueue(java.lang.String)
     */
    public Queue createQueue(String queueName) throws JMSException
    {
        return this.getVendorQueueSession().createQueue(queueName);
    }
    
    /* 
     * @see javax.jms.QueueSession#createSender(javax.jms.Queue)
     */
    public QueueSender createSender(Queue queue) throws JMSException
    {
        // Returns a wrapper bound to this session, not a vendor sender. No vendor session is
        // touched here.
        return new JMSServiceQueueSender(this, queue);
    }

    /* 
     * @see javax.jms.QueueSession#createReceiver(javax.jms.Queue)
     */
    public QueueReceiver createReceiver(Queue queue) throws JMSException
    {
        return new JMSServiceQueueReceiver(this, queue);
    }

    /* 
     * @see javax.jms.QueueSession#createReceiver(javax.jms.Queue, java.lang.String)
     */
    public QueueReceiver createReceiver(Queue queue, String messageSelector) throws JMSException
    {
        return new JMSServiceQueueReceiver(this, queue, messageSelector);
    }

    /* 
     * @see javax.jms.QueueSession#createTemporaryQueue()
     */
    public TemporaryQueue createTemporaryQueue() throws JMSException
    {
        return this.getVendorQueueSession().createTemporaryQueue();
    }
    
    /*
     * Returns the underlying vendor QueueSession 
     */
    public QueueSession getVendorQueueSession() throws JMSException
    {
        // Throws ClassCastException if the stored vendor session is not a QueueSession.
        return (QueueSession)this.getVendorSession();
    }
    
}
