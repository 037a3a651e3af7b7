/*
 * Adapts a vendor MessageConsumer to the service's session and transaction handling. Subclasses
 * supply the vendor consumer through getVendorConsumer, and every method delegates to it. Each
 * receive variant calls enlistWithTM on the session before the vendor receive, then
 * commitLocalTxForXAConnection after it. If the vendor receive throws, the commit step is not
 * reached.
 */
package com.hp.mwlabs.as.services.jms;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;

public abstract class JMSServiceMessageConsumer implements MessageConsumer{

	protected JMSServiceSession m_session = null;
	protected String m_selector = null;
	
	/**
	 * May return a different vendor consumer per call, so callers fetch it each time instead of
	 * caching it.
	 */
	protected abstract MessageConsumer getVendorConsumer() throws JMSException;

	public void close() throws JMSException{
		getVendorConsumer().close();
	}
	public MessageListener getMessageListener() throws JMSException{
		return getVendorConsumer().getMessageListener();

	}
	public String getMessageSelector() throws JMSException{
		return getVendorConsumer().getMessageSelector();
	}
	public Message receive() throws JMSException{
		Message message=null;

		//Enlist the resource manager with the transaction manager. 
		m_session.enlistWithTM();

		// The vendor call comes after enlistment so the message is received inside the enlisted
		// transaction.
		message=getVendorConsumer().receive();

		//Commits the local transaction if one was started.
		m_session.commitLocalTxForXAConnection();
		return (message);
	}

	public Message receive(long timeOut) throws JMSException{
		Message message=null;
		m_session.enlistWithTM();
		message=getVendorConsumer().receive(timeOut);
		m_session.commitLocalTxForXAConnection();
		return (message);
	}
	
	public Message receiveNoWait() throws JMSException{
		Message message=null;
		m_session.enlistWithTM();
		message=getVendorConsumer().receiveNoWait();
		m_session.commitLocalTxForXAConnection();
		
		return (message);
		
	}

	public void setMessageListener(MessageListener listener) throws JMSException{
		getVendorConsumer().setMessageListener(listener);
	}

}
