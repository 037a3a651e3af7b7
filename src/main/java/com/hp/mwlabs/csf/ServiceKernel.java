/*
 * Boots the server from one XML file. The constructor parses the file and takes the server name.
 * start registers the built-in services, then walks the root's children in document order: it
 * instantiates and starts each service element and hands each deployment element to the service it
 * names. stop tears the hosted services down in reverse order. Every service lives in one
 * insertion-ordered map that both name and type lookups use. Each hosted service gets a Context
 * that passes lookups back to the kernel, and an Agent proxy over the platform MBean server.
 */
package com.hp.mwlabs.csf;

import com.arjuna.ats.arjuna.common.ObjectStoreEnvironmentBean;
import com.arjuna.common.internal.util.propertyservice.BeanPopulator;
import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.xml.DomUtils;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.csf.AccessManager;
import com.hp.mw.csf.Agent;
import com.hp.mw.csf.Animatable;
import com.hp.mw.csf.Configuration;
import com.hp.mw.csf.ConfigurationException;
import com.hp.mw.csf.ConfigurationManager;
import com.hp.mw.csf.Kernel;
import com.hp.mw.csf.Service;
import com.hp.mw.csf.ServiceContext;
import com.hp.mw.csf.ServiceException;
import com.hp.mw.security.AccessProvider;
import com.hp.mwlabs.as.services.ejb.EjbService;
import com.hp.mwlabs.as.util.TempDirectoryManager;
import com.hp.mwlabs.common.net.ClasspathURLStreamHandlerProvider;
import com.hp.mwlabs.j2ee.naming.ReferenceResolver;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * <code>ServiceKernel</code> is the server's start. It reads the server configuration, creates the
 * services the hosted services acquire, then gives each configured service its context and
 * configuration and initializes and starts it, in the order of the configuration, and deploys
 * each deployment through the EJB service it names. <code>stop</code>
 * stops and destroys them in reverse order.
 *
 * <pre>
 * &lt;server name="jmx-domain"&gt;
 *   &lt;service name="..." class="..."&gt; service configuration element &lt;/service&gt; ...
 *   &lt;deployment service="ejb"&gt; &lt;jar uri="..." application="..." id="..."/&gt; &lt;/deployment&gt;
 * &lt;/server&gt;
 * </pre>
 */
public class ServiceKernel implements Kernel, AccessManager {
  private static final String CLASS = ServiceKernel.class.getName();
  private static Logger m_logger = LogChannelFactory.getChannel().getLogger();

  private final Document m_serverConfig;
  private final String m_name;
  /** Every service by name: the kernel's own first, then the configured ones. */
  private final Map m_services = new LinkedHashMap();
  /**
   * Holds only the services created from service elements, in start order. stop drains this list
   * from the end, so the built-in services are never stopped or destroyed through it.
   */
  private final List m_hosted = new ArrayList();
  private final MBeanServer m_mbeanServer = ManagementFactory.getPlatformMBeanServer();
  private AccessProvider m_accessProvider;

  public ServiceKernel(File serverConfig) throws Exception {
    m_serverConfig = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(serverConfig);
    m_name = m_serverConfig.getDocumentElement().getAttribute("name");
  }

  public static void main(String[] args) throws Exception {
    // The JVM finds URL scheme providers on its own class path only, not in the class loader of a
    // launcher such as mvn exec:java.
    URL.setURLStreamHandlerFactory(new ClasspathURLStreamHandlerProvider());
    final ServiceKernel kernel = new ServiceKernel(new File(args.length > 0 ? args[0] : "conf/server.xml"));
    // The hook stops the services when the JVM exits. Because stop is synchronized, it waits for a
    // start that is still in progress.
    Runtime.getRuntime().addShutdownHook(new Thread() {
      public void run() {
        kernel.stop();
      }
    });
    kernel.start();
    m_logger.info("serverStarted", kernel.getEmbeddorName());
    // Joining its own thread never returns, which keeps the main thread alive until the JVM exits.
    Thread.currentThread().join();
  }

