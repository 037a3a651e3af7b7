/*
 * Generates Java source text for one session bean's home implementation, its instance container
 * and its interface delegators, and collects each source in a map under its fully qualified class
 * name. write adds the home and container sources first and then adds the interface delegators.
 * put chooses a home or an object delegator from the interface kind. m_stateful is set once from
 * the descriptor and selects the name suffixes, the base classes and the call pattern in every
 * generator. Stateless business methods borrow a container from the home's pool and return it in
 * finally, while stateful ones use the delegator's own container.
 */
package com.hp.mwlabs.j2ee.containers.ejb.generation;

import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.SessionDescriptor;

import java.lang.reflect.Method;
import java.util.HashMap;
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
class SessionBeanWriter extends BeanWriter {
  /**
   * Set in the constructor from the descriptor and read by every name and body generator, so the
   * Stateless and Stateful variants never mix within one bean.
   */
  private final boolean m_stateful;

  SessionBeanWriter(SessionDescriptor descriptor, ClassLoader loader) throws ClassNotFoundException {
    super(descriptor, loader);
    m_stateful = descriptor.isStateful();
  }

  /**
   * @return the source of each class, by fully qualified class name
   */
  Map write() throws ClassNotFoundException {
    Map sources = new HashMap();
    // Keys come from name(...), so a stateless bean's map holds only Stateless-suffixed class
    // names.
    sources.put(name(STATEFUL_HOME_SUFFIX, STATELESS_HOME_SUFFIX), homeImpl());
    sources.put(name(STATEFUL_INSTANCE_CONTAINER_SUFFIX, STATELESS_INSTANCE_CONTAINER_SUFFIX), container());
    putInterfaceClasses(sources);
    return sources;
  }

  void put(Map sources, Class type, int intf) {
    // The two home kinds get a delegator whose methods are creates, and the remote and local
    // object kinds get business-method delegators.
    sources.put(delegatorName(intf), intf == REMOTE_HOME_INTF || intf == LOCAL_HOME_INTF
        ? homeDelegator(type, intf) : objectDelegator(type, intf));
  }

  /** @return the fully qualified name of a generated class, e.g. <code>x.CartStatefulHome_Impl</code> */
  private String name(String statefulSuffix, String statelessSuffix) {
    return name(m_stateful ? statefulSuffix : statelessSuffix);
  }

  String delegatorName(int intf) {
    // Any value other than the three named kinds falls through to the local home delegator name.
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

  private String homeImplName() {
    return simpleName(name(STATEFUL_HOME_SUFFIX, STATELESS_HOME_SUFFIX));
  }

  private String homeImpl() {
    StringBuffer fields = new StringBuffer();
    // Only a stateless home has the bean class name and the container class name written into its
    // constructor, as string literals.
    if (!m_stateful) {
      fields.append("    m_beanInstanceClassName = \"" + m_descriptor.getEjbClass() + "\";\n");
      fields.append("    m_remoteImplClassName = \""
          + name(STATEFUL_INSTANCE_CONTAINER_SUFFIX, STATELESS_INSTANCE_CONTAINER_SUFFIX) + "\";\n");
    }
    delegatorField(fields, "m_delegator", m_descriptor.getHome(), REMOTE_HOME_INTF);
    delegatorField(fields, "m_localDelegator", m_descriptor.getLocalHome(), LOCAL_HOME_INTF);
    // A stateless home also holds the object delegators that all its pooled containers share,
    // while a stateful container builds its own in container().
    if (!m_stateful) {
      delegatorField(fields, "m_remoteDelegator", m_descriptor.getRemote(), REMOTE_INTF);
      delegatorField(fields, "m_localObjectDelegator", m_descriptor.getLocal(), LOCAL_INTF);
    }
    // In the template, %1$s repeats the class name for the constructor and %2$s repeats RT in the
    // onNonAppException parameter type, and the fields text becomes the constructor body.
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

  /**
   * A stateless home gives its containers its shared delegators; a stateful container makes its own.
   */
  private String container() {
    StringBuffer fields = new StringBuffer();
    // A delegator is created only when the descriptor names that interface, so a bean with only a
    // local view gets no remote delegator.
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
    // The home's own methods reach the runtime through a cast of m_home to the session home type,
    // with "remove" passed to ejbHomeMethods.
    out.append(ejbHomeMethods(local, "((" + RT + "SessionEjbHome) m_home)", "remove"));
    Method[] methods = methods(home);
    for (int i = 0; i < methods.length; i++) {
      // Each method of the home interface becomes a create method of the stateful or stateless
      // form.
      out.append(m_stateful ? statefulCreate(methods[i], intf) : statelessCreate(methods[i], local));
    }
    return out.append("}\n").toString();
  }

  private String statelessCreate(Method create, boolean local) {
    // The stateless form drops the create's arguments and returns the result of remoteCreate or
    // localCreate, cast to the create's declared return type.
    return "\n  public " + signature(create) + " {\n    return (" + create.getReturnType().getCanonicalName()
        + ") ((" + RT + "StatelessSessionEjbHome) m_home)." + (local ? "localCreate" : "remoteCreate") + "();\n  }\n";
  }

  /**
   * Exceptions the create declares (and, for a local home, EJBException) reach the caller as they
   * are; any other becomes a RemoteException or EJBException.
   */
  private String statefulCreate(Method create, int intf) {
    boolean local = intf == LOCAL_HOME_INTF;
    // The steps run in order: onBeforeCreate, then createEJBObject, then invokeCreate.
    // onAfterCreate runs in finally, with bean still null if createEJBObject threw. A false result
    // becomes a CreateException only when no exception escaped.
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
    return publicMethod(signature(create), body, local);
  }

  private String objectDelegator(Class object, int intf) {
    boolean local = intf == LOCAL_INTF;
    // A stateless object delegator extends the home serialization controller because its
    // constructor takes the home. A stateful one takes its own container.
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
    // Only stateless delegators implement EjbNameProvider, and they answer with the home's ejb
    // name.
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
    // The local remove declares only RemoveException, and the remote one also declares
    // RemoteException.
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
    // In the stateless case the statement runs on a pooled container, which is returned in finally
    // even when the statement throws.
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
    return publicMethod(signature, body, local);
  }

  /**
   * The bean's own exceptions other than RemoteException are application exceptions: they leave
   * the transaction to <code>onAfterMethod</code>. Anything else is handed to the home.
   */
  private String businessMethod(Method method, int intf) {
    // The arguments come from arguments(method), and the call's result is returned only when the
    // method is not void.
    String call = "instance." + method.getName() + "(" + arguments(method) + ");";
    String afterMethod = "bean.onAfterMethod(\"" + method.getName() + "\", params, " + intf + ");";
    // For example, a checked exception declared by the bean, such as a hypothetical
    // InsufficientFundsException, skips onNonAppException and is rethrown as it is. A
    // NullPointerException or an Error is first passed to the home, then rethrown.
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
    // The last argument is true only for the local object view, and every other kind gets the
    // remote form of the method.
    return publicMethod(signature(method), body, intf == LOCAL_INTF);
  }
}
