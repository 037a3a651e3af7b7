package com.hp.mwlabs.j2ee.containers.ejb.mdb;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.as.services.ejb.ConfigurationRepositoryManager;
import com.hp.mwlabs.j2ee.Application;
import com.hp.mwlabs.j2ee.containers.ejb.EjbClassLoader;
import com.hp.mwlabs.j2ee.containers.ejb.EjbConfiguration;
import com.hp.mwlabs.j2ee.containers.ejb.EjbConfigurationRepository;
import com.hp.mwlabs.j2ee.containers.ejb.EjbContainerException;
import com.hp.mwlabs.j2ee.containers.ejb.ServiceRepository;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.DeploymentDescriptorCommon;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.DeploymentInfo;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.EjbJarDeploymentDescriptor;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.HpmwDeploymentDescriptor;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.MessageDrivenEjbDeploymentDescriptor;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.ProprietaryEJBDescriptor;
import com.hp.mwlabs.j2ee.containers.ejb.mdb.serversession.ServerSessionPool;
import com.hp.mwlabs.j2ee.containers.ejb.services.JmsManager;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * This class takes all the message-driven beans in a J2EE application (EAR) and configures
 * them. It also handles their redeployment and connection failover.
 */

public class MDBManager implements IMdbConstants
{
	// Our map of connection -> beans
	private HashMap m_connectionBeans;
	
	// Our map of application name -> connections, used to close them on redeployment.
	private HashMap m_applicationConnections; 
	
	/**
	 * Both fields are static, so every MDBManager constructed overwrites them for all instances
	 * and for the static getters.
	 */
	private static JmsManager m_jmsService; 
	private static MessageDrivenBeanPool m_beanPool;

    static Class mdbManagerClass; // Cached class reference

    /**
     * Resolved once during class initialisation and used as the resource key when formatting error
     * text; if the class cannot be found, loadClass turns that into a NoClassDefFoundError.
     */
    public static final String CLASS = (mdbManagerClass == null ? (mdbManagerClass = loadClass("com.hp.mwlabs.j2ee.containers.ejb.mdb.MDBManager")) : mdbManagerClass).getName();

	private Logger m_logger;

	private EjbConfigurationRepository m_ejbConfigurationRepository;

// Constructors

	public MDBManager(EjbConfigurationRepository configurationRepository) 
	{
		m_connectionBeans = new HashMap();
		m_applicationConnections = new HashMap();
	
		this.m_logger = com.hp.mw.common.util.logging.LogChannelFactory.getChannel("ejbContainer").getLogger();
	
		this.m_ejbConfigurationRepository = configurationRepository;

		m_jmsService = ServiceRepository.getJMSManager();

		// A pool failure is only logged so construction still completes; deployment later checks
		// for a missing pool.
		try 
			{ initializeBeanPool(); }
		catch (EjbContainerException e) 
			{ m_logger.critical("unableToCreateBeanPool", e.toString()); }		
	}

// Methods

	protected void initializeBeanPool() throws EjbContainerException 
	{
		m_beanPool = new MessageDrivenBeanPool(new MessageDrivenBeanPoolManager());
		// The "poolIdleTimeout" property must hold a Long, or this cast throws ClassCastException.
		Long idleTimeout = (Long) m_ejbConfigurationRepository.getMessageConfiguration().getProperty("poolIdleTimeout");
		int maxBeansCached = m_ejbConfigurationRepository.getMessageConfiguration().getIntProperty("poolCacheLimit");
		m_beanPool.setBeanIdleTimeout(idleTimeout);
		m_beanPool.setMaxBeansCachedLimit(maxBeansCached);
	}

