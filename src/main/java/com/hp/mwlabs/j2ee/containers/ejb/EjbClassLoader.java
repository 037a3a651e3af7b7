/*
 * Loads the classes of one enterprise bean from that bean's own archive, sitting on top of an
 * application class loader. Each constructor adds the archive. When hot deployment is on and the
 * type is not 3, it also fills a set of generated class names built from the bean name.
 * loadClass(String, boolean) first tries attemptInternalLoad, which only defines classes itself
 * for the bean class and those generated names. Otherwise it hands the request to the application
 * loader, naming this loader as the requester. The package-level loadClass(String, EjbClassLoader)
 * answers a lookup from this loader alone and refuses one whose requester is this loader itself.
 */
package com.hp.mwlabs.j2ee.containers.ejb;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.common.lang.GenericClassLoader;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class EjbClassLoader extends GenericClassLoader {

  /**
   * When false, attemptInternalLoad never defines a class and only returns classes this loader has
   * already loaded.
   */
  private boolean m_supportHotDeployment = false;
  private String m_beanName = null;
  /**
   * The String-path and protected constructors reject -1. The values 0, 1 and 2 choose the name
   * suffixes in createClassNames, matching the entity, stateful and stateless slots of
   * EjbConfigurationRepository.getDefault.
   */
  private int m_ejbType = -1;
  /**
   * Each entry is the trimmed bean name plus a fixed suffix. The set stays empty unless hot
   * deployment is on and the type is 0, 1 or 2.
   */
  private Set m_generatedBeanClassNames = null;
  
  private static final String CLASS = EjbClassLoader.class.getName();
  private static Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();  

  public EjbClassLoader(ApplicationClassLoader applClassLoader, String classPath, String beanName, int ejbType, boolean supportHotDeployment)
                                                                 throws EjbContainerException {
    super(applClassLoader);

    m_generatedBeanClassNames = new HashSet();
    // Checked before the archive is added, so a missing bean name or type fails at once with a
    // message looked up through ResourceManager.
    if ((beanName == null) || (ejbType == -1)) {
      String msg = ResourceManager.getString(CLASS, "nullMethodParameter");
      throw new EjbContainerException(msg);
    }

    try {
      addArchive(classPath);
    } 
    catch (Exception e) {
      // Any failure while adding the archive is reported with the bean name and the cause's text
      // in the message string only.
      throw new EjbContainerException(ResourceManager.formatString(CLASS, "unknownException", beanName, e.toString()));
    }

    // Trimmed so it matches the trimmed class names that attemptInternalLoad compares against it.
    m_beanName = beanName.trim();
    m_ejbType = ejbType;
    m_supportHotDeployment = supportHotDeployment;

    // generated class names are only tracked for hot deployment of non-message beans
    if (m_supportHotDeployment && m_ejbType != 3) {
      createClassNames();
    }
  }

  /**
   * Callers must pass a non-null bean name, since it is trimmed without a prior check; an ejbType
   * of -1 is accepted here.
   */
  public EjbClassLoader(ApplicationClassLoader applClassLoader, File classPath, String beanName, int ejbType, boolean supportHotDeployment)
                                                                 throws EjbContainerException {
    super(applClassLoader);

    m_generatedBeanClassNames = new HashSet();

    try {
      addArchive(classPath);
    } 
    catch (Exception e) {
      throw new EjbContainerException(ResourceManager.formatString(CLASS, "unknownException", beanName, e.toString()));
    }

    m_beanName = beanName.trim();
    m_ejbType = ejbType;
    m_supportHotDeployment = supportHotDeployment;

    if (m_supportHotDeployment && m_ejbType != 3) {
      createClassNames();
    }
  }
  
  /**
   * Loads a class from this loader only; requests coming from this loader itself are refused.
   */
  Class loadClass(String name, EjbClassLoader parent) throws ClassNotFoundException {
    Class clazz = null;

    if (this.equals(parent)) {  // delegation back to the requesting loader not allowed
      throw new ClassNotFoundException("Delegate will not attempt to load " + name + " for parent.");
    }
      
    // Attempt a load - if it does not exist, then return CNF exception
    if ((clazz = attemptInternalLoad(name)) == null) {
      // This path never falls back to the application loader. A class that attemptInternalLoad
      // neither finds already loaded nor may define here ends in ClassNotFoundException.
      throw new ClassNotFoundException(name);
    }

    return clazz;
  }
  
  public Class loadClass(String name) throws ClassNotFoundException {
    return loadClass(name, false);
  }

  public Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
    String cname = null;
    Class clazz = null;

    // try this loader first, then let the application loader find the class
    clazz = attemptInternalLoad(name);
    if (clazz == null) {
      // Passing this tells the application loader which loader is asking. Its result is used
      // without a null check by the resolve and log steps below.
      clazz = ((ApplicationClassLoader)getParent()).loadClass(name, this);
    }

    // loadClass(String) always passes false here, so resolution only happens when a caller asks
    // for it.
    if (resolve) {
      resolveClass(clazz);
    }

    // Logs at flow level the returned class together with the loader that defined it, which shows
    // whether it came from this bean's archive or from elsewhere.
    m_logger.log(LogConstants.LOG_LEVEL_FLOW, "returningClass", clazz, clazz.getClassLoader());

    return clazz;
  }
  
  private Class attemptInternalLoad(String name) {
    String cname = null;
    Class clazz = null;
    
    if (name == null) {
      return null;
    }
    
    cname = name.trim();

    // findLoadedClass covers only classes this loader defined, so a repeat request for a generated
    // class returns the same Class instead of defining it a second time.
    clazz = findLoadedClass(cname);
    // For example, take bean name x.Cart, type 1 and hot deployment on. Then
    // x.CartStatefulHome_Impl is defined from this loader's archive, while x.Util gets null here
    // and is left to the application loader.
    if (clazz == null && m_supportHotDeployment) {
      // only the bean class and its generated classes are loaded here
      if (m_beanName.equals(cname) 
          || m_generatedBeanClassNames.contains(cname)) {
        try {
          // A listed name that is absent from the archive gives null rather than an exception, so
          // loadClass goes on to the application loader.
          return findClass(name);
        }
        catch (ClassNotFoundException cnfe) { }
      }
    }
    else {
      // This branch is also reached when hot deployment is off. In that case nothing new is
      // defined, and null sends the lookup on to the application loader.
      if (clazz != null) {
        return clazz;
      }
    }
    return null;
  }
  
  /**
   * Type 0 gets nine names, including a CMP wrapper and two proxy delegators. Types 1 and 2 get
   * six each, with Stateful or Stateless placed before the suffix. Any other value adds nothing.
   */
  private void createClassNames() {
    switch (m_ejbType) {
      case 0 :
        m_generatedBeanClassNames.add(m_beanName + "InstanceContainer_Impl");
        m_generatedBeanClassNames.add(m_beanName + "Remote_DelegatorImpl");
        m_generatedBeanClassNames.add(m_beanName + "Local_DelegatorImpl");
        m_generatedBeanClassNames.add(m_beanName + "Home_Impl");
        m_generatedBeanClassNames.add(m_beanName + "LocalHome_DelegatorImpl");
        m_generatedBeanClassNames.add(m_beanName + "Home_DelegatorImpl");
        m_generatedBeanClassNames.add(m_beanName + "_CmpWrapper");
        m_generatedBeanClassNames.add(m_beanName + "Remote_DelegatorProxyImpl");
        m_generatedBeanClassNames.add(m_beanName + "Local_DelegatorProxyImpl");
      break;
      case 1 :
        m_generatedBeanClassNames.add(m_beanName + "StatefulInstanceContainer_Impl");
        m_generatedBeanClassNames.add(m_beanName + "StatefulRemote_DelegatorImpl");
        m_generatedBeanClassNames.add(m_beanName + "StatefulLocal_DelegatorImpl");
        m_generatedBeanClassNames.add(m_beanName + "StatefulHome_Impl");
        m_generatedBeanClassNames.add(m_beanName + "StatefulLocalHome_DelegatorImpl");
        m_generatedBeanClassNames.add(m_beanName + "StatefulHome_DelegatorImpl");
      break;
      case 2 :
        m_generatedBeanClassNames.add(m_beanName + "StatelessInstanceContainer_Impl");
        m_generatedBeanClassNames.add(m_beanName + "StatelessRemote_DelegatorImpl");
        m_generatedBeanClassNames.add(m_beanName + "StatelessLocal_DelegatorImpl");
        m_generatedBeanClassNames.add(m_beanName + "StatelessHome_Impl");
        m_generatedBeanClassNames.add(m_beanName + "StatelessLocalHome_DelegatorImpl");
        m_generatedBeanClassNames.add(m_beanName + "StatelessHome_DelegatorImpl");
      break;
    }
  }

  /**
   * Lets a subclass place the loader over any ClassLoader delegate. It makes the same null check
   * and archive step as the String-path constructor.
   */
  protected EjbClassLoader(final ClassLoader delegate, File jarName, String beanName, int ejbType, boolean supportHotDeployment)
                           throws EjbContainerException {

    super(delegate);

    m_generatedBeanClassNames = new HashSet();

    if ((beanName == null) || (ejbType == -1)) {
      String msg = ResourceManager.getString(CLASS, "nullMethodParameter");
      throw new EjbContainerException(msg);
    }

    try {
      addArchive(jarName);
    } catch (Exception e) {
      throw new EjbContainerException(ResourceManager.formatString(CLASS, "unknownException", beanName, e.toString()));
    }

    m_beanName = beanName.trim();
    m_ejbType = ejbType;
    m_supportHotDeployment = supportHotDeployment;
    
    if (m_supportHotDeployment && m_ejbType != 3) {
      createClassNames();
    }
  }
}
