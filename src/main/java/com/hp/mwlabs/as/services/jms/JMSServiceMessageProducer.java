package com.hp.mwlabs.as.services.jms;

import javax.jms.JMSException;

/**
 * All calls go to whatever getVendorProducer returns at the moment of the call. Nothing is stored
 * in this class.
 */
public abstract class JMSServiceMessageProducer implements javax.jms.MessageProducer
{
	
	protected JMSServiceSession m_session = null;
    
    /**
     * Subclasses may return a different vendor producer per call; the queue sender keeps one per
     * transaction. A setter therefore only affects the producer current at that moment. Calls
     * under another transaction reach a producer with its own settings.
     */
    protected abstract javax.jms.MessageProducer getVendorProducer() throws JMSException;
    
    /**
     * Closes the producer and releases the system resources
     *
     * @exception javax.jms.JMSException When the <code>MessageProducer</code>
     *            cannot be closed due to some internal error.
     */
    public void close() throws JMSException
    {
        // Closes only the vendor producer current for this call.
        getVendorProducer().close();
    }

    /**
     * Gets the <code>MessageProducer</code> delivery mode.
     *
     * @exception javax.jms.JMSException When the <code>MessageProducer</code>
     *            mode cannot be retrieved due to some internal error.
     */
    public int getDeliveryMode() throws JMSException
    {
    	return getVendorProducer().getDeliveryMode();
    }

    /**
     * Gets the <code>MessageProducer</code> disable message ID flag.
     *
     * @exception javax.jms.JMSException When the <code>MessageProducer</code>
     *            flag cannot be retrieved due to some internal error.
     */
    public boolean getDisableMessageID() throws JMSException
    {
    	return getVendorProducer().getDisableMessageID();
    }

    /**
     * Gets the <code>MessageProducer</code> disable message timestamp flag.
     *
     * @exception javax.jms.JMSException When the <code>MessageProducer</code>
     *            flag cannot be retrieved due to some internal error.
     */
    public boolean getDisableMessageTimestamp() throws JMSException
    {
    	return getVendorProducer().getDisableMessageTimestamp();
    }

    /**
     * Gets the <code>MessageProducer</code> message priority level.
     *
     * @exception javax.jms.JMSException When the <code>MessageProducer</code>
     *            level cannot be retrieved due to some internal error.
     */
    public int getPriority() throws JMSException
    {
    	return getVendorProducer().getPriority();
    }

    /**
     * Gets the <code>MessageProducer</code> default message lifetime.
     *
     * @exception javax.jms.JMSException When the <code>MessageProducer</code>
     *            lifetime cannot be retrieved due to some internal error.
     */
    public long getTimeToLive() throws JMSException
    {
    	return getVendorProducer().getTimeToLive();
    }

    /**
     * Sets the <code>MessageProducer</code> delivery mode.
     *
     * @param deliveryMode The message persistency mode (ie.
     *                     PERSISTENT, NON_PERSISTENT)
     *
     * @exception javax.jms.JMSException When the <code>MessageProducer</code>
     *            mode cannot be set due to some internal error.
     */
    public void setDeliveryMode(int deliveryMode) throws JMSException
    {
    	// No check on the mode here; any int reaches the vendor producer as given.
    	getVendorProducer().setDeliveryMode(deliveryMode);
    }

    /**
     * Sets the <code>MessageProducer</code> disable messageID flag.
     *
     * @exception javax.jms.JMSException When the <code>MessageProducer</code>
     *            flag cannot be set due to some internal error.
     */
    public void setDisableMessageID(boolean disableMessageIDFlag)
        throws JMSException
    {
    	getVendorProducer().setDisableMessageID(disableMessageIDFlag);
    }

    /**
     * Sets the <code>MessageProducer</code> disable message timestamping flag.
     *
     * @exception javax.jms.JMSException When the <code>MessageProducer</code>
     *            flag cannot be set due to some internal error.
     */
    public void setDisableMessageTimestamp
        (boolean disableMessageTimestampFlag) throws JMSException
    {
    	getVendorProducer().setDisableMessageTimestamp(disableMessageTimestampFlag);
    }

    /**
     * Sets the <code>MessageProducer</code> message priority level.
     * <P>
     * The JMS API defines the following five levels of message priority in
     * ascending order: 0, 1, 2, 3, 4, 5, 6, 7, 8 and 9. They provide a way
     * to tell the provider how to prioritize messages. A provider should
     * deliver higher priority messages before lower priority ones.
     * <P>
     * It is of course possible for a provider to produce the same effect
     * by using two message queues: one for high priority messages and one
     * for normal priority messages.
     * <P>
     * Clients should consider 0 to 4 as gradations of normal priority and
     * 5 to 9 as gradations of expedited priority.
     *
     * @param defaultPriority The message priority (0,1,2,3,4,5,6,7,8 or 9)
     *
     * @exception javax.jms.JMSException When the <code>MessageProducer</code>
     *            level cannot be set due to some internal error.
     */
    public void setPriority(int defaultPriority) throws JMSException
    {
    	// The priority is not range-checked here; values outside 0 to 9 reach the vendor producer
    	// as given.
    	getVendorProducer().setPriority(defaultPriority);
    }

    /**
     * Sets the <code>MessageProducer</code> default message lifetime.
     *
     * @param timeToLive The message lifetime in milliseconds.
     *
     * @exception javax.jms.JMSException When the <code>MessageProducer</code>
     *            lifetime cannot be set due to some internal error.
     */
    public void setTimeToLive(long timeToLive) throws JMSException
    {
    	// Passed through as given; no check on zero or negative values here.
    	getVendorProducer().setTimeToLive(timeToLive);
    }

}