	/**
	 * Entry point for the mdb manager to process all the DDs and beans in an EAR file.
	 * 
	 * @param allJarsInApp
	 */
	public void processMessageBeansInApplication(List allJarsInApp) throws EjbContainerException 
	{
		if(m_beanPool == null) 
		{
			m_logger.error("beanPoolNull");
			return;
		}
		
		// Get rid of any message-driven beans that were deployed before so we don't
		// get stuff in queues or topics already connected to our consumers.
		prepareForRedeployment(allJarsInApp);

		Iterator jars = allJarsInApp.iterator();
		
		DeploymentInfo deploymentInfo;
		EjbJarDeploymentDescriptor ejdd;
		HpmwDeploymentDescriptor hpmwDD;
		
		while(jars.hasNext()) 
		{
			deploymentInfo = (DeploymentInfo) jars.next();
			ejdd = deploymentInfo.getStandardDescriptor();
			hpmwDD = deploymentInfo.getProprietaryDescriptor();
			Vector vec = ejdd.getMessageDrivenBeans();
			
			for(Enumeration enumeration = vec.elements(); enumeration.hasMoreElements();) 
			{
				MessageDrivenEjbDeploymentDescriptor dd = (MessageDrivenEjbDeploymentDescriptor) enumeration.nextElement();

				// A missing descriptor skips only this bean; the other beans in the jar are still
				// processed.
				if(dd == null || hpmwDD == null) 
				{
					m_logger.error("ddIsNull");
					continue;
				}
				
				// make sure our bean name is not null for logging purposes
				String ejbName = ((DeploymentDescriptorCommon) dd).getEjbName();
				// The name is needed below as the log argument, the key for the proprietary
				// descriptor and the durable subscription name, so beans without one are skipped.
				if(ejbName == null || ejbName.equals(""))
				{
					m_logger.error("beanNameNull");
					continue;
				}
								
				EjbClassLoader classLoader;
				try 
				{
					classLoader = getClassLoaderForBean(deploymentInfo, dd.getTypeName());
					processMdb(dd, classLoader, hpmwDD.getBeanDescriptor(((DeploymentDescriptorCommon) dd).getEjbName()), deploymentInfo.getApplication());
				}
				catch (EjbContainerException e) 
				{ 
					m_logger.error("noClassLoader", ejbName, e.toString()); 
				}
			}
		}
	}
	
	/**
	 * Since we don't know if we're being redeployed or deployed for the first time, we'll have to 
	 * make sure that there is no message-driven bean residue from the past.
	 * 
	 * prepareForRedeployment evicts the application's beans from the bean pool and closes
	 * the connections deployed for the application.
	 *
	 * @param jars
	 */
	protected void prepareForRedeployment(List jars) throws EjbContainerException 
	{
		// All entries are taken to belong to one application, named by the first entry. An empty
		// list throws IndexOutOfBoundsException.
		DeploymentInfo deploymentInfo = (DeploymentInfo) jars.get(0);
		String appName = deploymentInfo.getApplication().getApplicationName();

		try 
		{
			// This won't do anything if it isn't necessary.
			m_beanPool.evictBeansForApplication(appName);
		
			// Close all connections.
			stopDeployedBeansForApplication(appName);
		}
		catch (EjbContainerException e) 
		{
			m_logger.error("cantPrepareForRedeployment", appName, e.toString());
			throw e;
		}
	}
	
	/**
	 * Work horse that sets up the connection details for all of our consumers.
	 * 
	 * @param dd
	 * @param classLoader
	 * @param configuration
	 * @param application
	 */
	protected void processMdb(MessageDrivenEjbDeploymentDescriptor dd, EjbClassLoader classLoader, ProprietaryEJBDescriptor configuration, Application application) 
	{
		MessageEjbBean bean = new MessageEjbBean(dd, classLoader, configuration, application);
		boolean success = true;

		// Do inbound connections for queues and topics.
		if(dd.isTopic())
		{
			if(!processTopicMdb(bean)) 
				success = false;
		}
		else
		{
			if(!processQueueMdb(bean))
				success = false;
		}
		
		// Only beans that reached a working consumer are recorded. A failed bean is in neither
		// map, so startAll, failover and redeployment cleanup never see it.
		if(success)
		{
			mapBeanToConnection(bean);
			mapApplicationToConnection(bean);
		}
		else 
			m_logger.error("unableToDeploy", ((DeploymentDescriptorCommon) dd).getEjbName(), configuration.getProperty("destinationId"));
	}

	   
	// Now to consumers via javax.jms package.
		