  public synchronized void start() throws Exception {
    // The built-ins go into the map before any configured service, so every hosted service can
    // acquire them from initializeService onward.
    createKernelServices();
    for (Node node = m_serverConfig.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node instanceof Element && node.getNodeName().equals("service")) {
        Element element = (Element) node;
        // The class needs an accessible no-argument constructor. A failure here ends start, and
        // the services started so far stay in m_hosted for stop to tear down.
        Object service = Class.forName(element.getAttribute("class")).getDeclaredConstructor().newInstance();
        String name = element.getAttribute("name");
        // A later element with the same name replaces the earlier one for lookup by name, but both
        // stay in m_hosted and both are stopped.
        m_services.put(name, service);
        m_hosted.add(service);
        // An object that is neither Service nor Animatable is still registered and can be
        // acquired. Each lifecycle step runs only for the interface the object implements, and
        // context and initialization always come before start.
        if (service instanceof Service) {
          ((Service) service).setServiceContext(new Context(name, service, configurationOf(element)));
          ((Service) service).initializeService();
        }
        if (service instanceof Animatable) {
          ((Animatable) service).startService();
        }
        m_logger.info("serviceStarted", name);
      } else if (node instanceof Element && node.getNodeName().equals("deployment")) {
        String service = ((Element) node).getAttribute("service");
        // The whole deployment element is serialized and passed as text, and the named service
        // must be an EjbService for the cast to work. A false result is only logged, so the
        // remaining elements are still processed.
        if (!((EjbService) acquireService(service)).deploy(DomUtils.writeElement((Element) node))) {
          m_logger.error("deploymentFailed", service, DomUtils.writeElement((Element) node));
        }
      }
    }
  }

  /** Stops and destroys the started services in reverse order. */
  public synchronized void stop() {
    // Removing from the end while walking backwards empties the list, so a second stop finds
    // nothing. A failure in one service is logged and the rest still stop.
    for (int i = m_hosted.size() - 1; i >= 0; i--) {
      Object service = m_hosted.remove(i);
      try {
        if (service instanceof Animatable) {
          ((Animatable) service).stopService();
        }
        if (service instanceof Service) {
          ((Service) service).destroyService();
        }
      } catch (Exception e) {
        m_logger.error("serviceStopFailed", service, e);
      }
    }
    // The pool is shut down only after every hosted service has stopped, so services can still
    // hand tasks to the executor while they stop.
    Object executor = m_services.get("executor");
    if (executor != null) {
      ((PooledExecutor) executor).shutdown();
    }
    // Clearing the map makes every later acquireService fail, for the built-in services too.
    m_services.clear();
  }

  /** The services every hosted service may acquire. */
  private void createKernelServices() {
    // The default, communication and state object stores all share one directory under the
    // temporary directory.
    String store = TempDirectoryManager.getTempDirPath() + File.separator + "tx-object-store";
    BeanPopulator.getDefaultInstance(ObjectStoreEnvironmentBean.class).setObjectStoreDir(store);
    BeanPopulator.getNamedInstance(ObjectStoreEnvironmentBean.class, "communicationStore").setObjectStoreDir(store);
    BeanPopulator.getNamedInstance(ObjectStoreEnvironmentBean.class, "stateStore").setObjectStoreDir(store);
    m_services.put("transaction-manager", com.arjuna.ats.jta.TransactionManager.transactionManager());
    m_services.put("user-transaction", com.arjuna.ats.jta.UserTransaction.userTransaction());
    m_services.put("executor", new PooledExecutor());
    m_services.put("jaxp", new JaxpService());
    m_services.put("reference-resolver", new ReferenceResolver());
  }

  /** A private document holding the first element of a service's configuration. */
  private static Document configurationOf(Element service) throws Exception {
    // Only the first child element is copied; text, comments and any further elements are dropped.
    // A service element with no child element yields an empty document.
    Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    for (Node node = service.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node instanceof Element) {
        // A deep import copies the element into the new document, so the service's configuration
        // no longer shares nodes with the server configuration.
        document.appendChild(document.importNode(node, true));
        break;
      }
    }
    return document;
  }

  public String getEmbeddorName() {
    return m_name;
  }

  /**
   * @return the first service of the given type
   */
  public synchronized Object acquireService(Class type) throws ServiceException {
    // The walk follows insertion order, so a built-in wins over a configured service of the same
    // type, and an earlier configured service wins over a later one.
    for (Iterator i = m_services.values().iterator(); i.hasNext();) {
      Object service = i.next();
      if (type.isInstance(service)) {
        return service;
      }
    }
    throw new ServiceException(CLASS, ResourceManager.formatString(CLASS, "noSuchService", type.getName()));
  }

  public synchronized Object acquireService(String name) throws ServiceException {
    Object service = m_services.get(name);
    // An absent name, or any name after stop has cleared the map, throws.
    if (service == null) {
      throw new ServiceException(CLASS, ResourceManager.formatString(CLASS, "noSuchService", name));
    }
    return service;
  }

  public void register(AccessProvider provider) {
    m_accessProvider = provider;
  }

  /**
   * The context of one hosted service.
   */
  private class Context implements ServiceContext, ConfigurationManager {
    private final String m_fullName;
    private final Object m_service;
    /**
     * cloneConfiguration and updateConfiguration synchronize on the context and each makes a deep
     * copy, so no caller shares a DOM tree with the context or with another caller.
     */
    private Document m_document;
    private final Agent m_agent;

    Context(String fullName, Object service, Document document) {
      m_fullName = fullName;
      m_service = service;
      m_document = document;
      // Each context has its own handler, so each service tracks and unregisters only the MBeans
      // it registered through its own agent.
      m_agent = (Agent) Proxy.newProxyInstance(Agent.class.getClassLoader(), new Class[] {Agent.class},
          new AgentHandler());
    }

    public Object acquireService(Class type, int timeout, Object hint) throws ServiceException {
      // The timeout and the hint are ignored; the lookup is immediate and by type alone.
      return ServiceKernel.this.acquireService(type);
    }

    public Object acquireService(String name) throws ServiceException {
      return ServiceKernel.this.acquireService(name);
    }

    public void releaseService(Object service) {
    }

    public synchronized Configuration cloneConfiguration() {
      final Document copy = (Document) m_document.cloneNode(true);
      return new Configuration() {
        public Document getDocument() {
          return copy;
        }
      };
    }

    public synchronized void updateConfiguration(Configuration configuration) {
      m_document = (Document) configuration.getDocument().cloneNode(true);
    }

    public ConfigurationManager getConfigurationManager() {
      return this;
    }

    public AccessManager getAccessManager() {
      return ServiceKernel.this;
    }

    public Agent getAgent() {
      return m_agent;
    }

    public Kernel getKernel() {
      return ServiceKernel.this;
    }

    public String getFullName() {
      return m_fullName;
    }

    public Object getContextProxy() {
      return m_service;
    }
  }

  /**
   * The platform MBean server, remembering the names its service registers.
   */
  private class AgentHandler implements InvocationHandler {
    private final List m_names = new ArrayList();

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      // unregisterMBeans is not an MBeanServer method, so it is handled here. Names are
      // unregistered newest first, and a name already gone from the server is skipped.
      if (method.getName().equals("unregisterMBeans")) {
        synchronized (m_names) {
          for (int i = m_names.size() - 1; i >= 0; i--) {
            if (m_mbeanServer.isRegistered((ObjectName) m_names.get(i))) {
              m_mbeanServer.unregisterMBean((ObjectName) m_names.get(i));
            }
          }
          m_names.clear();
        }
        return null;
      }
      Object result;
      try {
        // Unwrapping the InvocationTargetException lets callers see the MBean server's own
        // exception, such as InstanceNotFoundException.
        result = method.invoke(m_mbeanServer, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      synchronized (m_names) {
        // A name is added only after a register or create call returns, and an explicit
        // unregisterMBean through the agent drops that name, so unregisterMBeans does not try it
        // again.
        if (result instanceof ObjectInstance
            && (method.getName().equals("registerMBean") || method.getName().equals("createMBean"))) {
          m_names.add(((ObjectInstance) result).getObjectName());
        } else if (method.getName().equals("unregisterMBean")) {
          m_names.remove(args[0]);
        }
      }
      return result;
    }
  }
}
