package com.hp.mwlabs.as.services.jms;

import java.util.HashMap;

import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;

/**
 * Keeps one vendor receiver per transaction, created on first use from the vendor queue session.
 */
public class JMSServiceQueueReceiver extends JMSServiceMessageConsumer implements QueueReceiver{

	private Queue m_queue = null;
    private HashMap m_receivers=new HashMap();
    
    /**
     * @param session The session that this receiver belongs to.
     * @param queue The Queue that this receiver reads from.
     */
    public JMSServiceQueueReceiver(JMSServiceSession session, Queue queue){
        super.m_session = session;
        m_queue = queue;
    }
    
    public JMSServiceQueueReceiver(JMSServiceSession session, Queue queue, String msgSelector){
        super.m_session = session;
        m_queue = queue;
        super.m_selector = msgSelector;
    }
    

    /**
     * Gets the <CODE>Queue</CODE> associated with this queue receiver.
     *
     * @exception javax.jms.JMSException If an internal error occurs.
     */
    public javax.jms.Queue getQueue() throws JMSException{
    	return m_queue;
    }

	/*
	 * Returns the vendor queue receiver for the current transaction, creating
	 * one from the vendor queue session if none exists yet.
	 */
	protected MessageConsumer getVendorConsumer() throws JMSException {
		Transaction tx = null;
		try {
	        tx = JMSProviderService.getTransactionManager().getTransaction();
		} catch (Exception e) {
			// Any failure in obtaining the transaction becomes a JMSException.
			throw new JMSException("");
		}
        // The current transaction is the map key. Outside a transaction it is null, which HashMap
        // accepts, so all non-transactional receives share one receiver.
        MessageConsumer consumer=(QueueReceiver)m_receivers.get(tx);            
        
        if (consumer==null) {
            // The receiver gets the selector given at construction, or null with the two-argument
            // constructor.
            consumer=((JMSServiceQueueSession)super.m_session).getVendorQueueSession().createReceiver(m_queue,super.m_selector);               
            m_receivers.put(tx,consumer);            
            if (tx!=null) {
                releaseOnCompletion(tx, consumer);
            }
        }
        
        return consumer;
    
	}

	/*
	 * Removes and closes the vendor receiver of a transaction once that transaction completes.
	 */
	private void releaseOnCompletion(final Transaction tx, final MessageConsumer consumer) {
		try {
			tx.registerSynchronization(new Synchronization() {
				public void beforeCompletion() {
				}
				public void afterCompletion(int status) {
					m_receivers.remove(tx);
					try {
						consumer.close();
					} catch (JMSException e) {
						// The receiver is already out of the map.
					}
				}
			});
		} catch (Exception e) {
			// Without a completion callback the receiver stays mapped to the transaction.
		}
	}

}