	protected boolean processTopicMdb(MessageEjbBean bean) 
	{		
		TopicConnection conn = null;
		ConnectionConsumer connectionConsumer = null;
		MessageDrivenEjbDeploymentDescriptor dd = bean.getDeploymentDescriptor();
		EjbConfiguration config = bean.getConfiguration();
		
		// Now go ahead and get the topics and create the consumers.
		String connectionFactoryId = (String) config.getProperty("connectionFactoryId");
		boolean useConnectionConsumer = config.getBooleanProperty("useConnectionConsumer");
		
		// Create a connection and if we're successful, set up JMS settings and store relevant 
		// data.
		 
		try 
		{ 
			conn = getTopicConnection(connectionFactoryId);
			bean.setConnection(conn);
		}
		catch (Exception e) 
		{ 
			m_logger.error("unableToCreateTopicConnection", ((DeploymentDescriptorCommon) dd).getEjbName(), e.toString());
			return false;
		}
			
		// If we have a connection consumer, lets process it. If not, then we'll 
		// just have to create the consumers ourselves.
		if(useConnectionConsumer)
			connectionConsumer = processConnectionConsumer(conn, dd, bean.getClassLoader(), config, bean.getApplication());

		// If we don't have a connection consumer, do this the old-fashioned way.
		if((connectionConsumer == null) && (!processNonConnectionConsumer(conn, bean))) 
		{
			try 
				{ conn.close(); }
			catch (JMSException jmse) 
				{ m_logger.warn("stopFailed", jmse); }
			return false;
		}

		return true;
	}

	private boolean processQueueMdb(MessageEjbBean bean) 
		{
			QueueConnection conn = null;
			ConnectionConsumer connectionConsumer = null;
			MessageDrivenEjbDeploymentDescriptor dd = bean.getDeploymentDescriptor();
			EjbConfiguration config = bean.getConfiguration();
			
			// Now go ahead and get the queues and create the consumers.
			String connectionFactoryId = (String) config.getProperty("connectionFactoryId");
			boolean useConnectionConsumer = config.getBooleanProperty("useConnectionConsumer");
			
			// Create a connection and if we're successful, set up JMS settings and store relevant 
			// data.
			 
			try 
			{ 
				conn = getQueueConnection(connectionFactoryId); 
				bean.setConnection(conn);
			}
			catch (Exception e) 
			{ 
				m_logger.error("unableToCreateQueueConnection", ((DeploymentDescriptorCommon) dd).getEjbName(), e.toString());
				return false;
			}
				
			// If we have a connection consumer, lets process it. If not, then we'll 
			// just have to create the consumers ourselves.
			if(useConnectionConsumer)
				connectionConsumer = processConnectionConsumer(conn, dd, bean.getClassLoader(), config, bean.getApplication());

			// If we don't have a connection consumer, do this the old-fashioned way.
			if((connectionConsumer == null) && (!processNonConnectionConsumer(conn, bean))) 
			{
				try 
					{ conn.close(); }
				catch (JMSException jmse) 
					{ m_logger.warn("stopFailed", jmse); }
				return false;
			}

			return true;
		}
		
	/**
	 * Any exception is logged and null is returned, which makes the caller fall back to a session
	 * listener.
	 */
	protected ConnectionConsumer processConnectionConsumer(TopicConnection conn, MessageDrivenEjbDeploymentDescriptor dd,  EjbClassLoader classLoader, EjbConfiguration config, Application application) 
	{
		ConnectionConsumer connConsumer = null;
		int maxMessages = config.getIntProperty("maxMessages");
				
		try 
		{
			// Tell the JMS connection where any oncoming messages come 
			// from: the topic.
			
			Topic topic = m_jmsService.getTopic((String) config.getProperty("destinationId"));
			ServerSessionPool serverSessionPool = new ServerSessionPool(conn, dd, classLoader, config, application);
			// Start first: a connection consumer is handed the messages already waiting, started or
			// not, and the server session of a connection not yet started leaves them unconsumed.
			conn.start();
				
			// Do a consumer connection and inform of the success/failure.
			if(dd.isDurable()) 
			{
				m_logger.info("durableMessage");
				// The EJB name is the durable subscription name. Together with the connection's
				// client id it identifies the subscription, so a redeployed bean with the same
				// name resumes it.
				connConsumer = conn.createDurableConnectionConsumer(topic, ((DeploymentDescriptorCommon) dd).getEjbName(), 
																	dd.getSelector(), serverSessionPool, maxMessages);
			}
			else 
				connConsumer = conn.createConnectionConsumer(topic, dd.getSelector(), serverSessionPool, maxMessages);

			if(connConsumer != null)
				m_logger.info("deployedTopicConnConsumer", ((DeploymentDescriptorCommon) dd).getEjbName(), topic);
			else
				m_logger.info("topicConnectionConsumerFailed", ((DeploymentDescriptorCommon) dd).getEjbName(), topic);
		} 
		catch (Exception e) 
		{ 
			m_logger.warn("topicConnectionConsumerError", ((DeploymentDescriptorCommon) dd).getEjbName(), e.toString()); 
		}
		
		return connConsumer;
	}
	
