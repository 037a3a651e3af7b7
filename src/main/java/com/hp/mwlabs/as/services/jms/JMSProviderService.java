/*
 * Runs as a container service that hands out JMS topics, queues and pooled connection factories
 * for logical names held in the service's XML configuration. setServiceContext must run before
 * initializeService, which is followed by startService, stopService and destroyService.
 * Initialization loads the configuration repository and builds the connection pool and its
 * dead-connection monitor. Start runs them and registers this service with the reference resolver
 * so naming lookups reach getResource. Factories are cached per auth type, destination kind and
 * connection id, and the pool's object manager finds a factory by rebuilding the same key when it
 * must create a connection.
 */
package com.hp.mwlabs.as.services.jms;

import com.hp.mw.as.services.jms.JMSProvider;
import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.csf.Animatable;
import com.hp.mw.csf.Configuration;
import com.hp.mw.csf.ConfigurationException;
import com.hp.mw.csf.Service;
import com.hp.mw.csf.ServiceContext;
import com.hp.mw.csf.ServiceException;
import com.hp.mwlabs.as.services.jms.config.JMSConnectionConfig;
import com.hp.mwlabs.as.services.jms.config.JMSConnectionPoolConfig;
import com.hp.mwlabs.as.services.jms.config.JMSDestinationLookupConfig;
import com.hp.mwlabs.as.services.jms.config.JMSProviderConfig;
import com.hp.mwlabs.as.services.jms.jndi.JMSResourceProviderDescriptor;
import com.hp.mwlabs.common.util.objectpool.DefaultObjectDescription;
import com.hp.mwlabs.common.util.objectpool.ObjectDescription;
import com.hp.mwlabs.common.util.objectpool.ObjectManager;
import com.hp.mwlabs.common.util.objectpool.ObjectPool;
import com.hp.mwlabs.common.util.objectpool.ObjectPoolEntry;
import com.hp.mwlabs.common.util.objectpool.ObjectPoolException;
import com.hp.mwlabs.common.util.objectpool.ObjectRequest;
import com.hp.mwlabs.j2ee.naming.ReferenceResolver;
import com.hp.mwlabs.j2ee.naming.ResourceProvider;

import java.util.HashMap;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.jms.Topic;
import javax.jms.TopicConnectionFactory;
import javax.naming.Context;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.transaction.TransactionManager;

import org.w3c.dom.Document;

public class JMSProviderService implements Animatable, Service, JMSService, ResourceProvider 
{                                      
  private static final String CLASS = JMSProviderService.class.getName();
  private Logger m_logger = LogChannelFactory.getChannel(JMS_LOG_CHANNEL).getLogger();

  /**
   * Factory kinds passed to getConnectionFactory; any value other than TOPIC is treated as a queue
   * there.
   */
  public static final short TOPIC = 1;
  public static final short QUEUE = 2;

  /**
   * Cache of created factories keyed by createFactoryCacheKey, e.g. "Container_topic_c1"; every
   * access locks the map itself because the pool's object manager reads it as well as
   * getConnectionFactory.
   */
  private HashMap            m_connectionFactories    = new HashMap();
  private ServiceContext     m_context                = null;
  private Configuration      m_config                 = null;
  private JMSConnectionPool  m_connectionPool         = null;
  private JMSResourceProviderDescriptor       m_descriptor             = new JMSResourceProviderDescriptor();
  private ReferenceResolver  m_referenceResolver      = null;
  /**
   * Static so getTransactionManager can serve callers without a service instance; set in
   * startService and cleared in destroyService.
   */
  private static TransactionManager m_tm;
  private DeadJmsConnectionMonitor m_connectionMonitor = null;
  
  
  /**
   * Fails with configIsNull unless setServiceContext supplied a configuration. The repository must
   * be loaded before createConnectionPool, which reads the pool limits from it, and the monitor is
   * built around the pool just created.
   */
  public void initializeService() throws ServiceException
  {
    Document xDoc = null; // XML repository for this service.

    if (m_config == null)
      throw new ServiceException(CLASS,"configIsNull");

    xDoc = m_config.getDocument();
    
    // Initialize the JMSConfigurationRepositoryManager class.
    JMSConfigurationRepositoryManager.initializeConfigurationRepository(xDoc);

    // Create a JMS connection pool.
    createConnectionPool();

    m_connectionMonitor = new DeadJmsConnectionMonitor(m_connectionPool);
  }

  
  /**
   * Registration with the resolver is the last step, so lookups reach getResource only after the
   * pool is running and both services have been acquired.
   */
  public void startService() throws ServiceException
  {
      try 
      {
          m_connectionPool.start();
          m_connectionMonitor.start();
      }
      catch (ObjectPoolException ope) 
      {
        throw new ServiceException(CLASS, "cantStartPool",ope);
      }
      acquireReferenceResolver();
      acquireTransactionManager();
      m_referenceResolver.setResourceProvider( m_descriptor, m_context.getContextProxy() );
  }

  
  /**
   * Connections are destroyed and the pool stopped before the monitor stops; if stopping the pool
   * throws, the resolver deregistration and service releases below are skipped.
   */
  public void stopService() throws ServiceException 
  {
    try 
    {
      stopConnectionPool();
      m_connectionMonitor.stopRunning();
    }
    catch (ObjectPoolException ope) 
    {
      throw new ServiceException(CLASS, "cantStopPool",ope);
    }
   
    if ( m_referenceResolver != null ) {
      m_referenceResolver.removeResourceProvider(m_descriptor);
    
      m_context.releaseService(m_referenceResolver);
    }
    m_context.releaseService(m_tm);   
  }
  


