/*
 * Wraps a vendor JMS provider behind the standard ConnectionFactory interface and hands out
 * JMSServiceConnection objects. The constructor stores the pool, context, configuration and
 * authentication type, and resolves the provider from the configuration's provider id.
 * getConnection builds a PoolKey from the configuration and the caller's credentials, then takes a
 * connection from the shared pool when the configuration is pooled. Otherwise it asks the
 * subclass's getJMSConnection for a new one. Subclasses set m_factoryType after this constructor
 * returns, so it must be set before getConnection runs.
 */
package com.hp.mwlabs.as.services.jms;

import com.hp.mw.as.services.jms.JMSProvider;
import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.csf.ServiceContext;
import com.hp.mwlabs.as.services.jms.config.JMSConnectionConfig;
import com.hp.mwlabs.common.util.objectpool.ObjectPool;
import com.hp.mwlabs.common.util.objectpool.ObjectPoolException;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;

public abstract class JMSServiceConnectionFactory implements ConnectionFactory {
    public static final String TOPIC_FACTORY="topic",QUEUE_FACTORY="queue";

    private static final Logger m_logger=LogChannelFactory.getChannel("jmsLogChannel").getLogger();

    private static final String CLASS=JMSServiceConnectionFactory.class.getName();

    protected  ServiceContext m_context = null;
    protected JMSConnectionPool m_connectionPool = null;
    protected  JMSProvider m_provider = null;
    protected JMSConnectionConfig m_connectionConfig = null;
    protected String m_authType = null;
    protected String m_factoryType = null;
    
    public JMSServiceConnectionFactory(JMSConnectionPool pool,ServiceContext context,JMSConnectionConfig connConfig,String authType)
    throws JMSException {
        m_connectionPool=pool;
        m_context=context;
        m_connectionConfig=connConfig;
        m_authType=authType;
        try {
            // The provider is looked up once here; a ProviderCreationException becomes a
            // JMSException, so no factory exists without a provider.
            m_provider=JMSProviderFactory.getProvider(connConfig.getProviderId());
        } catch (ProviderCreationException pce) {
            throw new JMSException(ResourceManager.formatString(CLASS,"noProvider",pce.getMessage()));
        }
    }

    /**
     * Sets the JMS provider used by this factory.
     */
    public void setJMSProvider(JMSProvider provider) {
        m_provider=provider;
    }

    /**
     * Returns the JMS provider used by this factory.
     */
    public JMSProvider getJMSProvider() {
        return m_provider;
    }

    protected JMSServiceConnection getConnection(String user, String password)
    throws JMSException {
        JMSServiceConnection connection=null;
    
        // Connections are keyed by configuration id, factory type, auth type, user and password,
        // so two callers share a pooled connection only when all five match.
        PoolKey key=new PoolKey(m_connectionConfig.getId(),m_factoryType,m_authType,user,password);
        try {
            if (m_connectionConfig.isPooled()) {
                connection=(JMSServiceConnection)((ObjectPool)m_connectionPool).acquire(null,null,key,-1L);
                // A reused pooled connection keeps the listener from its first acquisition, so
                // this check stops a new PooledConnectionExceptionListener being added on every
                // acquire.
                if (connection.getExceptionListener()==null) {
                    connection.setExceptionListener(new PooledConnectionExceptionListener(connection));
                }
            } else {
                connection=getJMSConnection(key);
            }
        } catch (ObjectPoolException e) {
            // Pool failures reach callers only as JMSException, matching the ConnectionFactory
            // contract.
            throw new JMSException(ResourceManager.formatString(CLASS,"cantGetConn",e.toString()));
        }

        return connection;
    }

    protected abstract JMSServiceConnection getJMSConnection(PoolKey key) throws JMSException;

}