	protected ConnectionConsumer processConnectionConsumer(QueueConnection conn, MessageDrivenEjbDeploymentDescriptor dd,  EjbClassLoader classLoader, EjbConfiguration config, Application application) 
	{
		ConnectionConsumer connConsumer = null;
		int maxMessages = config.getIntProperty("maxMessages");
				
		try 
		{
			// Tell the JMS connection where any oncoming messages come 
			// from: the queue.
			Queue queue = m_jmsService.getQueue((String) config.getProperty("destinationId"));
			ServerSessionPool serverSessionPool = new ServerSessionPool(conn, dd, classLoader, config, application);
			// Start first, as for topics, or the messages already waiting stay unconsumed.
			conn.start();
			
			// Queues have no durable form, so there is one path here.
			connConsumer = conn.createConnectionConsumer(queue, dd.getSelector(), serverSessionPool, maxMessages);

			if(connConsumer != null)
				m_logger.info("deployedQueueConnConsumer", ((DeploymentDescriptorCommon) dd).getEjbName(), queue);
			else
				m_logger.info("queueConnectionConsumerFailed", ((DeploymentDescriptorCommon) dd).getEjbName(), queue);
		} 
		catch (Exception e) 
		{ m_logger.warn("queueConnectionConsumerError", e.toString()); }
		
		return connConsumer;
	}

	protected boolean processNonConnectionConsumer(TopicConnection conn, MessageEjbBean bean) 
	{
		MessageDrivenEjbDeploymentDescriptor dd = bean.getDeploymentDescriptor();
		EjbConfiguration config = bean.getConfiguration();

		// Create a session on the topic connection for this consumer to use to receive
		// from the topic.
		TopicSession session = null;
			
		try 
		{
			// Configure the session, configure the consumer, and make the connection.
			session = conn.createTopicSession(dd.getTransactedSession(), dd.getAckSemantics());
			bean.setupTxAttribute(session);
			Topic topic = m_jmsService.getTopic((String) config.getProperty("destinationId"));
			TopicSubscriber subscriber = null; 

			// Based on the scenario, need to determine what type of subscriber
			// we want to use to receive the message from the topic.
			if(dd.isDurable()) 
			{
				m_logger.info("durableMessage");
					
				// The final false is noLocal, so messages published on this same connection are
				// still delivered.
				if(dd.hasSelector())
					subscriber = session.createDurableSubscriber(topic, ((DeploymentDescriptorCommon) dd).getEjbName(), dd.getSelector(), false);
				else
					subscriber = session.createDurableSubscriber(topic, ((DeploymentDescriptorCommon) dd).getEjbName());
			}
			else 
			{
				m_logger.info("nonDurableMessage");
					
				if(dd.hasSelector())
					subscriber = session.createSubscriber(topic, dd.getSelector(), false);
				else
					subscriber = session.createSubscriber(topic);
			}
				
			// Messages reach the listener only after the connection is started, which startAll or
			// failover does later.
			subscriber.setMessageListener(bean);
			m_logger.info("deployedTopicBean", ((DeploymentDescriptorCommon) dd).getEjbName(), config.getProperty("destinationId")); 
		}
		catch (Exception e) 
		{ 
			m_logger.error("undeployableTopicBean", ((DeploymentDescriptorCommon) dd).getEjbName()); 
			return false;
		}
		
		return true;
	}

