/*
 * Gives each client a Connection view of a shared JMSServiceConnection and tracks the client's own
 * closed state separately from the underlying connection. Every delegating method first calls
 * checkIfClosed. Methods that change connection-wide state (exception listener, client id, stop)
 * also call checkAccess, which refuses them on pooled connections unless m_allowAllMethods is set.
 * close hands this proxy to the connection, and later calls then fail with a message that depends
 * on whether the underlying connection is still valid.
 */
package com.hp.mwlabs.as.services.jms;

import com.hp.mw.common.util.ResourceManager;

import javax.jms.Connection;
import javax.jms.ConnectionMetaData;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;

public abstract class JMSServiceConnectionProxy
    implements Connection
{
    /**
     * Read and written only under this object's lock, by close, isClosed and checkIfClosed.
     */
    private boolean m_isClosed = false;
    protected JMSServiceConnection m_connection = null;
    protected boolean m_allowAllMethods = false;

    public void setExceptionListener(ExceptionListener listener)
        throws JMSException
    {
        // The closed check runs before the access check, so a closed proxy reports closure rather
        // than the pooling restriction.
        checkIfClosed();
        checkAccess();
        m_connection.setExceptionListener(listener);
    }
    public String getClientID()
        throws JMSException
    {
        checkIfClosed();
        return m_connection.getClientID();
    }
    public void setClientID(String id)
        throws JMSException
    {
        checkIfClosed();
        checkAccess();
        m_connection.setClientID(id);
    }
    public void start()
        throws JMSException
    {
        // start skips checkAccess and works on pooled connections, unlike stop.
        checkIfClosed();
        m_connection.start();
    }
    public void stop()
        throws JMSException
    {
        checkIfClosed();
        checkAccess();
        m_connection.stop();
    }
    public ConnectionMetaData getMetaData()
        throws JMSException
    {
        checkIfClosed();
        return m_connection.getMetaData();
    }
    public ExceptionListener getExceptionListener()
        throws JMSException
    {
        checkIfClosed();
        return m_connection.getExceptionListener();
    }

    /**
     * A second close finds the proxy already closed and returns quietly. A failed close still
     * marks the proxy closed, since the connection has handled it, and the failure is thrown.
     */
    public void close()
        throws JMSException
    {
        synchronized (this) {
            if (m_isClosed) {
                return;
            }
            try {
                // The proxy passes itself so the underlying connection knows which client released
                // it.
                m_connection.close(this);
            } finally {
                m_isClosed=true;
            }
        }
    }

    protected synchronized boolean isClosed() {
        return m_isClosed;
    }

    protected synchronized void checkIfClosed() throws JMSException {
        if (m_isClosed) {
            // The message tells the client whether it closed the proxy itself (connection still
            // valid) or the proxy was closed after an error on the connection.
            if (m_connection.isValid()) {
                throw new JMSException(ResourceManager.getString(CLASS,"connClosedByUser"));
            } else {
                throw new JMSException(ResourceManager.getString(CLASS,"connClosedByError"));
            }
        }
    }

    protected void checkAccess() throws JMSException {
        // Refuses the call only when both conditions hold: the flag is off and the connection
        // comes from the pool. Non-pooled connections always pass.
        if (!m_allowAllMethods && m_connection.isConnectionPooled()) {
            throw new JMSException("Method is unavailable for pooled connections");
        }
    }

    public JMSServiceConnection getServiceConnection() {
        return m_connection;
    }

    public void allowPooledConnectionAccessToAllMethods(boolean allow) {
        m_allowAllMethods=allow;
    }

    public String toString() {
        return "Actual Connection: " + m_connection;
    }

    private static final String CLASS=JMSServiceConnectionProxy.class.getName();
}