  /**
   * Only drops references and closes nothing, so pooled connections are closed only if stopService
   * ran first.
   */
  public void destroyService() throws ServiceException 
  {
    m_connectionPool        = null;
    m_connectionFactories   = null;
    m_referenceResolver = null;
    m_connectionMonitor = null;
    m_tm = null;
  }
  
  
  public void setServiceContext(ServiceContext context) 
  {
    m_context = context;
    try 
    {
      synchronized (m_context) 
      {
        // The configuration is cloned while holding the context's lock; a ConfigurationException
        // is only printed and leaves m_config null, so initializeService later fails with
        // configIsNull.
        m_config = m_context.cloneConfiguration();
      }
    }
    catch(ConfigurationException e) 
    {
        e.printStackTrace();
    }
  }


  /**
   * The trimmed resource.name address is the lookup id, and a null, blank or unconfigured id
   * yields null. The lookup config's type chooses the resource: 1 topic, 2 queue, 3 topic factory,
   * 4 queue factory. For example, a type 4 entry with resource.authorization "Application" returns
   * the queue factory cached under "Application_queue_<connection id>". An unknown type is logged
   * and returns null, as does any JMSException.
   */
  public Object getResource(Reference ref, Context ctx)
  {
    Object resource = null;
    String lookupId = null;
    String authType = CONTAINER_AUTH;


    // Lookup Id = the name specified for the destination
    RefAddr addr = ref.get("resource.name");
    lookupId = (String)addr.getContent();

    if ( lookupId == null ) return null;

    // take out any breaks in the String
    lookupId = lookupId.trim();
    if ( lookupId.length() == 0 ) return null;

    if ( JMSConfigurationRepositoryManager.getLookupConfig(lookupId) == null ) return null;

    int type = JMSConfigurationRepositoryManager.getLookupConfig(lookupId).getType();
    
    try
    {
      switch(type)
      {
        case 1: // topic
          resource = getTopic(lookupId);
          break;
        case 2: // queue
          resource = getQueue(lookupId);
          break;
        case 3: // topic connection factory
          // Only factories depend on the auth type; destination lookups never read it.
          authType = getAuthType(ref);
          resource = getTopicConnectionFactory(lookupId, authType);
          break;
        case 4: // queue connection factory
          authType = getAuthType(ref); 
          resource = getQueueConnectionFactory(lookupId, authType);
          break;
        default:
          m_logger.warn("unknownType");
      }
    }
    catch(javax.jms.JMSException jmse)
    {
      m_logger.error("getResource",jmse);
      return null;
    }
      
    return resource;
  }
  
  /**
   * Returns the resource.authorization value, or CONTAINER_AUTH with two warnings naming the
   * resource when the reference has no such address.
   */
  protected String getAuthType(Reference ref) {
    // Get Auth Type. Default is 'Container'.
    RefAddr addr = null;
    
    String authType = CONTAINER_AUTH;
    addr = ref.get("resource.authorization");
    if(  addr != null ) {
        authType = (String)addr.getContent();
    } else {
      m_logger.warn( "noAuthSpecified1", ref.get( "resource.name" ).getContent() );
      m_logger.warn( "noAuthSpecified2" );
    }
    return authType;
  }
  
  public TopicConnectionFactory getTopicConnectionFactory(String lookupId, String authType) throws JMSException 
  {
    return (TopicConnectionFactory) getConnectionFactory(1, lookupId, authType);
  }
  