	protected boolean processNonConnectionConsumer(QueueConnection conn, MessageEjbBean bean) 
	{
		MessageDrivenEjbDeploymentDescriptor dd = bean.getDeploymentDescriptor();
		EjbConfiguration config = bean.getConfiguration();

		QueueSession session = null;
			
		try 
		{
			// Configure the session, configure the consumer, and make the connection.
			session = conn.createQueueSession(dd.getTransactedSession(), dd.getAckSemantics());
			bean.setupTxAttribute(session);
			Queue queue = m_jmsService.getQueue((String) config.getProperty("destinationId"));
			QueueReceiver receiver = null; 

			// Based on the scenario, need to determine what type of queue receiver
			// we want to use to receive the message from the queue.
			if(dd.hasSelector())
				receiver = session.createReceiver(queue, dd.getSelector());
			else
				receiver = session.createReceiver(queue);
				
			receiver.setMessageListener(bean);
			m_logger.info("deployedQueueBean", ((DeploymentDescriptorCommon) dd).getEjbName(), config.getProperty("destinationId"));
		}
		catch (Exception e) 
		{ 
			m_logger.error("undeployableQueueBean", ((DeploymentDescriptorCommon) dd).getEjbName());
			return false;
		}
		
		return true;
	}

	/**
	 * Retrieves a TopicConnection from the service adapter.
	 * 
	 * @param connectionFactoryId
	 * @return
	 * @throws JMSException
	 */
	public TopicConnection getTopicConnection(String connectionFactoryId) throws JMSException 
	{
		TopicConnectionFactory tcf = m_jmsService.getTopicConnectionFactory(connectionFactoryId);
		return m_jmsService.createTopicConnection(tcf);
	}
	
	/**
	 * Retrieves a QueueConnection from the service adapter.
	 * 
	 * @param connectionFactoryId
	 * @return
	 * @throws JMSException
	 */
	public QueueConnection getQueueConnection(String connectionFactoryId) throws JMSException 
	{
		QueueConnectionFactory qcf = m_jmsService.getQueueConnectionFactory(connectionFactoryId);
		return m_jmsService.createQueueConnection(qcf);
	}
	
// Redeployment and protected classes/methods
	
	/**
	 * Closes all connections deployed for the given application.
	 * 
	 * @param applicationName
	 * @throws EjbContainerException
	 */
	private void stopDeployedBeansForApplication(String applicationName) throws EjbContainerException 
	{
		// When both maps are locked, the application map is taken before the connection map.
		synchronized(m_applicationConnections)
		{
			List conns = (List) m_applicationConnections.get(applicationName);
			
			if(conns != null)
			{
				synchronized(this.m_connectionBeans) 
				{ 
					// The first close that fails throws out of the loop. Later connections in the
					// list stay open and the application entry is kept.
					for(int pos = 0, size = conns.size(); pos < size; pos++)
					{
						try
						{
							((javax.jms.Connection) conns.get(pos)).close();
							m_connectionBeans.remove(m_jmsService.getConnectionForProxy((javax.jms.Connection) conns.get(pos)));
						}
						catch (JMSException jmse) 
							{ throw new EjbContainerException(ResourceManager.formatString(CLASS, "unableToCloseConnection", jmse.toString())); }
					}
				}

				m_applicationConnections.remove(applicationName);
			}
		}
	}
		
	/**
	 * Creates the classloader for the specified bean. This classloader
	 * can be used to try to load an object given a class name.
	 * 
	 * @param deploymentInfo
	 * @param ejbClass
	 * @return
	 * @throws EjbContainerException
	 */
	private EjbClassLoader getClassLoaderForBean(DeploymentInfo deploymentInfo, String ejbClass) throws EjbContainerException 
		{ return ServiceRepository.getEjbClassLoaderFactory().createEjbClassLoader(deploymentInfo.getApplication(), deploymentInfo.getJarFile(), ejbClass, 3, 
																				   ConfigurationRepositoryManager.getServiceDefault().supportsHotReDeployment()); }

