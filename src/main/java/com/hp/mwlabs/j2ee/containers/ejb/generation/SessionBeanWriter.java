package com.hp.mwlabs.j2ee.containers.ejb.generation;

import com.hp.mwlabs.j2ee.containers.ejb.EjbUtils;
import com.hp.mwlabs.j2ee.containers.ejb.IEjbServerConstants;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.SessionDescriptor;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <code>SessionBeanWriter</code> writes the Java source of the per-bean classes of one session bean
 * (for <code>&lt;ejb-class&gt;</code> X of a stateless bean: <code>XStatelessHome_Impl</code>,
 * <code>XStatelessInstanceContainer_Impl</code> and the <code>XStateless{Home|LocalHome|Remote|Local}</code>
 * delegators; <code>Stateful</code> in their names for a stateful bean), in the package of the bean
 * class. The home delegators turn each <code>create</code> into the home's create calls; the remote
 * and local delegators run each business method on a container from the home's pool (stateless) or
 * on their own container (stateful), between <code>onBeforeMethod</code> and
 * <code>onAfterMethod</code>, handing system exceptions to the home's <code>onNonAppException</code>.
 */
class SessionBeanWriter implements IEjbServerConstants {
  private static final String RT = "com.hp.mwlabs.j2ee.containers.ejb.";

  private final SessionDescriptor m_descriptor;
  private final ClassLoader m_loader;
  private final boolean m_stateful;
  private final Class m_beanClass;
  private final String m_package;

  /**
   * @param loader loads the bean class and its interfaces
   */
  SessionBeanWriter(SessionDescriptor descriptor, ClassLoader loader) throws ClassNotFoundException {
    m_descriptor = descriptor;
    m_loader = loader;
    m_stateful = descriptor.isStateful();
    m_beanClass = loader.loadClass(descriptor.getEjbClass());
    m_package = m_beanClass.getPackage() == null ? "" : m_beanClass.getPackage().getName();
  }

  /**
   * @return the source of each class, by fully qualified class name
   */
  Map write() throws ClassNotFoundException {
    Map sources = new HashMap();
    sources.put(name(STATEFUL_HOME_SUFFIX, STATELESS_HOME_SUFFIX), homeImpl());
    sources.put(name(STATEFUL_INSTANCE_CONTAINER_SUFFIX, STATELESS_INSTANCE_CONTAINER_SUFFIX), container());
    put(sources, m_descriptor.getHome(), REMOTE_HOME_INTF);
    put(sources, m_descriptor.getLocalHome(), LOCAL_HOME_INTF);
    put(sources, m_descriptor.getRemote(), REMOTE_INTF);
    put(sources, m_descriptor.getLocal(), LOCAL_INTF);
    return sources;
  }

  private void put(Map sources, String interfaceName, int intf) throws ClassNotFoundException {
    if (interfaceName != null) {
      Class type = m_loader.loadClass(interfaceName);
      sources.put(delegatorName(intf), intf == REMOTE_HOME_INTF || intf == LOCAL_HOME_INTF
          ? homeDelegator(type, intf) : objectDelegator(type, intf));
    }
  }

  /** @return the fully qualified name of a generated class, e.g. <code>x.CartStatefulHome_Impl</code> */
  private String name(String statefulSuffix, String statelessSuffix) {
    return m_descriptor.getEjbClass() + (m_stateful ? statefulSuffix : statelessSuffix);
  }

  private String delegatorName(int intf) {
    switch (intf) {
      case REMOTE_INTF:
        return name(STATEFUL_REMOTE_DELEGATOR_SUFFIX, STATELESS_REMOTE_DELEGATOR_SUFFIX);
      case LOCAL_INTF:
        return name(STATEFUL_LOCAL_DELEGATOR_SUFFIX, STATELESS_LOCAL_DELEGATOR_SUFFIX);
      case REMOTE_HOME_INTF:
        return name(STATEFUL_HOME_DELEGATOR_SUFFIX, STATELESS_HOME_DELEGATOR_SUFFIX);
      default:
        return name(STATEFUL_LOCAL_HOME_DELEGATOR_SUFFIX, STATELESS_LOCAL_HOME_DELEGATOR_SUFFIX);
    }
  }

  static String simpleName(String className) {
    return className.substring(className.lastIndexOf('.') + 1);
  }

  private String header() {
    return m_package.length() == 0 ? "" : "package " + m_package + ";\n\n";
  }

  private String homeImplName() {
    return simpleName(name(STATEFUL_HOME_SUFFIX, STATELESS_HOME_SUFFIX));
  }

