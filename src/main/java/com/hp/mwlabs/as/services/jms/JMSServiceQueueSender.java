package com.hp.mwlabs.as.services.jms;

import java.util.HashMap;

import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueSender;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;

/**
 * Keeps one vendor sender per transaction, created on first use for m_queue from the vendor queue
 * session.
 */
public class JMSServiceQueueSender extends JMSServiceMessageProducer implements javax.jms.QueueSender{

    private HashMap m_senders=new HashMap();
	private Queue m_queue = null;    
	
	/**
	 * 
	 * @param session	The JMSServiceQueueSession that this sender belongs to.
	 * @param queue The Queue that this QueueSender is invoked on.
	 * 
	 */
    
   	public JMSServiceQueueSender(JMSServiceSession session, Queue queue){
 		super.m_session = session;
 		m_queue = queue;
  	}
  
    /**
     * Gets the <CODE>Queue</CODE> associated with this queue sender.
     *
     * @exception javax.jms.JMSException On multiple internal errors.
     */
    public javax.jms.Queue getQueue() throws JMSException{
    	return m_queue;
    }

    /**
     * Sends a message to the message queue of the QueueSender.
     *
     * @param message The message to send.
     *
     * @exception javax.jms.JMSException On multiple internal errors.
     *
     */
    public void send(javax.jms.Message message) throws JMSException{    
    	 	
    	
    	//Enlist the resource manager with the transaction manager. 
    	super.m_session.enlistWithTM();
    	// The vendor send sits between enlistment and the local commit. Enlisting afterwards would
    	// leave the send outside the transaction.
    	getVendorQueueSender().send(message);    	
        super.m_session.commitLocalTxForXAConnection();
    }

    /**
     * Sends a message to the message queue of the QueueSender using
     * the specified delivery parameters of this <CODE>QueueSender<CODE>.
     *
     * @param message The message to send.
     * @param deliveryMode The delivery mode specified for the sender.
     * @param priority The priority specified for the sender.
     * @param timeToLive The time to live specified for the sender.
     *
     * @exception javax.jms.JMSException On multiple internal errors.
     */
    public void send(javax.jms.Message message,int deliveryMode,int priority,long timeToLive)
        throws JMSException{    	 
    	
    	super.m_session.enlistWithTM();    	
    	getVendorQueueSender().send(message,deliveryMode,priority,timeToLive);    	    	
        super.m_session.commitLocalTxForXAConnection();
    }

    /**
     * Sends a message to the message queue of the <CODE>QueueSender</CODE>.
     *
     * @param queue The queue to send a message to.
     * @param message The message to send.
     *
     * @exception javax.jms.JMSException On multiple internal errors.
     */
    public void send(javax.jms.Queue queue,javax.jms.Message message)
        throws JMSException{

         
        super.m_session.enlistWithTM();        
        // This variant passes the queue argument on to the vendor sender, which was created for
        // m_queue. What a different queue does is up to the vendor.
        getVendorQueueSender().send(queue,message);    	
        super.m_session.commitLocalTxForXAConnection(); 
    }

    /**
     * Sends a message to the given queue using the specified delivery parameters.
     *
     * @param queue The queue to send a message to.
     * @param message The message to send.
     * @param deliveryMode The delivery mode specified for the sender.
     * @param priority The priority specified for the sender.
     * @param timeToLive The time to live specified for the sender.
     *
     * @exception javax.jms.JMSException On multiple internal errors.
     */
    public void send(javax.jms.Queue queue,javax.jms.Message message,int deliveryMode, int priority,
             long timeToLive)
        throws JMSException{
    	    	
       
        super.m_session.enlistWithTM();      
        getVendorQueueSender().send(queue,message,deliveryMode,priority,timeToLive);      
        super.m_session.commitLocalTxForXAConnection(); 
    }
    
	protected QueueSender getVendorQueueSender() throws JMSException {        
        // The cast holds because getVendorProducer only stores senders created by createSender.
        return (QueueSender)getVendorProducer();
    }
    
	/*
	 * Returns the appropriate vendor queue sender. 
	 * 
	 *   Takes the role of identifying whether the vendor QueueSession and thereby the sender takes part in a global transaction and returns the appropriate vendor queue sender.
	 * 
	 */
	protected MessageProducer getVendorProducer() throws JMSException {
		Transaction tx = null;
		try {
	        tx = JMSProviderService.getTransactionManager().getTransaction();
		} catch (Exception e) {
			// Any failure in obtaining the transaction becomes a JMSException.
			throw new JMSException("");
		}
        // The transaction is the key. A null transaction is a valid HashMap key, so all sends
        // outside a transaction share one sender.
        MessageProducer sender;
        synchronized (m_senders) {
            sender=(QueueSender)m_senders.get(tx);
        }
        
        if (sender==null) {
            sender=((JMSServiceQueueSession)super.m_session).getVendorQueueSession().createSender(m_queue);               
            synchronized (m_senders) {
                m_senders.put(tx,sender);
            }
            if (tx != null) {
                releaseAtCompletion(tx);
            }
        }
                
        return sender;
    }

    /*
     * Removes and closes the vendor sender of the given transaction once that transaction completes.
     */
    private void releaseAtCompletion(final Transaction tx) {
        try {
            tx.registerSynchronization(new Synchronization() {
                public void beforeCompletion() {
                }
                public void afterCompletion(int status) {
                    MessageProducer done;
                    synchronized (m_senders) {
                        done = (MessageProducer)m_senders.remove(tx);
                    }
                    if (done != null) {
                        try {
                            done.close();
                        } catch (JMSException e) {
                            // The transaction is over; nothing more can be done with this sender.
                        }
                    }
                }
            });
        } catch (Exception e) {
            // The sender stays cached as before when the transaction does not accept a synchronization.
        }
    }
}