  public QueueConnectionFactory getQueueConnectionFactory(String lookupId, String authType) throws JMSException 
  {
    return (QueueConnectionFactory )getConnectionFactory(2, lookupId, authType);
  }
  
  /**
   * Throws cantGetConnId when the lookup has no connection configuration. The check-then-create
   * runs under the cache's lock, so concurrent callers with the same key share one factory
   * instance. Topic and queue factories use different keys, so one connection id can have both
   * kinds cached.
   */
  protected ConnectionFactory getConnectionFactory(int factoryType, String lookupId, String authType) throws JMSException 
  {
    JMSConnectionConfig connConfig = null;
    JMSServiceConnectionFactory cf = null;
    String cacheKey = null;
    connConfig = JMSConfigurationRepositoryManager.getConnectionConfigFromLookup(lookupId);

    if (connConfig == null) throw new JMSException(ResourceManager.formatString(CLASS, "cantGetConnId", lookupId));

    synchronized(m_connectionFactories)
    {
      if(factoryType == TOPIC)
      {
        cacheKey = createFactoryCacheKey(authType, "topic", connConfig.getId());
        cf = (JMSServiceConnectionFactory) m_connectionFactories.get(cacheKey);

        if(cf == null)
        {
          cf = new JMSServiceTopicConnectionFactory(m_connectionPool, m_context, connConfig, authType);
          m_connectionFactories.put(cacheKey, cf);

        }
      }
      else
      { // Queue
        cacheKey = createFactoryCacheKey(authType, "queue", connConfig.getId());
        cf = (JMSServiceConnectionFactory) m_connectionFactories.get(cacheKey);
        if(cf == null)
        {
          cf = new JMSServiceQueueConnectionFactory(m_connectionPool, m_context, connConfig, authType);
          m_connectionFactories.put(cacheKey, cf);
        }
      }
    }

    return cf;
  }
  
  
  /**
   * The destination name comes from the lookup's config, and the provider for that lookup turns it
   * into a Topic; a missing config gives cantGetTopicConfig.
   */
  public Topic getTopic(String lookup) throws JMSException 
  {
    JMSDestinationLookupConfig config = (JMSDestinationLookupConfig) JMSConfigurationRepositoryManager.getLookupConfig(lookup);
    if(config != null) 
      return getProviderForLookup(lookup).getTopic(config.getDestination());
    else
      throw new JMSException(ResourceManager.formatString(CLASS, "cantGetTopicConfig", lookup));
  }
  

  /**
   * Same path as getTopic, returning the provider's Queue for the configured destination name, or
   * cantGetQueueConfig when the lookup has no config.
   */
  public Queue getQueue(String lookup) throws JMSException 
  {
    JMSDestinationLookupConfig config = (JMSDestinationLookupConfig) JMSConfigurationRepositoryManager.getLookupConfig(lookup);
    if(config != null)
    {
       return getProviderForLookup(lookup).getQueue( config.getDestination() );
    }
    else
    {
      throw new JMSException(ResourceManager.formatString(CLASS, "cantGetQueueConfig", lookup));
    }
  }  
  

  /**
   * A ProviderCreationException is rethrown as a JMSException carrying only its message, so the
   * original stack trace is not kept.
   */
  protected JMSProvider getProviderForLookup(String lookup) throws JMSException 
  {
    JMSProviderConfig providerConfig = JMSConfigurationRepositoryManager.getProviderConfigFromLookup(lookup);
    JMSProvider provider = null;

    if (providerConfig == null) 
      throw new JMSException(ResourceManager.formatString(CLASS, "cantGetProviderId", lookup));

    try 
    {
      provider = JMSProviderFactory.getProvider(providerConfig.getId());
    }
    
    catch (ProviderCreationException pce) 
    {
      throw new JMSException(pce.getMessage());
    }

    return provider;
  }
    
  protected static TransactionManager getTransactionManager() {
    return m_tm;
  }

  private void acquireReferenceResolver() throws ServiceException
  {
    m_referenceResolver = (ReferenceResolver)m_context.acquireService(ReferenceResolver.class,-1,null);
  }
  
  
  private void acquireTransactionManager() throws ServiceException
  {
    m_tm = (TransactionManager)m_context.acquireService(TransactionManager.class,-1,null);
  }

