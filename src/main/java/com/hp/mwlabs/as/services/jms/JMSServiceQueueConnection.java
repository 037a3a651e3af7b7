/*
 * Queue flavour of JMSServiceConnection that holds the vendor's standard connection through the
 * superclass and, optionally, a vendor XA queue connection. Sessions come from getSession. Without
 * XA the session is built from the acknowledgement mode, the transacted flag and the proxy. With
 * XA, each call creates a new vendor XA queue session from m_xaQueueConn. closeXaConnection closes
 * the XA peer when one exists.
 */
package com.hp.mwlabs.as.services.jms;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.as.services.jms.config.JMSConnectionConfig;
import com.hp.mwlabs.common.util.objectpool.ObjectPool;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.XAConnection;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueSession;

public class JMSServiceQueueConnection extends JMSServiceConnection {
    /**
     * Stays null when the configuration does not use XA, since the factory then passes no XA
     * connection.
     */
    XAQueueConnection m_xaQueueConn=null;

    private Logger m_logger=LogChannelFactory.getChannel("jmsLogChannel").getLogger();

    private static final String CLASS=JMSServiceQueueConnection.class.getName();

    public JMSServiceQueueConnection(Connection connection,XAConnection xaConnection,JMSConnectionConfig config,
                                     ObjectPool pool,PoolKey key) {
        super(connection,config,pool,key);
        // The cast requires an XAQueueConnection or null; any other XAConnection type throws
        // ClassCastException here.
        m_xaQueueConn=(XAQueueConnection)xaConnection;
    }

    public ConnectionConsumer createConnectionConsumer(Queue queue,String selector,ServerSessionPool pool,int maxMessages)
    throws JMSException {
        // Connection consumers always come from the standard connection, even when XA is
        // configured.
        return((QueueConnection)m_standardConn).createConnectionConsumer(queue,selector,pool,maxMessages);
    }

    public QueueSession createQueueSession(boolean transacted,int acknowledgeMode,JMSServiceConnectionProxy proxy)
    throws JMSException {
        return (QueueSession)createSession(transacted,acknowledgeMode,proxy);
    }

    protected Session getSession(boolean transacted,int acknowledgeMode,JMSServiceConnectionProxy proxy)
    throws JMSException {
        JMSServiceQueueSession queueSession=null;

        if (!m_config.isUsingXA()) {
            queueSession=new JMSServiceQueueSession(acknowledgeMode,transacted,proxy);
        } else {
            // Each XA session gets its own vendor XA queue session; they are not shared between
            // calls.
            XAQueueSession xaQueueSession=m_xaQueueConn.createXAQueueSession();
            queueSession=new JMSServiceQueueSession(xaQueueSession,acknowledgeMode,transacted,proxy);
        }
        return queueSession;
    }

    protected Session createVendorSession(boolean transacted,int acknowledgeMode)
    throws JMSException {
        // Vendor sessions come from the standard connection, not the XA peer.
        return((QueueConnection)m_standardConn).createQueueSession(transacted,acknowledgeMode);
    }

    protected void closeXaConnection() throws JMSException {
        m_logger.debug("closingXaConnection");
        // non-XA connections have no XA peer to close
        if (m_xaQueueConn!=null) {
            // Locking on the XA connection keeps other code that locks the same object from
            // running while it closes.
            synchronized(m_xaQueueConn) {
                ((Connection)m_xaQueueConn).close();
            }
        }
    }
}