	private void mapBeanToConnection(MessageEjbBean bean)
	{  
		if(bean == null)
			return;
			
		Connection conn = bean.getConnection();
		
		if(conn != null)
		{
			// The map key is the id the JMS service returns for the connection. A connection
			// without an id leaves the bean out of the map.
			Object connId = m_jmsService.getConnectionForProxy(conn);
			
			if(connId != null) 
			{
				synchronized(m_connectionBeans) 
				{
					List connBeans = (List) m_connectionBeans.get(connId);
				
					// The first bean mapped to a connection installs its exception listener, so
					// that bean's failover settings apply to every bean sharing the connection.
					if(connBeans == null) 
					{
						connBeans = new ArrayList();
						m_connectionBeans.put(connId, connBeans);
						setExceptionListener(bean);
					}

					connBeans.add(bean);
				}
			}
		}
	}
		
	private void mapApplicationToConnection(MessageEjbBean bean)
	{
		if(bean == null)
			return;

		Connection conn = bean.getConnection();
			
		if(conn != null)
		{
			synchronized(m_applicationConnections) 
			{
				Application app = bean.getApplication();
				
				if(app == null) 
				{
					m_logger.warn("applicationIsNull");
					return;
				}

				String appName = app.getApplicationName();
				List appConns = (List) m_applicationConnections.get(appName);
				
				if(appConns == null) 
				{
					appConns = new ArrayList();
					m_applicationConnections.put(appName, appConns);
				}
				
				appConns.add(conn);
			}
		}
	}
	
	/**
	 * Starts all connections on our list.
	 *
	 */
	public void startAll() 
	{
		synchronized(m_connectionBeans) 
		{
			if(m_connectionBeans == null)
				return;
				
			Iterator iter = m_connectionBeans.values().iterator();
			
			if(iter == null)
				return;
				
			while(iter.hasNext()) 
			{
				List connBeans = (List) iter.next();
				
				// Every bean in one list shares a connection id, so starting the first bean's
				// connection covers the group.
				if(connBeans != null && connBeans.size() >= 1) 
				{
					// All beans on this will of course be the same connection.
					Connection conn = ((com.hp.mwlabs.j2ee.containers.ejb.mdb.MessageEjbBean) connBeans.get(0)).getConnection();
		
					if(conn != null) 
					{
						try 
							{ conn.start(); }
						catch (JMSException jmse) 
							{ m_logger.error("startFailed", jmse.toString()); }
					}
				}
			}
		}
	}

	/**
	 * Stops all connections established as consumers, closing them, so that no failover starts
	 * them again when the JMS server goes down after the container.
	 *
	 */
	public void stopAll() 
	{
		synchronized(this.m_connectionBeans) 
		{
			if(this.m_connectionBeans == null)
				return;
				
			Iterator iter = this.m_connectionBeans.values().iterator();
			
			if(iter == null)
				return;
				
			while(iter.hasNext()) 
			{
				List connBeans = (List) iter.next();
				
				if(connBeans != null && connBeans.size() >= 1) 
				{
					Connection conn = ((com.hp.mwlabs.j2ee.containers.ejb.mdb.MessageEjbBean) connBeans.get(0)).getConnection();
		
					if(conn != null) 
					{
						try 
							{ conn.close(); }
						catch (JMSException jmse) 
							{ m_logger.warn("stopFailed", jmse); }
					}
				}
			}
		}
	}
	
	/**
	 * This is the live map, not a copy; callers that walk it should synchronise on it, as the
	 * methods here do.
	 */
	public HashMap getConnections()
		{ return this.m_connectionBeans; }
	
	// Connection failover listener classes.
	
	// Entry points for listener stuff 
	
	protected boolean setExceptionListener(MessageEjbBean bean) 
	{
		Connection conn = bean.getConnection();
		EjbConfiguration config = bean.getConfiguration();

		boolean connectionFailoverEnabled = config.getBooleanProperty("connectionFailoverEnabled");

		try 
		{
			// With failover disabled, a broken connection is only reported and no reconnect is
			// attempted.
			if(connectionFailoverEnabled) 
				conn.setExceptionListener(new MdbExceptionListener(conn, config));
			else 
				m_logger.info("failoverDisabled", ((DeploymentDescriptorCommon) bean.getDeploymentDescriptor()).getEjbName());
		}
		catch (JMSException jmse) 
		{
			m_logger.warn("unableToSetExceptionListener", ((DeploymentDescriptorCommon) bean.getDeploymentDescriptor()).getEjbName(), jmse);
			return false;
		}

		return true;
	}