  private String homeImpl() {
    StringBuffer fields = new StringBuffer();
    if (!m_stateful) {
      fields.append("    m_beanInstanceClassName = \"" + m_descriptor.getEjbClass() + "\";\n");
      fields.append("    m_remoteImplClassName = \""
          + name(STATEFUL_INSTANCE_CONTAINER_SUFFIX, STATELESS_INSTANCE_CONTAINER_SUFFIX) + "\";\n");
    }
    delegatorField(fields, "m_delegator", m_descriptor.getHome(), REMOTE_HOME_INTF);
    delegatorField(fields, "m_localDelegator", m_descriptor.getLocalHome(), LOCAL_HOME_INTF);
    if (!m_stateful) {
      delegatorField(fields, "m_remoteDelegator", m_descriptor.getRemote(), REMOTE_INTF);
      delegatorField(fields, "m_localObjectDelegator", m_descriptor.getLocal(), LOCAL_INTF);
    }
    return header() + """
        public class %s extends %s%sSessionEjbHome {
          public %1$s() {
        %s  }

          public void onNonAppException(Throwable t, %2$sEjbBean bean, String method, String[] params, int intf)
              throws java.rmi.RemoteException {
            super.onNonAppException(t, bean, method, params, intf);
          }
        }
        """.formatted(homeImplName(), RT, m_stateful ? "Stateful" : "Stateless", fields);
  }

  private void delegatorField(StringBuffer fields, String field, String interfaceName, int intf) {
    if (interfaceName != null) {
      fields.append("    " + field + " = new " + simpleName(delegatorName(intf)) + "(this);\n");
    }
  }

  /**
   * A stateless home gives its containers its shared delegators; a stateful container makes its own.
   */
  private String container() {
    StringBuffer fields = new StringBuffer();
    if (m_stateful && m_descriptor.getRemote() != null) {
      fields.append("    setDelegator(new " + simpleName(delegatorName(REMOTE_INTF)) + "(this));\n");
    }
    if (m_stateful && m_descriptor.getLocal() != null) {
      fields.append("    m_localObjectDelegator = new " + simpleName(delegatorName(LOCAL_INTF)) + "(this);\n");
    }
    return header() + """
        public class %s extends %s%sSessionEjbBean {
          public %1$s() {
        %s  }
        }
        """.formatted(simpleName(name(STATEFUL_INSTANCE_CONTAINER_SUFFIX, STATELESS_INSTANCE_CONTAINER_SUFFIX)),
            RT, m_stateful ? "Stateful" : "Stateless", fields);
  }

  private String homeDelegator(Class home, int intf) {
    boolean local = intf == LOCAL_HOME_INTF;
    StringBuffer out = new StringBuffer(header());
    out.append("public class " + simpleName(delegatorName(intf)) + " extends " + RT
        + "HomeSerializationController implements " + home.getCanonicalName() + " {\n");
    out.append("  public " + simpleName(delegatorName(intf)) + "(" + RT + "EjbHome home) {\n    super(home);\n  }\n");
    if (local) {
      out.append("""

            public void remove(Object key) throws javax.ejb.RemoveException {
              try {
                ((%1$sSessionEjbHome) m_home).remove(key);
              } catch (java.rmi.RemoteException e) {
                throw new javax.ejb.EJBException(e);
              }
            }
          """.formatted(RT));
    } else {
      out.append("""

            public javax.ejb.EJBMetaData getEJBMetaData() throws java.rmi.RemoteException {
              return m_home.getEJBMetaData();
            }

            public javax.ejb.HomeHandle getHomeHandle() throws java.rmi.RemoteException {
              return m_home.getHomeHandle();
            }

            public void remove(javax.ejb.Handle handle) throws java.rmi.RemoteException, javax.ejb.RemoveException {
              ((%1$sSessionEjbHome) m_home).remove(handle);
            }

            public void remove(Object key) throws java.rmi.RemoteException, javax.ejb.RemoveException {
              ((%1$sSessionEjbHome) m_home).remove(key);
            }
          """.formatted(RT));
    }
    Method[] methods = methods(home);
    for (int i = 0; i < methods.length; i++) {
      out.append(m_stateful ? statefulCreate(methods[i], intf) : statelessCreate(methods[i], local));
    }
    return out.append("}\n").toString();
  }

  private String statelessCreate(Method create, boolean local) {
    return "\n  public " + signature(create) + " {\n    return (" + create.getReturnType().getCanonicalName()
        + ") ((" + RT + "StatelessSessionEjbHome) m_home)." + (local ? "localCreate" : "remoteCreate") + "();\n  }\n";
  }

