package com.hp.mwlabs.as.services.jms;

import com.hp.mw.csf.ServiceContext;
import com.hp.mwlabs.as.services.jms.config.JMSConnectionConfig;

import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueConnectionFactory;

/**
 * JMSServiceQueueConnectionFactory is the JMS Service's implementation of the javax.jms.QueueConnectionFactory
 * interface.  Connections are either taken from the connection pool or created on demand, depending on the
 * connection configuration.
 */

public class JMSServiceQueueConnectionFactory extends JMSServiceConnectionFactory implements QueueConnectionFactory {
    private QueueConnectionFactory m_queueConnectionFactory;

    public JMSServiceQueueConnectionFactory(JMSConnectionPool pool,ServiceContext context,JMSConnectionConfig connConfig,String authType)
    throws JMSException {
        super(pool,context,connConfig,authType);
        // Set right after the base constructor, which does not read it. getConnection puts it into
        // the pool key, so it must be in place before any connection is requested.
        super.m_factoryType=JMSServiceConnectionFactory.QUEUE_FACTORY;
    }
    
    /**
     * Creates a QueueConnection from the factory.  For Container authentication the user and password of the
     * connection configuration are used, otherwise no login information is passed.
     *
     * @exception javax.jms.JMSException if the connection cannot be obtained.
     */
    public javax.jms.QueueConnection createQueueConnection() throws JMSException {
        JMSServiceQueueConnection connection=null;

        // m_authType must be non-null here, or equals throws NullPointerException.
        if (super.m_authType.equals("Container")) {
            // Container authentication always uses the configured credentials.
            connection=(JMSServiceQueueConnection)getConnection(super.m_connectionConfig.getUser(),super.m_connectionConfig.getPassword());
        } else {
            connection=(JMSServiceQueueConnection)getConnection(null,null);
        }
        return new JMSServiceQueueConnectionProxy(connection);
    }
    
    /**
     * Creates a QueueConnection from the factory using the user and password passed into this method.  For
     * Container authentication the user and password of the connection configuration are used instead.
     *
     * @exception javax.jms.JMSException if the connection cannot be obtained.
     */
    public javax.jms.QueueConnection createQueueConnection(String user,String password) throws JMSException {
        JMSServiceQueueConnection connection=null;

        if (super.m_authType.equals("Container")) {
            // Under Container authentication the user and password arguments are ignored.
            connection=(JMSServiceQueueConnection)getConnection(super.m_connectionConfig.getUser(),super.m_connectionConfig.getPassword());
        } else {
            connection=(JMSServiceQueueConnection)getConnection(user,password);
        }
        return new JMSServiceQueueConnectionProxy(connection);
    }

    /* returns a JMSServiceQueueConnection that is peered to the queue connection from the vendor*/
    protected JMSServiceConnection getJMSConnection(PoolKey connectionKey) throws JMSException {
        QueueConnectionFactory qcf=null;
        XAQueueConnection xAqueueConn=null;
        QueueConnection queueConn=null;
        boolean usingXA=super.m_connectionConfig.isUsingXA();
        super.m_connectionConfig.isPooled();
        String user=connectionKey.getUser();
        String password=connectionKey.getPassword();

        // In XA mode, qcf is used both as an XA factory and, below, as a plain queue factory. The
        // provider's XA factory must implement both interfaces, and the connection ends up with
        // two vendor connections.
        if (usingXA) {
            qcf=super.m_provider.getXAQueueConnectionFactory(super.m_connectionConfig);
            // Credentials are passed only if at least one is non-empty. Both null or empty, for
            // example user "" and password null, uses the vendor's no-argument call.
            if ((user!=null&&!user.equals(""))||
                (password!=null&&!password.equals(""))) {
                xAqueueConn=((XAQueueConnectionFactory)qcf).createXAQueueConnection(user,password);
            } else {
                xAqueueConn=((XAQueueConnectionFactory)qcf).createXAQueueConnection();
            }
        } else {
            qcf=super.m_provider.getQueueConnectionFactory(super.m_connectionConfig);
        }
        boolean created=false;
        try {
            if ((user!=null&&!user.equals(""))||
                (password!=null&&!password.equals(""))) {
                queueConn=qcf.createQueueConnection(user,password);
            } else {
                queueConn=qcf.createQueueConnection();
            }
            created=true;
        } finally {
            if (!created&&xAqueueConn!=null) {
                try {
                    xAqueueConn.close();
                } catch (JMSException ignored) {
                }
            }
        }
        // The key is handed to the new connection along with the pool.
        return new JMSServiceQueueConnection(queueConn,xAqueueConn,super.m_connectionConfig,super.m_connectionPool,connectionKey);
    }
}