	public static JmsManager getJmsServiceAdapter()
	{
		return m_jmsService;
	}

	public static MessageDrivenBeanPool getBeanPool() 
		{ return m_beanPool; }

	/**
	 * Inner class: it uses the manager's maps, JMS service and deployment methods directly.
	 */
	class MdbExceptionListener implements ExceptionListener 
	{
		private Logger m_listenerLogger = LogChannelFactory.getChannel("ejbContainer").getLogger();
		private Connection m_conn = null;
		private long m_initialDelay = 60000L;
		private long m_secondaryDelay = 300000L;
		private int m_initialAttempts = 5;
		/**
		 * -1 means retry without limit. All these defaults are replaced by configuration in the
		 * constructor.
		 */
		private int m_maxRetryAttempts = -1;

		public MdbExceptionListener(Connection conn, EjbConfiguration config) 
		{
			getConfigurationInfo(config);
			m_conn = conn;
		}
		
		public void onException(JMSException jmse) 
		{
			MessageEjbBean bean = null;
			List connBeans = null;
			int counter = 0;
			boolean success = false;

			this.m_listenerLogger.error("onException", jmse.toString());

			if(this.m_conn == null) 
			{
				this.m_listenerLogger.error("nullConnection");
				return;
			}
			
			// The broken connection is torn down first; a failure here is logged and ignored so
			// the reconnect still runs.
			try 
				{ m_jmsService.destroyConnection(m_conn); }
			catch (Throwable e) 
				{ this.m_listenerLogger.warn("errorDestroyingConnection"); }
			
 			// The map lock is taken only to read the bean list, so startAll, stopAll and mapping
 			// new beans do not wait while failover sleeps between attempts.
 			synchronized(this) 
 			{
 				// counter is raised before the comparison. With maxAttempts 3 the loop runs at
 				// most three passes (counter 1, 2, 3); with -1 it runs until one pass succeeds.
 				while(!success && (counter++ < m_maxRetryAttempts || m_maxRetryAttempts == -1)) 
 				{
 					// The old connection still keys the map until finalizeDeployment runs, so
 					// every pass finds the same bean list.
 					synchronized(m_connectionBeans) 
 						{ connBeans = (List) m_connectionBeans.get(m_jmsService.getConnectionForProxy(this.m_conn)); }
	
	 				if(connBeans == null || connBeans.size() < 1) 
	 				{
	 					this.m_listenerLogger.warn("noBeansToRedeploy");
	 					return;
	 				}

	 				int size = connBeans.size();
	 
					// cycle through the connection beans and try to re-deploy.
					for(int pos = 0; pos < size; pos++) 
					{
						bean = (MessageEjbBean) connBeans.get(pos); 
						
						if(bean == null) 
						{
							this.m_listenerLogger.error("beanIsNull");
							continue;
						}
						
						MessageDrivenEjbDeploymentDescriptor dd = (MessageDrivenEjbDeploymentDescriptor) bean.getDeploymentDescriptor();
						
						if(dd == null) 
						{
							this.m_listenerLogger.error("ddIsNull");
							continue;
						}												

						// Basically, as soon as we hit a failure... try again later. 
						if(!(success = redeploy(bean, dd))) 
							break;
					}
					
					if(!success)
						sleep(counter);
 				}
 			}
			
			// bean is the last one handled in the final pass. On success, its new connection
			// replaces the old one in both maps and is started.
			finalizeDeployment(bean.getConnection(), connBeans, success);
		}

		private boolean redeploy(MessageEjbBean bean, MessageDrivenEjbDeploymentDescriptor dd) 
		{
			boolean success = false;
			this.m_listenerLogger.info("attemptingToDeploy", ((DeploymentDescriptorCommon) dd).getEjbName());

			// A connection opened for this bean in an earlier pass is closed before a new one is made.
			Connection previous = bean.getConnection();
			if(previous != null && previous != this.m_conn)
			{
				try 
					{ previous.close(); }
				catch (JMSException e) 
					{ this.m_listenerLogger.warn("stopFailed", e); }
			}

			try 
			{
				if(dd.isTopic())
					success = processTopicMdb(bean);
				else
					success = processQueueMdb(bean);
				
				// The new connection gets its own listener, so a later failure starts failover
				// again. This listener stays tied to the old connection.
				if(success) 
					setExceptionListener(bean);
			}
			catch (Throwable t) 
			{
				this.m_listenerLogger.warn("exceptionRedeploying", t.toString());
				success = false;
			}
			
			return success;
		}
		
