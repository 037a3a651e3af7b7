/*
 * Adapts the container's JMS needs to a JMS service obtained from the service context at
 * construction. Factory, topic and queue lookups go straight to that service. Connections and
 * sessions are cast to the service's proxy and session types to reach the wrapped connection,
 * session or XA resource. Each created connection has its proxy switched to allow
 * pooled-connection access to all methods before it is returned. destroyConnection and
 * getConnectionForProxy both unwrap a proxy to its service connection, so they work only on
 * connections that came from this service's factories.
 */
package com.hp.mwlabs.as.services.ejb;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.csf.ServiceContext;
import com.hp.mw.csf.ServiceException;
import com.hp.mwlabs.as.services.jms.JMSService;
import com.hp.mwlabs.as.services.jms.JMSServiceConnection;
import com.hp.mwlabs.as.services.jms.JMSServiceConnectionProxy;
import com.hp.mwlabs.as.services.jms.JMSServiceQueueConnectionProxy;
import com.hp.mwlabs.as.services.jms.JMSServiceSession;
import com.hp.mwlabs.as.services.jms.JMSServiceTopicConnectionProxy;
import com.hp.mwlabs.as.services.jms.XAResourceImpl;
import com.hp.mwlabs.j2ee.containers.ejb.services.JmsManager;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.transaction.xa.XAResource;

public class CsfJmsManager implements JmsManager
{
    public CsfJmsManager(ServiceContext context)
    {
        try
        {
            // The JMSService class is loaded once and cached in the static field. If acquisition
            // throws ServiceException, only a warning is logged and m_jmsService stays null for
            // every later call.
            m_jmsService = (JMSService) context.acquireService( jmsServiceClass == null ? ( jmsServiceClass = loadClass( "com.hp.mwlabs.as.services.jms.JMSService" ) ) : jmsServiceClass, -1, null );
        } catch( ServiceException e )
        {
            m_logger.warn( "unableToAcquireService" );
        }
    }
    
    public TopicConnectionFactory getTopicConnectionFactory( String lookup ) throws JMSException
    {
        // Both factory lookups pass the fixed requester name "Container" with the lookup string,
        // while topic and queue lookups pass only the string.
        return m_jmsService.getTopicConnectionFactory( lookup, "Container" );
    }
    
    public QueueConnectionFactory getQueueConnectionFactory( String lookup ) throws JMSException
    {
        return m_jmsService.getQueueConnectionFactory( lookup, "Container" );
    }
    
    public Topic getTopic( String lookup ) throws JMSException
    {
        return m_jmsService.getTopic( lookup );
    }
    
    public Queue getQueue( String lookup ) throws JMSException
    {
        return m_jmsService.getQueue( lookup );
    }
    
    public TopicConnection createTopicConnection( TopicConnectionFactory factory ) throws JMSException
    {
        JMSServiceTopicConnectionProxy conn = null;
        
        // The cast assumes the factory came from the JMS service; any other connection type fails
        // here with ClassCastException before the flag is set.
        conn = (JMSServiceTopicConnectionProxy) factory.createTopicConnection();
        ( (JMSServiceConnectionProxy) conn ).allowPooledConnectionAccessToAllMethods( true );
        
        return conn;
    }
    
    public TopicConnection createTopicConnection( TopicConnectionFactory factory, String user, String password ) throws JMSException
    {
        JMSServiceTopicConnectionProxy conn = null;
        
        conn = (JMSServiceTopicConnectionProxy) factory.createTopicConnection( user, password );
        ( (JMSServiceConnectionProxy) conn ).allowPooledConnectionAccessToAllMethods( true );
        
        return conn;
    }
    
    public QueueConnection createQueueConnection( QueueConnectionFactory factory ) throws JMSException
    {
        JMSServiceQueueConnectionProxy conn = null;
        
        conn = (JMSServiceQueueConnectionProxy) factory.createQueueConnection();
        ( (JMSServiceConnectionProxy) conn ).allowPooledConnectionAccessToAllMethods( true );
        
        return conn;
    }
    
    public QueueConnection createQueueConnection( QueueConnectionFactory factory, String user, String password ) throws JMSException
    {
        JMSServiceQueueConnectionProxy conn = null;
        
        conn = (JMSServiceQueueConnectionProxy) factory.createQueueConnection( user, password );
        ( (JMSServiceConnectionProxy) conn ).allowPooledConnectionAccessToAllMethods( true );
        
        return conn;
    }
    
    /**
     * A null argument is a no-op. A non-null one must be a JMSServiceConnectionProxy, and the
     * service connection behind it is flagged invalid before it is torn down.
     */
    public void destroyConnection( Connection connProxy )
    {
        // make sure connection proxy isn't null
        if( connProxy == null )
        {
            return;
        }
        
        JMSServiceConnection conn = ( (JMSServiceConnectionProxy) connProxy ).getServiceConnection();
        
        // mark connection invalid and destroy it
        conn.setValid( false );
        conn.destroyConnection();
    }
    
    public Session getActualJmsSession( Session session ) throws JMSException
    {
        return ( (JMSServiceSession) session ).getActualSession();
    }
    
    /**
     * The XA resource is taken from the session either way. When the session isn't using XA, the
     * resource is cast to XAResourceImpl and limited to a single session before it is returned.
     */
    public XAResource getXaResourceFromSession( Session session )
    {
        XAResource xaResource = ( (JMSServiceSession) session ).getXAResource();
        
        if( !( (JMSServiceSession) session ).isUsingXA() )
        {
            ( (XAResourceImpl) xaResource ).setUseOnlyOneSession( true );
        }
        
        return xaResource;
    }
    
    /**
     * Returns null for a null proxy; otherwise returns the service connection behind the proxy,
     * typed as Object.
     */
    public Object getConnectionForProxy( Connection proxy )
    {
        Object obj = null;
        
        if( proxy != null )
        {
            obj = ( (JMSServiceConnectionProxy) proxy ).getServiceConnection();
        }
        
        return obj;
    }
    
    private JMSService m_jmsService = null;
    private Logger m_logger = LogChannelFactory.getChannel( "ejbContainer" ).getLogger();
    private static final String CLASS = ( CsfJmsManager.csfJmsManagerClass == null ? ( CsfJmsManager.csfJmsManagerClass = loadClass( "com.hp.mwlabs.as.services.ejb.CsfJmsManager" ) ) : CsfJmsManager.csfJmsManagerClass ).getName();
    
    /**
     * Class caches filled lazily through loadClass on first use, then reused by the ternaries
     * above.
     */
    static Class csfJmsManagerClass;
    static Class jmsServiceClass;
    
    
    /**
     * Resolves a class by name and turns the checked ClassNotFoundException into
     * NoClassDefFoundError, so field initialisers and the constructor can call it without a try
     * block.
     */
    static Class loadClass( String className )
    {
        try
        {
            return Class.forName( className );
        } catch( ClassNotFoundException e )
        {
            throw new NoClassDefFoundError( e.getMessage() );
        }    
    } //  static Class loadClass( String className )
    
} //public class CsfJmsManager implements JmsManager
