package com.hp.mwlabs.as.services.jms;

import javax.jms.JMSException;

/**
 * Queue view of the connection proxy. The factory wraps every connection it returns in a new one
 * of these.
 */
public class JMSServiceQueueConnectionProxy
    extends JMSServiceConnectionProxy
    implements javax.jms.QueueConnection
{

    public JMSServiceQueueConnectionProxy(JMSServiceQueueConnection connection) {
        m_connection = connection;
        // The connection is given this proxy before any session or consumer is created through it.
        connection.registerProxy(this);
    }

    /**
     * Creates a connection consumer for this connection (optional
     * operation). This is an expert facility not used by ordinary clients.
     * <p>
     * It is the facility by which JMS clients are supported by
     * transactional JMS QueueConnection servers.
     *
     * @param queue               The queue to access.
     * @param messageSelector     Only messages with properties matching the 
     *                            message selector expression are delivered.
     * @param sessionPool         The server session pool to associate
     *                            with this connection consumer.
     * @param maxMessages         The maximum number of messages that can
     *                            be assigned to a server session at one
     *                            time.
     *
     * @exception javax.jms.JMSException If some internal error occurs
     * @exception javax.jms.InvalidSelectorException If the message selector 
     *                                         is invalid.
     */
    public javax.jms.ConnectionConsumer createConnectionConsumer(
        javax.jms.Queue queue,
        String messageSelector,
        javax.jms.ServerSessionPool sessionPool,
        int maxMessages)
        throws JMSException {
        // Only the closed check applies. Connection consumers and sessions are not restricted on
        // pooled connections the way checkAccess restricts other calls.
        checkIfClosed();
        return ((JMSServiceQueueConnection)m_connection).createConnectionConsumer(queue,messageSelector,sessionPool,maxMessages);
    }

    /**
     * Creates a <CODE>QueueSession</CODE> which can be trasacted or
     * not depending on the <code>transacted</code> parameter. In the
     * non-transacted mode one of the three session acknowledgement
     * modes must be specified : <code>AUTO_ACKNOWLEDGE</code>,
     * <code>CLIENT_ACKNOWLEDGE</code> or
     * <code>DUPS_OK_ACKNOWLEDGE</code>.
     *
     * @param transacted          If true, the session is transacted.
     * @param acknowledgeMode     For a non transacted session this 
     *                            argument indicates how message 
     *                            acknowledgments are handled. This 
     *                            parameter has no meaning if the session 
     *                            is transacted.
     *
     * @exception javax.jms.JMSException If the <code>QueueConnection</code>
     *                                   object fails to create a session
     *                                   due to some internal error or
     *                                   lack of support for specific
     *                                   transaction details.
     */
    public javax.jms.QueueSession createQueueSession(boolean transacted,
                                                     int acknowledgeMode)
        throws JMSException {
        checkIfClosed();
        // The proxy passes itself so the new session knows the proxy that created it.
        return ((JMSServiceQueueConnection)m_connection).createQueueSession(transacted,acknowledgeMode,this);
    }

}
