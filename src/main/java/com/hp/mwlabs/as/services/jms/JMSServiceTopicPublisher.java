package com.hp.mwlabs.as.services.jms;

import java.util.HashMap;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;

/**
 * Wrapper class for TopicPublisher
 *
 */
public class JMSServiceTopicPublisher extends JMSServiceMessageProducer implements TopicPublisher
{
	/**
	 * Maps Tx to jms publishers
	 */
	private HashMap m_publishers = new HashMap();
	
	/**
	 * Topic of this producer
	 */
	private Topic m_topic = null;
	
	/**
	 * Constructor
	 * @param session the owning session
	 * @param topic the topic
	 */
	public JMSServiceTopicPublisher(JMSServiceSession session, Topic topic)
	{
		super();
		// The owning session is stored in the inherited field that the publish methods use.
		super.m_session = session;
		this.m_topic = topic;
	}
		
    /* 
     * @see javax.jms.TopicPublisher#getTopic()
     */
    public Topic getTopic() throws JMSException
    {
        return m_topic;
    }

    /* 
     * @see javax.jms.TopicPublisher#publish(javax.jms.Message)
     */
    public void publish(Message message) throws JMSException
    {
        // Order matters: enlist first so the vendor work joins any global transaction, then commit
        // locally for XA sessions that are not transacted and have no global transaction.
        super.m_session.enlistWithTM();
	    this.getVendorTopicPublisher().publish(message);
	    super.m_session.commitLocalTxForXAConnection();
    }

    /* 
     * @see javax.jms.TopicPublisher#publish(javax.jms.Message, int, int, long)
     */
    public void publish(Message message, int deliveryMode, int priority, long timeToLive) throws JMSException
    {
        super.m_session.enlistWithTM();
	    this.getVendorTopicPublisher().publish(message, deliveryMode, priority, timeToLive);
	    super.m_session.commitLocalTxForXAConnection();
    }

    /* 
     * @see javax.jms.TopicPublisher#publish(javax.jms.Topic, javax.jms.Message)
     */
    public void publish(Topic topic, Message message) throws JMSException
    {
        super.m_session.enlistWithTM();
	    this.getVendorTopicPublisher().publish(topic, message);
	    super.m_session.commitLocalTxForXAConnection();
    }

    /* 
     * @see javax.jms.TopicPublisher#publish(javax.jms.Topic, javax.jms.Message, int, int, long)
     */
    public void publish(Topic topic, Message message, int deliveryMode, int priority, long timeToLive) throws JMSException
    {
        super.m_session.enlistWithTM();
	    getVendorTopicPublisher().publish(topic, message, deliveryMode, priority, timeToLive);
	    super.m_session.commitLocalTxForXAConnection();
    }
    
    protected TopicPublisher getVendorTopicPublisher() throws JMSException
    {
        return (TopicPublisher)this.getVendorProducer();
    }
    
    protected MessageProducer getVendorProducer() throws JMSException
    {
	    // Obtain thread specific resource lookup
	    Transaction tx = null;
	    try
	    {
	        tx = JMSProviderService.getTransactionManager().getTransaction();
	    }
	    catch(Exception e)
	    {
	        throw new JMSException("");
	    }
	    
	    // There is one vendor publisher per transaction. Outside a transaction tx is null, and
	    // HashMap accepts null as a key, so non-transactional publishes share one publisher.
	    // Entries for a transaction are removed and closed when that transaction completes.
	    TopicPublisher pub;
	    synchronized(m_publishers)
	    {
	        pub = (TopicPublisher)m_publishers.get(tx);
	    }
					
	    // If no publisher is associated with the tx yet, create one
	    if(pub == null)
	    {
	        // Created from the vendor session current at this moment, so the publisher belongs to
	        // that transaction's session.
	        pub = ((JMSServiceTopicSession)super.m_session).getVendorTopicSession().createPublisher(m_topic);


			// Store new publisher in map
			synchronized(m_publishers)
			{
			    m_publishers.put(tx, pub);
			}
			if(tx != null)
			{
			    registerCleanup(tx, pub);
			}
	    }
	    
	    return pub;
    }
    
    private void registerCleanup(final Transaction tx, final TopicPublisher pub)
    {
        try
        {
            tx.registerSynchronization(new Synchronization()
            {
                public void beforeCompletion()
                {
                }

                public void afterCompletion(int status)
                {
                    synchronized(m_publishers)
                    {
                        m_publishers.remove(tx);
                    }
                    try
                    {
                        pub.close();
                    }
                    catch(JMSException e)
                    {
                    }
                }
            });
        }
        catch(Exception e)
        {
            // The publisher stays cached for this transaction.
        }
    }
    
}
