/*
 * JMS ServerSessionPool for one message-driven bean. getServerSession creates a topic or queue
 * session on the stored connection and binds it to a pooled ServerSession. Pooled objects come
 * from a ServerSessionObjectPoolService built around a ServerSessionPoolManager. The manager
 * receives the pool service only after the service exists. The idle timeout and maximum size are
 * read from the EJB configuration.
 */
package com.hp.mwlabs.j2ee.containers.ejb.mdb.serversession;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.common.util.objectpool.ObjectPoolException;
import com.hp.mwlabs.j2ee.Application;
import com.hp.mwlabs.j2ee.containers.ejb.EjbClassLoader;
import com.hp.mwlabs.j2ee.containers.ejb.EjbConfiguration;
import com.hp.mwlabs.j2ee.containers.ejb.EjbContainerException;
import com.hp.mwlabs.j2ee.containers.ejb.ServiceRepository;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.MessageDrivenEjbDeploymentDescriptor;
import com.hp.mwlabs.j2ee.containers.ejb.services.ExecutorManager;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.Session;
import javax.jms.TopicConnection;

public class ServerSessionPool implements javax.jms.ServerSessionPool {
    private Connection m_connection = null;
    private MessageDrivenEjbDeploymentDescriptor m_dd = null;
    private ServerSessionObjectPoolService m_pool = null;
    private Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger(); 
    private static final String CLASS = ServerSessionPool.class.getName();


    public ServerSessionPool(Connection connection,
        MessageDrivenEjbDeploymentDescriptor dd, EjbClassLoader classLoader,
        EjbConfiguration ejbConfiguration, Application application) throws EjbContainerException {
        m_connection = connection;
        m_dd = dd;

        // The repository's executor is passed to the pool manager, which uses it for the server
        // sessions it builds.
        ExecutorManager executor = ServiceRepository.getExecutorManager();
        ServerSessionPoolManager poolManager = new ServerSessionPoolManager(executor, dd, 
                                classLoader, ejbConfiguration, application);

        // initial the object pool service
        m_pool = new ServerSessionObjectPoolService(poolManager);

        // Note: must set these *after* m_pool instantiation.
        m_pool.setServerSessionIdleTimeout(
            ejbConfiguration.getLongProperty("serverSessionIdleTimeout"));
        m_pool.setServerSessionMaxLimit(
            ejbConfiguration.getIntProperty("maxServerSessions"));

        // need to pass a handle to the pool to the pool manager
        poolManager.setObjectPool(m_pool);
    }

    public javax.jms.ServerSession getServerSession() throws JMSException {
        Session session = null;
        
        // The connection is cast according to the descriptor's isTopic flag, so a connection of
        // the other kind fails here with ClassCastException. Both branches take the transacted
        // mode and acknowledge mode from the descriptor.
        if (m_dd.isTopic()) {
            session = ((TopicConnection)m_connection).createTopicSession(
                        m_dd.getTransactedSession(), m_dd.getAckSemantics()
            );
        }
        else {
            session = ((QueueConnection)m_connection).createQueueSession(
                        m_dd.getTransactedSession(), m_dd.getAckSemantics()
            );
        }

        try {
        
            // The session is created before a pooled ServerSession is taken. If acquisition fails,
            // the new session is closed and the pool error is rethrown as a JMSException.
            ServerSession curServerSession = (ServerSession)m_pool.acquire();
            
            // setSession installs the bean listener and builds the run task, which start needs.
            curServerSession.setSession(session);
            return curServerSession;
        }
        catch (ObjectPoolException ope) {
            m_logger.warn("unableToGetServerSession", ope.toString());
            try {
                session.close();
            }
            catch (JMSException closeEx) {
                // the pool error below is the one reported
            }
            throw new JMSException(ResourceManager.formatString(CLASS, "unableToGetServerSession", ope.toString()));
        }
    }
}