  /**
  * Creates pool that is used to cache connections to different destinations.
  */
  private void createConnectionPool() 
  {
    JMSConnectionPoolConfig config = JMSConfigurationRepositoryManager.getConnectionPoolConfig();

    m_connectionPool = new JMSConnectionPool();
    m_connectionPool.setObjectManager(new JMSConnectionPoolManager());
    m_connectionPool.setObjectSelector(new JMSConnectionPoolSelector());
    m_connectionPool.setCacheLimit(config.getMaxPooled());
    m_connectionPool.setIdleTimeout(config.getIdleTimeout());
    m_connectionPool.setCheckOnAcquire(true); // must check Connection's status on acquire
    m_connectionPool.setCheckOnRelease(true); // must check Connection's status on release

  }
  
  /**
   * Each pooled connection is marked invalid before destroyConnection. If the pool later hands
   * these entries to the manager's destroyObject, which acts only on valid connections, they are
   * not closed a second time.
   */
  private void stopConnectionPool() throws ObjectPoolException 
  {
    Object[] conns = m_connectionPool.getObjects();
    if(conns != null) 
    {
      for(int i=0; i < conns.length; i++) {
        ((JMSServiceConnection)conns[i]).setValid(false);
        ((JMSServiceConnection)conns[i]).destroyConnection();
      }
    }
    m_connectionPool.stop();
  }

  /**
   * Joins the parts with underscores, e.g. ("Container", "queue", "c1") gives
   * "Container_queue_c1"; a null auth type is appended as the text "null".
   */
  private String createFactoryCacheKey(String authType, String factoryType, String connectionId) 
  {
    StringBuffer buf = new StringBuffer();
    buf.append(authType).append("_").
        append(factoryType).append("_").
        append(connectionId);

    return buf.toString();
  }
      
  
  /**
   * Object manager the pool calls to create, check and destroy JMSServiceConnections; as an inner
   * class it shares the service's factory cache.
   */
  private class JMSConnectionPoolManager implements ObjectManager 
  {
    private Logger m_managerLogger = LogChannelFactory.getChannel(JMS_LOG_CHANNEL).getLogger();

    /**
     * Builds the cache key from the request's PoolKey with the same scheme getConnectionFactory
     * uses, so a factory must already be cached under that key before the pool asks for a
     * connection. That factory then opens the connection. JMS failures and a null key both surface
     * as ObjectPoolExceptions.
     */
    public ObjectDescription createObject(ObjectRequest request) throws ObjectPoolException
    {
      JMSServiceConnectionFactory factory = null;
      JMSServiceConnection connection = null;
      PoolKey key = null;
      
      key = (PoolKey)request.getKey();
      
      if(key != null) 
      {
        synchronized(m_connectionFactories) 
        {
          String cacheKey = createFactoryCacheKey(key.getAuthType(), key.getType(), key.getId());
          factory = (JMSServiceConnectionFactory) m_connectionFactories.get(cacheKey);
        }
        
        try 
        {
          connection = factory.getJMSConnection(key);
        }
        
        catch(JMSException e) 
        {
          m_managerLogger.warn("cantCreateConnection", e.toString());
          throw new ObjectPoolException(CLASS, "cantCreateConnection", e);
        }
      }
      else 
      {
        m_managerLogger.error("nullKey");
        throw new ObjectPoolException(CLASS, "nullKey");
      }
      
      return new DefaultObjectDescription(connection, connection.getClass().getName(), key, -1, 0L);
    }

    
    /**
     * Runs on every acquire and release because the pool is set to check both, so a connection
     * marked invalid, for example by stopConnectionPool, fails the check.
     */
    public boolean checkObject(ObjectPoolEntry entry) 
    {
      JMSServiceConnection conn = (JMSServiceConnection) ((ObjectDescription)entry).getObject();
      if(conn == null) return false;
      else return conn.isValid();
    }


    /**
     * Acts only on valid connections. An enlisted connection is only marked invalid: its
     * transaction's synchronization closes it once the transaction ends. Any other connection has
     * its standard and XA connections closed; each failure is logged so the other close is still
     * tried.
     */
    public void destroyObject(ObjectPoolEntry entry) 
    {
      JMSServiceConnection conn = (JMSServiceConnection) ((ObjectDescription)entry).getObject();

      if(conn != null && conn.isValid())
      {

        if(conn.isEnlisted()) {
            conn.setValid(false);
        } else {
            try {
                conn.closeActualConnection();
            } catch (JMSException jmse) {
                m_managerLogger.warn("unableToCloseNonXa", jmse);
            }

            try {
                conn.closeXaConnection();
            } catch (JMSException jmse) {
                m_managerLogger.warn("unableToCloseXa", jmse);
            }
        }
      }
    }
  }
}