  /**
   * Exceptions the create declares (and, for a local home, EJBException) reach the caller as they
   * are; any other becomes a RemoteException or EJBException.
   */
  private String statefulCreate(Method create, int intf) {
    boolean local = intf == LOCAL_HOME_INTF;
    String body = """
            String[] params = new String[] {%s};
            %s home = (%2$s) m_home;
            %sStatefulSessionEjbBean bean = null;
            boolean created;
            home.onBeforeCreate("create", params);
            try {
              bean = (%3$sStatefulSessionEjbBean) home.createEJBObject("%s", "%s");
              home.invokeCreate("create", params, new Object[] {%s}, %d, bean, (javax.ejb.SessionBean) bean.getBeanInstance());
            }%s catch (Exception e) {
              throw %s;
            } finally {
              created = home.onAfterCreate("create", params, bean);
            }
            if (!created) {
              throw new javax.ejb.CreateException();
            }
            return (%s) bean.%s();
        """.formatted(keys(create), homeImplName(), RT, m_descriptor.getEjbClass(),
            name(STATEFUL_INSTANCE_CONTAINER_SUFFIX, STATELESS_INSTANCE_CONTAINER_SUFFIX), arguments(create), intf,
            rethrown(create, local), local ? "new javax.ejb.EJBException(e)" : "new java.rmi.RemoteException(e.toString(), e)",
            create.getReturnType().getCanonicalName(), local ? "getLocalForClient" : "getRemoteForClient");
    return "\n  public " + signature(create) + " {\n" + (local ? wrapRemoteException(body) : body) + "  }\n";
  }

  /** @return catch clauses that rethrow the exceptions the method declares (and EJBException if local) */
  static String rethrown(Method method, boolean local) {
    List passed = new ArrayList(Arrays.asList(method.getExceptionTypes()));
    if (local) {
      passed.add(javax.ejb.EJBException.class);
    }
    Collections.sort(passed, (a, b) -> depth((Class) b) - depth((Class) a));
    StringBuffer catches = new StringBuffer();
    for (int i = 0; i < passed.size(); i++) {
      catches.append(" catch (" + ((Class) passed.get(i)).getCanonicalName() + " e) {\n      throw e;\n    }");
    }
    return catches.toString();
  }

  private static int depth(Class type) {
    int depth = 0;
    for (; type != null; type = type.getSuperclass()) {
      depth++;
    }
    return depth;
  }

  private String objectDelegator(Class object, int intf) {
    boolean local = intf == LOCAL_INTF;
    String base = m_stateful ? (local ? "SessionLocalSerializationController" : "SessionRemoteSerializationController")
        : "HomeSerializationController";
    StringBuffer out = new StringBuffer(header());
    out.append("public class " + simpleName(delegatorName(intf)) + " extends " + RT + base + " implements "
        + object.getCanonicalName() + (m_stateful ? "" : ", " + RT + "EjbNameProvider") + " {\n");
    out.append("""
          public %s(%s%s container) {
            super(container);
          }

          private %s home() {
            return (%4$s) %s;
          }
        """.formatted(simpleName(delegatorName(intf)), RT, m_stateful ? "StatefulSessionEjbBean" : "EjbHome",
            homeImplName(), m_stateful ? "m_impl.getHomeImplementation()" : "m_home"));
    if (!m_stateful) {
      out.append("\n  public String hpmw_getEjbName() {\n    return m_home.getEjbName();\n  }\n");
    }
    if (local) {
      out.append("\n  public javax.ejb.EJBLocalHome getEJBLocalHome() {\n    return home().getLocalHomeDelegator();\n  }\n");
      out.append(containerMethod("boolean isIdentical(javax.ejb.EJBLocalObject object)", "return bean.isIdentical(object);", local));
      out.append(containerMethod("Object getPrimaryKey()", "return bean.getPrimaryKey();", local));
    } else {
      out.append("\n  public javax.ejb.EJBHome getEJBHome() {\n    return home().getObjectReference();\n  }\n");
      out.append(containerMethod("boolean isIdentical(javax.ejb.EJBObject object) throws java.rmi.RemoteException",
          "return bean.isIdentical(object);", local));
      out.append(containerMethod("Object getPrimaryKey() throws java.rmi.RemoteException", "return bean.getPrimaryKey();", local));
      out.append(containerMethod("javax.ejb.Handle getHandle() throws java.rmi.RemoteException", "return bean.getHandle();", local));
    }
    String remove = "void remove() throws " + (local ? "" : "java.rmi.RemoteException, ") + "javax.ejb.RemoveException";
    // the instances of a stateless bean stay in the pool
    out.append(m_stateful ? containerMethod(remove, "bean.remove(" + intf + ");", local) : "\n  public " + remove + " {\n  }\n");

    Method[] methods = methods(object);
    for (int i = 0; i < methods.length; i++) {
      out.append(businessMethod(methods[i], intf));
    }
    return out.append("}\n").toString();
  }

