package com.hp.mwlabs.j2ee.containers.ejb;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.common.naming.spi.url.URLContextProvider;
import com.hp.mwlabs.j2ee.Application;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.DeploymentDescriptor;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.DeploymentDescriptorCommon;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.ProprietaryEJBDescriptor;
import com.hp.mwlabs.j2ee.containers.ejb.security.CurrentSubject;
import com.hp.mwlabs.j2ee.containers.ejb.security.CurrentSubjectManager;
import com.hp.mwlabs.j2ee.containers.ejb.services.TransportReferenceGenerator;
import com.hp.mwlabs.j2ee.containers.ejb.util.EjbMethodKey;
import com.hp.mwlabs.j2ee.containers.naming.java.JavaContext;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Hashtable;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBMetaData;
import javax.ejb.EnterpriseBean;
import javax.ejb.HomeHandle;
import javax.transaction.TransactionManager;

/**
 * Abstract base class for all HomeLogic objects.
 * This class is the parent of all the Home Logic objects and
 * provides most of the features: creation and removal callbacks,
 * access checks, method lookup and reflective dispatch.
 */
public abstract class EjbHome extends OpaqueTransportTokenHolder
implements Serializable {
  /** application hosting the home */
  private Application m_application;

  /** Meta Data */
  protected EJBMetaData m_metaData;
  /** deployment descriptor */
  protected DeploymentDescriptor m_dd;
  /** proprietary deployment descriptor */
  protected ProprietaryEJBDescriptor m_pdd;
  /** Transaction manager. */
  protected transient TransactionManager m_tm;

  /** In-vm delegator home: within the invocation stack, service of the HomeLogic
    * object immediately being called. It allows to navigate to the next level. */
  protected EJBHome m_clientReference = null;
  
  /**
   * In-fine reference to the head of the home invocation stack.
   */
  protected EJBHome m_delegator = null;
  
  /**
   * In-fine local reference to the head of the home invocation stack.
   */
  protected EJBLocalHome m_localDelegator = null;

  /** Number of ejbs from this home. */
  protected int m_ejbObjectCounter = 0;
  /** Max number of remote objects created from this home. */
  protected int m_maxRemotes = -1;

  /** Flag used to indicate the first check on the session state. */
  private boolean m_firstCheckOnState = true;
  /** Is a stateless object. */
  private boolean m_isStateless = false;
  /** The number of active instances. */
  protected int m_numberOfActiveInstances = 0;
  /** The currently active max instances. */
  protected int m_maxActiveInstances = -1;

  /** The java: context. May be null until the home is created. */
  protected JavaContext m_javaContext = null;
  /** The url context provider. May be null until the home is created. */
  protected URLContextProvider m_urlContextProvider = null;
  /** The transport reference generator. May be null until the home is
   * created or the bean has no remote interface */
  protected TransportReferenceGenerator m_referenceGenerator = null;
  /** to get the subject of the current call. Needed by the authorization logic. */
  protected CurrentSubjectManager m_currentSubjectManager = null;

  /** The bean class loader. */
  protected EjbClassLoader m_ejbClassLoader = null;

  /**
   * Logger.
   */
  protected static Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();
  /** Constant for class prefix in resource bundle messages. */
  private static final String CLASS = getEjbHomeClass().getName();

  /**
   * Reference to configuration
   */
  protected EjbConfiguration m_ejbConfiguration = null;

  /**
   * Cache mapping method keys to the looked up Method objects.
   */
  protected transient HashMap m_methodMap = new HashMap();

  /**
   * Default constructor used for ser/deser procedures.
   */
  public EjbHome() {
    // The transaction manager comes from the service repository rather than the stream. The same
    // lookup is repeated in readObject because the field is transient.
    m_tm = ServiceRepository.getTransactionManager();
  }

  /**
   * Checks the access authorization of the caller (the subject) for invoking
   * the specified method.
   * @param method the name (signature) of the method to check
   * @param methArgs the parameter type names of the method
   * @param intf the interface the method belongs to
   * @exception RemoteException if access is not possible
   */
  public void checkAccess(String method, String[] methArgs, int intf) throws RemoteException {
    com.hp.mwlabs.j2ee.containers.ejb.services.SecurityManager security = ServiceRepository.getSecurityManager();

    // The subject is registered under the ejb name before the authorization check. Every caller
    // must later call removeCurrentContext with the same name. invokeContainerImplMethod does this
    // in its finally block. checkAccess itself leaves the context set, even when it throws.
    getCurrentSubjectManager().setCurrentSubject(((DeploymentDescriptorCommon)m_dd).getEjbName());

    // Authorization is decided for the method key built from the interface that intf selects in
    // the descriptor, not from the bean class. The caller is checked: a bean's run-as identity
    // applies to the calls it makes.
    CurrentSubject caller = getCurrentSubjectManager().getCurrentSubject();
    boolean authorized = security.isAuthorized(
      caller == null ? null : caller.getClientFacingSubject(),
      m_dd.getBeanAssemblyMapping(),
      getEjbMethodKey(method, methArgs, getDeploymentDescriptor().getInterfaceName(intf))
    );

    m_logger.debug("authorized", ((DeploymentDescriptorCommon)m_dd).getEjbName(), method, String.valueOf(authorized));
    // A denied call surfaces only as a RemoteException with a fixed message. The result is still
    // logged at debug level first.
    if (!authorized) throw new RemoteException("Access Denied");
  }

 /**
  * Get a handle on this bean's home object.
  * @return EJBHomeHandle a handle to the EJBHome.
  * @exception RemoteException if the home interface class cannot be loaded
  */
  public HomeHandle getHomeHandle() throws RemoteException {
   try {
        // The home interface is loaded through the bean class loader. A missing class becomes a
        // RemoteException carrying only the exception text, without the cause.
        return new EjbHomeHandle(getObjectReference(),
            getEjbClassLoader().loadClass(getDeploymentDescriptor().getHome()));
    } catch (ClassNotFoundException e) {
        throw new RemoteException(e.toString());
    }
  }

  /**
   * Returns the initialized EJBMetaData class.
   * @return the EJBMetaData associated with the EJBObject
   */
  public EJBMetaData getEJBMetaData() throws RemoteException {
    return m_metaData;
  }

  /**
   * Sets the metadata associated with this EJBObject.
   */
  public void setEJBMetaData(EJBMetaData data) {
    m_metaData = data;
  }

  /**
   * EJB creation callback before actual creation.
   */
  public boolean onBeforeCreate(String mthSig, String[] mthArgs) throws RemoteException, CreateException {
    m_logger.enter("EjbHome", "onBeforeCreate");
    // This sets the java: context for the create call. onAfterCreate is the matching step that
    // unsets it.
    ServiceRepository.getJndiContextManager().setContext(this);
    return true;
  }

  /**
   * EJB creation callback before actual creation.
   */
  public boolean onBeforeCreate(String mthSig) throws RemoteException, CreateException {
    // The no-argument form is the same as passing an empty parameter type array.
    return onBeforeCreate(mthSig, new String[0]);
  }

  /**
   * EJB creation callback after actual creation.
   */
  public boolean onAfterCreate(String mthSig, String[] mthArgs, EjbBean ejbBean) throws RemoteException, CreateException {
    try {
      // The bean may be null, in which case only the cleanup below runs.
      if (ejbBean != null) ejbBean.onAfterCreate(mthSig);
    } finally {
      // This is in a finally block so the java: context and the current subject context are
      // released even when the bean's callback throws.
      ServiceRepository.getJndiContextManager().unsetContext(this);
      getCurrentSubjectManager().removeCurrentContext(((DeploymentDescriptorCommon)m_dd).getEjbName());
    }
    return true;
  }

  /**
   * EJB removal callback.
   */
  public boolean onBeforeRemove(EjbBean ejbObject) {
    // This must be paired with onAfterRemove, which unsets the context. Unlike onAfterCreate,
    // there is no finally block tying the two steps together.
    ServiceRepository.getJndiContextManager().setContext(this);
    return true;
  }

  /**
   * EJB post removal callback.
   */
  public boolean onAfterRemove(EjbBean ejbObject) {
    // This releases both the java: context and the subject context registered under the ejb name.
    ServiceRepository.getJndiContextManager().unsetContext(this);
    getCurrentSubjectManager().removeCurrentContext(((DeploymentDescriptorCommon)m_dd).getEjbName());
    return true;
  }

  /**
   * Returns a user identity object.
   * @return an identity built from the system user name.
   */
  public HpmwIdentity getUser() {
    // The identity comes from the JVM's user.name property, not from the subject of the current
    // call.
    return new HpmwIdentity(System.getProperty("user.name"));
  }

  /**
   * Sets the configuration of the EjbBeans belonging to this Home.
   */
  public void setConfiguration(EjbConfiguration configuration) {
    this.m_ejbConfiguration = configuration;
  }
  
  public EjbConfiguration getConfiguration() {
    return this.m_ejbConfiguration;
  }

  /**
   * Sets the <code>DeploymentDescriptor</code> used by this
   * <code>EjbHomeLogic</code>.
   */
  public void setDeploymentDescriptor(DeploymentDescriptor dd, ProprietaryEJBDescriptor pdd) {
    m_dd = dd;
    m_pdd = pdd;
  }

  /**
   * Set the current subject manager.
   */
  public void setCurrentSubjectManager(CurrentSubjectManager currentSubjectManager) {
    m_currentSubjectManager = currentSubjectManager;
  }
  /**
   * Retrieve the current subject manager.
   */
  public CurrentSubjectManager getCurrentSubjectManager() {
    return m_currentSubjectManager;
  }
  
  /**
   * Returns the <code>DeploymentDescriptor</code> used by this
   * <code>EjbHomeLogic</code>.
   */
  public DeploymentDescriptor getDeploymentDescriptor() {
    return m_dd;
  }

  /**
   * Create ejbBean. The method is synchronized to prevent two different ejbs
   * from being concurrently created.
   * @param methodName the bean class name
   * @param name the EjbBean class name to instantiate
   * @return the initialized ejbBean
   */
  public synchronized EjbBean createEJBObject(String methodName, String name)
    throws RemoteException, CreateException {

    // The pre-creation hook runs before any instance exists, so a CreateException from it aborts
    // with nothing to undo.
    managePreEJBObjectCreationEvents();
    EjbBean ejbObject = null;
    try {
      ejbObject = getEJBObjectFromName(name);
    } catch (EJBException e) {
      // Only the message is kept when a load failure is turned into a CreateException.
      throw new CreateException(e.getMessage());
    }
    ejbObject.setEJBHome(this);
    ejbObject.setDeploymentDescriptor(m_dd);
    // The counter is raised before the post-creation hook. This call re-enters the monitor this
    // method already holds.
    incrementRemoteCounter();
    managePostEJBObjectCreationEvents(ejbObject);
    return ejbObject;
  }

  /**
   * Returns an instance of the provided ejb bean.
   * @param name EjbBean className to instantiate
   * @return an instance of the class identified by name.
   */
  public EjbBean getEJBObjectFromName(String name) {
    try {
      /**
       * We use the ejb class loader to load the EJBBean.
       */
      EjbBean to = (EjbBean) m_ejbClassLoader.loadClass(name).newInstance();
      return to;
    } catch (Throwable e) {
      // Any Throwable, including errors from class loading or from the constructor, ends up as an
      // EJBException.
      m_logger.info("loadEjbBean", name, e.getMessage());
      throw new EJBException(ResourceManager.formatString(CLASS, "loadEjbBean", name));
    }
  }

  /**
   * Returns an instance of the provided ejb bean.
   * @param name EnterpriseBean className to instantiate
   * @return an instance of the class identified by name.
   */
  public EnterpriseBean getEJBFromName(String name) {
    m_logger.enter("EjbHome", "getEJBFromName");

    try {
      /**
       * We use the ejb class loader to load the EnterpriseBean.
       */
      EnterpriseBean to = (EnterpriseBean) m_ejbClassLoader.loadClass(name).newInstance();
      return to;
    } catch (Throwable e) {
      // As with EjbBean loading, any Throwable is logged at info level and rethrown as an
      // EJBException.
      m_logger.info("loadEnterpriseBean", name, e.getMessage());
      throw new EJBException(ResourceManager.formatString(CLASS, "loadEnterpriseBean", name));
    }
  }

  /**
   * Returns the value from a Hashtable given a key.
   * @param table Hashtable to lookup
   * @param key Identifier of the value to retrieve
   * @return the value that matches the key, or null if no objects match the
   * key.
   */
  public static Object getEntryFromKey(Hashtable table, String key) {
    // Both null checks come before the lookup because Hashtable.get throws on a null key.
    if (table == null) return null;
    if (key == null) return null;

    Object obj = table.get(key);
    return obj;
  }

  /**
   * Hook invoked when an application exception is thrown. The default
   * behaviour does nothing.
   */
  protected void onAppException(Exception e, EjbBean lm) {}

  /**
    * Invoked when a non-application exception is thrown.
    * @param t the thrown throwable (whatever except ApplicationException)
    * @param lm the bean logic that was in use
    * @param m the currently executing business method name
    * @param mthArgs the parameter type names of the method
    * @param intf the interface the method belongs to
    * @exception RemoteException to actual throw it
    */
  protected void onNonAppException(Throwable t, EjbBean lm, String m, String[] mthArgs, int intf)
    throws RemoteException {
    //
    // to avoid having to copy this method in all subclasses, we
    // delegate by default to the bean logic level
    //
    lm.onNonAppException(t, m, mthArgs, intf);
  }


  /*
   * Called as part of the plugin shutdown process.
   */
  abstract void stop();

  /** Fix the state of the transient objects. */
  private void readObject(ObjectInputStream is)
    throws IOException, ClassNotFoundException {
    m_logger.debug("unserializeObject");
    // m_tm and the method cache are restored here. Other transient fields keep whatever value
    // deserialization leaves them.
    is.defaultReadObject();
    m_tm = ServiceRepository.getTransactionManager();
    m_methodMap = new HashMap();
  }

  /**
   * Increments the number of ejbs for this home.
   */
  synchronized public void incrementRemoteCounter() {
    m_ejbObjectCounter++;
    m_logger.debug("incrementRemoteCounter", new Integer(m_ejbObjectCounter));
  }

  /**
   * Decrements the number of ejbs for this home.
   */
  synchronized public void decrementRemoteCounter() {
    m_ejbObjectCounter--;
    m_logger.debug("decrementRemoteCounter", new Integer(m_ejbObjectCounter));
  }

  /**
   * Returns number of remote objects this home created.
   */
  synchronized public int getRemoteCounter() {
    return m_ejbObjectCounter;
  }

  /**
   * Gets the reference generically wrapped for distribution, as produced
   * by the transport reference generator.
   *
   * @return the reference.
   */
  public EJBHome getObjectReference() {
    // This requires the transport reference generator to be set first. getHomeHandle depends on it
    // as well.
    return m_referenceGenerator.getHomeReference(this);
  }

  /**
   * External hook for the head delegator (used by Home objects).
   * @return the reference of the head home in the chain.
   */
  public EJBHome getDelegator() {
    return m_delegator;
  }

  /** Callback invoked before an EJBObject is created. Can be used by subclasses
   * to manage actions that need to be compensated. The default behaviour does
   * nothing.
   * @exception CreateException to block the operation
   */
  protected void managePreEJBObjectCreationEvents() throws CreateException {
  }

  /** Callback invoked after an EJBObject is created. Can be used by subclasses
   * to manage actions that need to be compensated. The default behaviour does
   * nothing.
   */
  protected void managePostEJBObjectCreationEvents(EjbBean bean) {
  }

  /** Callback invoked when starting the system. Can be used by subclasses
   * to manage actions that need to be compensated. The default behaviour does
   * nothing.
   */
  void start() {
  }

  /**
   * Returns the <b><code>Instance</code></b> direct <i>home reference
   * </i> in the chain. It's the first <code>EJBHome</code> in the invocation
   * stack to which a remote call can be made in the same vm.
   * @return an <code>EJBHome</code> reference.
   */
  public EJBHome getHomeDelegator() {
    return m_delegator;
  }

  /**
   * Returns the <b><code>Instance</code></b> direct <i>local home reference
   * </i> in the chain. It's the first <code>EJBLocalHome</code> in the
   * invocation stack to which a call can be made in the same vm.
   * @return an <code>EJBLocalHome</code> reference.
   */
  public EJBLocalHome getLocalHomeDelegator() {
    return m_localDelegator;
  }

  /**
   * Access to URL context provider.
   * @return the <code>URLContextProvider</code> associated to the bean
   */
  public URLContextProvider getURLContextProvider() {
    return m_urlContextProvider;
  }

  /**
   * Sets the java: context for the bean.
   */
  public void setComponentJavaContext() {
    ServiceRepository.getJndiContextManager().setContext(this);
  }
  
  /**
   * Releases a java: context set for the bean.
   */
  public void unsetComponentJavaContext() {
    ServiceRepository.getJndiContextManager().unsetContext(this);
  }

  /**
   * Initializes the deployment Java context.
   * Each call creates a new url context provider.
   */
  public void setDeploymentJavaContext(JavaContext javaContext) {
    m_javaContext = javaContext;
    m_urlContextProvider = new HomeURLContextProvider(m_javaContext);
  }

  /**
   * Indicates which generator to use for the transport references
   * of this home.
   * @param tokenGenerator the generator of the opaque object references.
   */
  protected void setTransportReferenceGenerator(TransportReferenceGenerator tokenGenerator) {
    // Null is rejected here because getObjectReference dereferences the generator without a check.
    if (tokenGenerator == null) throw new EjbContainerSystemException("Null transport reference generator.");
    m_referenceGenerator = tokenGenerator;
  }

  /**
   * Retrieves the generator to use for the transport references
   * of the bean.
   * @return the generator of the transport tokens.
   */
  protected TransportReferenceGenerator getTransportReferenceGenerator() {
    return m_referenceGenerator;
  }

  /**
   * Initialize the class loader loading the EJB.
   */
  protected void setEjbClassLoader(EjbClassLoader ejbClassLoader) {
    m_ejbClassLoader = ejbClassLoader;
  }

  /**
   * Returns the class loader loading the EJB.
   */
  public EjbClassLoader getEjbClassLoader() {
    return m_ejbClassLoader;
  }

  /**
   * Sets the application the home is owned by.
   */
  protected void setApplication(Application a) {
    m_application = a;
  }

  /**
   * Returns the application the home is owned by.
   */
  public Application getApplication() {
    return m_application;
  }
  
  /**
   * Retrieves the name of the ejb associated with this home.
   */
  public String getEjbName() {
    return ((DeploymentDescriptorCommon)m_dd).getEjbName();
  }

  public String getAdvertisedName() {
    /**
     * Use advertisedName if it exists as a property.
     */
    String advertisedName = m_ejbConfiguration.getStringProperty("advertisedName");
    // This falls back to the ejb name when no advertisedName property is configured.
    // m_ejbConfiguration must already be set.
    return (advertisedName != null)? advertisedName : getEjbName();
  }

  /**
   * Retrieves the standard descriptor associated with this home.
   * @return the ejb-jar.xml XML fragment.
   */
  public String getStandardComponentDescriptor() {
    return m_dd.getXMLFragment();
  }

  /**
   * Retrieves the proprietary descriptor associated with this home.
   * @return the proprietary XML fragment, or an empty string if there is none.
   */
  public String getProprietaryComponentDescriptor() {
    return (m_pdd == null) ? "" : m_pdd.getXMLFragment();
  }

  /**
   * Invoked when a remote method is called on the bean.
   * The <code>Method</code> object is looked up by reflection, the access
   * is checked and the method is invoked with <code>Method.invoke</code>.
   * Any failure is reported as a <code>RemoteException</code>.
   * @param object the object to dispatch to
   * @param methodName the name of the remotely invoked method (w/o args)
   * @param methodArgs array of Java type names (dotted className)
   * @param args the arguments of the call
   * @param intf interface to be used choosing the deployment descriptor.
   * @exception RemoteException if the access is denied, the method cannot
   *       be found or the invocation fails.
   */
  public Object invokeContainerImplMethod(Object object, String methodName,
    String[] methodArgs, Object[] args, int intf) throws RemoteException {

    try {
      // The method is looked up on the runtime class of the target, so the cache holds one entry
      // per concrete class.
      Method methodObject = getMethodObject(methodName, methodArgs, object.getClass().getName());
      try {
        // The access check runs after the lookup but before invoking. If the lookup found nothing,
        // methodObject is null. The invoke then fails and that failure is wrapped below.
        checkAccess(methodName, methodArgs, intf);
        Object out = methodObject.invoke(object, args);
        return out;
      } catch (Throwable t) {
        throw t;
      } finally {
        // This clears the subject that checkAccess registered. It runs whether the check failed,
        // the invocation failed, or it succeeded.
        getCurrentSubjectManager().removeCurrentContext(((DeploymentDescriptorCommon)m_dd).getEjbName());
      }
    } catch (InvocationTargetException e) {
      // A RemoteException thrown by the target method passes through as is. Any other exception
      // from the target is wrapped, with the original kept as the cause.
      Throwable t = e.getTargetException();
      if (t instanceof RemoteException) throw (RemoteException)t;
      else throw new RemoteException("Exception caught in dispatch", t);
    } catch (Exception e) {
      // A RemoteException from checkAccess passes through unwrapped. Other exceptions, such as a
      // NullPointerException when no method was found, are wrapped.
      if (e instanceof RemoteException) throw (RemoteException)e;
      else throw new RemoteException("Exception caught in dispatch", e);
    }
  }


  /**
   * Builds the key identifying a method of a class of this application.
   * @param methodName the name of the method
   * @param methodArgs array of Java type names (dotted className)
   * @param className fully qualified class name
   * @return the method key
   */
  public EjbMethodKey getEjbMethodKey(String methodName, String[] methodArgs, String className) {
    // The key combines the application name, class name, method name and parameter type names. It
    // serves both as the cache key and as the identifier for authorization.
    return new EjbMethodKey(getApplication().getApplicationName(), className, methodName, methodArgs);
  }


  /**
   * Retrieves the method object.
   * Encapsulates method lookup.
   * @param methodName the name of the remotely invoked method (w/o args)
   * @param methodArgs array of Java type names (dotted className)
   * @param intf interface to be used choosing the deployment descriptor.
   * @return the method object
   */
  public Method getMethodObject(String methodName, String[] methodArgs, int intf) {
    // intf only chooses which interface name from the descriptor to search.
    return getMethodObject(methodName, methodArgs,
      getDeploymentDescriptor().getInterfaceName(intf));
  }

  /**
   * Retrieves the method object.
   * Encapsulates method lookup.
   * @param methodName the name of the remotely invoked method (w/o args)
   * @param methodArgs array of Java type names (dotted className)
   * @param className the fully qualified class name for which the method should
   * be retrieved.
   * @return the method object
   */
  public Method getMethodObject(String methodName, String[] methodArgs, String className) {
    return getMethodObject(getEjbMethodKey(methodName, methodArgs, className));
  }

  /**
   * Looks up the method identified by the key and caches the method object.
   * @return the method object, or null if it cannot be found
   */
  public Method getMethodObject(EjbMethodKey methodKey) {
    // Only successful lookups are stored, so a method that cannot be found is searched for again
    // on every call.
    Method fc;
    synchronized (m_methodMap) { fc = (Method) m_methodMap.get(methodKey); }

    if (fc == null) {
      String methodName = methodKey.getMethodName();
      String[] keyMethodArgs = methodKey.getKeyMethodParams();
      Class[] methodClasses;
      try {
        // get the bean's classloader and load bean class
        ClassLoader ejbBeanCL = getEjbClassLoader();
        // The target class and each parameter type are resolved through the bean class loader.
        // This way the types match those seen by the bean.
        Class beanClass = ejbBeanCL.loadClass(methodKey.getClassName());

        // Parameter types are loaded by name. A primitive type name makes loadClass throw
        // ClassNotFoundException, which leads to a null result.
        methodClasses = new Class[keyMethodArgs.length];
        int length = keyMethodArgs.length;
        for (int i = 0; i < length; i++) {
          methodClasses[i] = ejbBeanCL.loadClass(keyMethodArgs[i]);
        }
        // getMethod finds public methods only, including inherited ones, and needs an exact match
        // on parameter types.
        fc = beanClass.getMethod(methodName, methodClasses);

        if (fc != null) {
          synchronized (m_methodMap) { m_methodMap.put(methodKey, fc); }
        }

      } catch (ClassNotFoundException e) {
        m_logger.info("ClassNotFound", e.getMessage());
      } catch (NoSuchMethodException e) {
        m_logger.info("MethodNotFound", methodName, getDeploymentDescriptor().getRemote());
      }
    }
    // This returns null when a class or the method is missing. The failure is only logged at info
    // level.
    return fc;
  }
  
  static Class getEjbHomeClass() {
    // The Class object is cached lazily. The check is not synchronized, but threads that race here
    // all get the same Class from Class.forName.
    return (ejbHomeClass == null)?
      ejbHomeClass = classForName("com.hp.mwlabs.j2ee.containers.ejb.EjbHome") :
      ejbHomeClass;
  }
  /**
   * Static initializers run in textual order. CLASS above already sets this field through
   * getEjbHomeClass, so an explicit initializer here would run later and reset it.
   */
  static Class ejbHomeClass; 
  
  /** See <code>Class.forName</code>. */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      // The checked exception becomes an error so this can be called from a static initializer.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