		private void finalizeDeployment(Connection conn, List connBeans, boolean success) 
		{
			if(success) 
			{
				updateMapsWithNewConnection(conn, connBeans);
				startJmsConnection(conn);
			}
			else 
				this.m_listenerLogger.info("givingUp");
		}

		/**
		 * With initialAttempts 5, initialDelay 60000 and secondaryDelay 300000, attempts 1 to 4
		 * wait 60 s and later attempts wait 300 s. If maxAttempts is 10, attempt 10 does not wait
		 * and the loop ends. An initialAttempts of -1 keeps the initial delay for every attempt.
		 */
		private void sleep(int attemptCounter) 
		{
			try 
			{
				// Past the initial attempts, wait the secondary delay while retries remain;
				// otherwise wait the initial delay. Notify our monitor object before waiting.
				if ((attemptCounter >= m_initialAttempts) && (m_initialAttempts != -1)) 
				{
					if((attemptCounter < m_maxRetryAttempts) || (m_maxRetryAttempts == -1)) 
					{
						// notify needs the map's monitor, so it is taken just for the call. It
						// wakes at most one thread waiting on the map.
						synchronized(m_connectionBeans) { m_connectionBeans.notify(); }
						Thread.currentThread().sleep(m_secondaryDelay);
					}
				}
				else 
				{
					synchronized(m_connectionBeans) { m_connectionBeans.notify(); }
					Thread.currentThread().sleep( m_initialDelay);
				}
			}
			catch ( InterruptedException e ) 
				{ m_listenerLogger.debug("sleepInterrupted", e.toString()); }
		}

		private boolean startJmsConnection(Connection conn) 
		{
			try 
				{ conn.start(); }
			catch (JMSException e) 
			{ 
				this.m_listenerLogger.warn("unableToStart"); 
				return false;
			}
			
			return true;
		}
		
		private void updateMapsWithNewConnection(Connection conn, List connBeans) 
		{
			// The conn is the new connection that we've retrieved via JMS
			// but the map is keyed by the id the service adapter returns for it.
 			synchronized(m_connectionBeans) 
 			{
 				// The old key is derived from the connection this listener was built with, so it
 				// matches the entry made when that connection was first mapped.
 				m_connectionBeans.remove(m_jmsService.getConnectionForProxy(this.m_conn));
 				m_connectionBeans.put(m_jmsService.getConnectionForProxy(conn), connBeans);
 			}
 			
 			// For the deployed application of each bean, replace the old
 			// connection in its list with the new one.
 			if(connBeans != null) 
				synchronized(m_applicationConnections) 
				{
					for(int index = 0, size = connBeans.size(); index < size; index++)
					{
						String appName = ((MessageEjbBean) connBeans.get(index)).getApplication().getApplicationName();
						List appConns = (List) m_applicationConnections.get(appName);
						if(appConns == null)
							continue;
						// indexOf relies on the connection's equals. Lists that do not hold the
						// old connection are left unchanged.
						int pos = appConns.indexOf(this.m_conn);
						
						if(pos != -1)
							appConns.set(pos, conn);
					}
				}
		}
		
		private void getConfigurationInfo(EjbConfiguration config) 
		{
			// Configuration replaces every default, so these four properties must be present in
			// the bean's configuration.
			this.m_initialDelay = config.getLongProperty("initialDelay");
			this.m_secondaryDelay = config.getLongProperty("secondaryDelay");
			this.m_initialAttempts = config.getIntProperty("initialAttempts");
			this.m_maxRetryAttempts= config.getIntProperty("maxAttempts");
		}
	}

    static Class loadClass(String className)
    {
        try
        {

            return Class.forName(className);
        }
        catch(ClassNotFoundException notFound)
        {
            throw new NoClassDefFoundError(notFound.getMessage());
        }
    }
}