  /**
   * @return a method that runs the statement on a container: one from the pool for a stateless
   * bean, the delegator's own for a stateful bean
   */
  private String containerMethod(String signature, String statement, boolean local) {
    String body = m_stateful ? """
            %sStatefulSessionEjbBean bean = m_impl;
            %s
        """.formatted(RT, statement) : """
            %sStatelessSessionEjbBean bean = home().getPooledContainerImplementation();
            try {
              %s
            } finally {
              home().returnPooledContainerImplementation(bean);
            }
        """.formatted(RT, statement);
    return "\n  public " + signature + " {\n" + (local ? wrapRemoteException(body) : body) + "  }\n";
  }

  /**
   * The bean's own exceptions other than RemoteException are application exceptions: they leave
   * the transaction to <code>onAfterMethod</code>. Anything else is handed to the home.
   */
  private String businessMethod(Method method, int intf) {
    String call = "instance." + method.getName() + "(" + arguments(method) + ");";
    String afterMethod = "bean.onAfterMethod(\"" + method.getName() + "\", params, " + intf + ");";
    String body = """
            String[] params = new String[] {%s};
            %s home = home();
            %s
            try {
              %s instance = (%4$s) bean.onBeforeMethod("%s", params, %d);
              try {
                %s
              } catch (Throwable t) {
                if (!(t instanceof Exception) || t instanceof RuntimeException || t instanceof java.rmi.RemoteException) {
                  home.onNonAppException(t, bean, "%5$s", params, %6$d);
                }
                throw t;
              }
            } finally {
              %s
            }
        """.formatted(keys(method), homeImplName(),
            m_stateful ? RT + "StatefulSessionEjbBean bean = m_impl;"
                : RT + "StatelessSessionEjbBean bean = home.getPooledContainerImplementation();",
            m_beanClass.getCanonicalName(), method.getName(), intf,
            (method.getReturnType() == void.class ? "" : "return ") + call,
            m_stateful ? afterMethod : "try {\n        " + afterMethod
                + "\n      } finally {\n        home.returnPooledContainerImplementation(bean);\n      }");
    return "\n  public " + signature(method) + " {\n" + (intf == LOCAL_INTF ? wrapRemoteException(body) : body) + "  }\n";
  }

  /** A local view turns the container's RemoteExceptions into EJBExceptions. */
  static String wrapRemoteException(String body) {
    return "    try {\n" + body.replaceAll("(?m)^", "  ")
        + "    } catch (java.rmi.RemoteException e) {\n      throw new javax.ejb.EJBException(e);\n    }\n";
  }

  /**
   * @return the methods of a bean's interface, those of the EJB base interfaces left out
   */
  static Method[] methods(Class type) {
    Map methods = new HashMap();
    Method[] all = type.getMethods();
    for (int i = 0; i < all.length; i++) {
      if (!all[i].getDeclaringClass().getName().startsWith("javax.ejb.")) {
        methods.put(all[i].getName() + Arrays.asList(all[i].getParameterTypes()), all[i]);
      }
    }
    return (Method[]) methods.values().toArray(new Method[methods.size()]);
  }

  static String signature(Method method) {
    StringBuffer out = new StringBuffer(method.getReturnType().getCanonicalName() + " " + method.getName() + "(");
    Class[] parameters = method.getParameterTypes();
    for (int i = 0; i < parameters.length; i++) {
      out.append((i > 0 ? ", " : "") + parameters[i].getCanonicalName() + " p" + i);
    }
    out.append(")");
    Class[] exceptions = method.getExceptionTypes();
    for (int i = 0; i < exceptions.length; i++) {
      out.append((i > 0 ? ", " : " throws ") + exceptions[i].getCanonicalName());
    }
    return out.toString();
  }

  static String arguments(Method method) {
    StringBuffer out = new StringBuffer();
    for (int i = 0; i < method.getParameterTypes().length; i++) {
      out.append((i > 0 ? ", " : "") + "p" + i);
    }
    return out.toString();
  }

  /** @return the parameter type names as the container looks methods up by them */
  static String keys(Method method) {
    StringBuffer out = new StringBuffer();
    Class[] parameters = method.getParameterTypes();
    for (int i = 0; i < parameters.length; i++) {
      out.append((i > 0 ? ", " : "") + "\"" + EjbUtils.getJavaDeclType(parameters[i]) + "\"");
    }
    return out.toString();
  }
}
