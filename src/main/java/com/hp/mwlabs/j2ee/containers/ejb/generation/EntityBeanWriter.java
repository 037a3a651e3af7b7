/*
 * Builds the Java source of one entity bean's generated classes as strings keyed by fully
 * qualified class name, reading the bean's home and component interfaces by reflection through the
 * given class loader. write assembles the map from the home, an empty instance container, the
 * interface classes (put writes those of one interface) and, where it applies, the CMP wrapper.
 * The generated home runs creates, finders and home business methods. The generated delegator
 * keeps its primary key per thread, so each proxy sets its key just before it forwards a call.
 * Whether persistence is container-managed is fixed at construction. It switches the home between
 * persistence-manager calls and reflective calls on the bean instance.
 */
package com.hp.mwlabs.j2ee.containers.ejb.generation;

import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.EntityDescriptor;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * <code>EntityBeanWriter</code> writes the Java source of the per-bean classes of one entity bean
 * (for <code>&lt;ejb-class&gt;</code> X: <code>XHome_Impl</code>, <code>XInstanceContainer_Impl</code>,
 * the <code>X{Home|LocalHome|Remote|Local}</code> delegators, the <code>X{Remote|Local}</code>
 * delegator proxies and, for container-managed persistence of a concrete bean class (the VXML
 * manager's), <code>X_CmpWrapper</code>), in the package of the bean class. An abstract (EJB 2.0)
 * bean class has no wrapper: its manager's product makes the concrete class (TopLink's
 * <code>X_Wdi_Cmp</code>). The home runs each create, finder and home business method on a pooled
 * container, through the persistence manager for container-managed persistence. A client holds one
 * delegator proxy per primary key; it hands its key to the shared delegator, which runs the method on
 * the container of that key between <code>onBeforeMethod</code> and <code>onAfterMethod</code> of
 * home and container.
 */
class EntityBeanWriter extends BeanWriter {
  /**
   * Decides the base classes (CMP prefix or not), the persistence-manager calls and the wrapper.
   */
  private final boolean m_cmp;

  EntityBeanWriter(EntityDescriptor descriptor, ClassLoader loader) throws ClassNotFoundException {
    super(descriptor, loader);
    m_cmp = descriptor.isContainerManaged();
  }

  /**
   * @return the source of each class, by fully qualified class name
   */
  Map write() throws Exception {
    // The map's keys are the generated class names, so a later put under the same name replaces
    // the earlier source.
    Map sources = new HashMap();
    sources.put(name(HOME_SUFFIX), homeImpl());
    // The instance container adds nothing to its base class. For a bean class X with
    // container-managed persistence it extends RT + "CMPEntityEjbBean", otherwise RT +
    // "EntityEjbBean".
    sources.put(name(INSTANCE_CONTAINER_SUFFIX), header() + "public class " + simpleName(name(INSTANCE_CONTAINER_SUFFIX))
        + " extends " + RT + (m_cmp ? "CMP" : "") + "EntityEjbBean {\n}\n");
    putInterfaceClasses(sources);
    // Only a concrete CMP bean class gets a wrapper. The wrapper writer is given the home methods
    // so it can cover the finders and home methods of both homes.
    if (m_cmp && !Modifier.isAbstract(m_beanClass.getModifiers())) {
      sources.put(name(CMP_WRAPPER_SUFFIX),
          new CmpWrapperWriter((EntityDescriptor) m_descriptor, m_beanClass, homeMethods()).write());
    }
    return sources;
  }

  /**
   * A home interface gets a single delegator. A component interface gets the shared delegator plus
   * the per-key proxy that forwards to it.
   */
  void put(Map sources, Class type, int intf) {
    if (intf == REMOTE_HOME_INTF || intf == LOCAL_HOME_INTF) {
      sources.put(delegatorName(intf), homeDelegator(type, intf));
    } else {
      sources.put(delegatorName(intf), objectDelegator(type, intf));
      sources.put(name(proxySuffix(intf)), proxy(type, intf));
    }
  }

  /** @return the methods of both homes, each signature once */
  private Collection homeMethods() throws ClassNotFoundException {
    // Keyed by method name plus parameter types. A method declared on both the remote and local
    // home is kept once, the local home's copy winning. For example, findByPrimaryKey(String) on
    // both homes gives one entry under "findByPrimaryKey[class java.lang.String]".
    Map found = new HashMap();
    String[] homes = {m_descriptor.getHome(), m_descriptor.getLocalHome()};
    for (int h = 0; h < homes.length; h++) {
      // A bean without a remote or local home contributes no methods for that home.
      Method[] methods = homes[h] == null ? new Method[0] : methods(m_loader.loadClass(homes[h]));
      for (int i = 0; i < methods.length; i++) {
        found.put(methods[i].getName() + Arrays.asList(methods[i].getParameterTypes()), methods[i]);
      }
    }
    return found.values();
  }

  /**
   * The delegator class name is the bean's name with the suffix of the interface kind, for example
   * the home delegator suffix for REMOTE_HOME_INTF.
   */
  String delegatorName(int intf) {
    return name(delegatorSuffix(intf));
  }

  private static String delegatorSuffix(int intf) {
    switch (intf) {
      case REMOTE_INTF:
        return REMOTE_DELEGATOR_SUFFIX;
      case LOCAL_INTF:
        return LOCAL_DELEGATOR_SUFFIX;
      case REMOTE_HOME_INTF:
        return HOME_DELEGATOR_SUFFIX;
      // Any value other than the three named constants is treated as the local home.
      default:
        return LOCAL_HOME_DELEGATOR_SUFFIX;
    }
  }

  /**
   * Only REMOTE_INTF picks the remote proxy suffix; every other value gives the local one.
   */
  private static String proxySuffix(int intf) {
    return intf == REMOTE_INTF ? REMOTE_DELEGATOR_PROXY_SUFFIX : LOCAL_DELEGATOR_PROXY_SUFFIX;
  }

  /**
   * Writes the home implementation. It is one text block filled by positional format arguments:
   * %2$s is RT, %6$s the delegator fields placed in the constructor body, %10$s to %12$s the
   * create, post-create and find expressions, and %13$s the invoke helper.
   */
  private String homeImpl() {
    StringBuffer fields = new StringBuffer();
    delegatorField(fields, "m_delegator", m_descriptor.getHome(), REMOTE_HOME_INTF);
    delegatorField(fields, "m_localDelegator", m_descriptor.getLocalHome(), LOCAL_HOME_INTF);
    delegatorField(fields, "m_remoteEntityDelegator", m_descriptor.getRemote(), REMOTE_INTF);
    delegatorField(fields, "m_localEntityDelegator", m_descriptor.getLocal(), LOCAL_INTF);
    // Template for a persistence-manager call; its two %s take the manager method and the bean
    // method expression. For example, formatted("create", "\"ejbCreate\" + suffix") yields
    // getPersistenceManager().create((RTCMPEntityEjbBean) bean, "ejbCreate" + suffix, params,
    // args).
    String pm = "getPersistenceManager().%s((" + RT + "CMPEntityEjbBean) bean, %s, params, args)";
    // The proxy class names are written into the home only for container-managed persistence;
    // otherwise this is empty.
    String proxyNames = !m_cmp ? "" : """

          public String getProxyDelegatorClassName() {
            return "%s";
          }

          public String getLocalProxyDelegatorClassName() {
            return "%s";
          }
        """.formatted(name(REMOTE_DELEGATOR_PROXY_SUFFIX), name(LOCAL_DELEGATOR_PROXY_SUFFIX));
    // Only bean-managed persistence needs the reflective invoke helper, because the CMP
    // expressions call the persistence manager instead. Invoke looks the method up by name and
    // parameter names on the bean class.
    String invoke = m_cmp ? "" : """

          private Object invoke(%sEntityEjbBean bean, String method, String[] params, Object[] args) throws Exception {
            return getMethodObject(method, params, "%s").invoke(bean.getBeanInstance(), args);
          }
        """.formatted(RT, m_descriptor.getEjbClass());
    // In the generated create, the key is set and the bean cached before ejbPostCreate runs, and
    // onAfterCreate runs in finally even on failure. In find, "findByName" maps to
    // "ejbFindByName", and any other name such as "countAll" maps to "ejbHomeCountAll". The failed
    // helper unwraps reflective InvocationTargetExceptions. A non-Exception throwable is wrapped
    // in a RemoteException after onNonAppException.
    return header() + """
        public class %1$s extends %2$s%3$sEntityEjbHome {
          public %1$s() throws java.rmi.RemoteException {
            m_beanInstanceClassName = "%4$s";
            m_remoteImplClassName = "%5$s";
        %6$s  }

          public javax.ejb.EJBObject getRemoteProxyDelegator(Object pk) {
            return %7$s;
          }

          public javax.ejb.EJBLocalObject getLocalProxyDelegator(Object pk) {
            return %8$s;
          }
        %9$s
          public void onNonAppException(Throwable t, %2$sEjbBean bean, String method, String[] params, int intf)
              throws java.rmi.RemoteException {
            super.onNonAppException(t, bean, method, params, intf);
          }

          /** Runs ejbCreate and ejbPostCreate of the suffix on a pooled container; returns the new primary key. */
          Object create(String suffix, String[] params, Object[] args, int intf) throws Exception {
            String method = "create" + suffix;
            %2$stransaction.TxEntityBeanProxy proxy = new %2$stransaction.TxEntityBeanProxy(this, null);
            try {
              try {
                onBeforeCreate(method, params, intf, proxy);
              } catch (java.rmi.RemoteException e) {
                onNonAppException(e, proxy.getBean(), method, params, intf);
                throw e;
              }
              %2$sEntityEjbBean bean = proxy.getBean();
              try {
                Object pk = %10$s;
                bean.setPrimaryKey(pk);
                bean.setFirstAccess(false);
                cachePut(pk, bean);
                %11$s;
                return pk;
              } catch (Throwable t) {
                throw failed(t, bean, method, params, intf);
              }
            } finally {
              onAfterCreate(method, params, intf, proxy);
            }
          }

          /**
           * Runs the ejbFind method of a finder, or the ejbHome method of a home business method, on a
           * pooled container; returns the finder's primary key or keys, or the home method's result.
           */
          Object find(String method, String[] params, Object[] args, boolean many, int intf) throws Exception {
            String beanMethod = method.startsWith("find") ? "ejbF" + method.substring(1)
                : "ejbHome" + Character.toUpperCase(method.charAt(0)) + method.substring(1);
            %2$stransaction.TxEntityBeanProxy proxy = new %2$stransaction.TxEntityBeanProxy(this, null);
            try {
              try {
                onBeforeFind(method, params, intf, proxy);
              } catch (java.rmi.RemoteException e) {
                onNonAppException(e, proxy.getBean(), method, params, intf);
                throw e;
              }
              %2$sEntityEjbBean bean = proxy.getBean();
              try {
                return %12$s;
              } catch (Throwable t) {
                throw failed(t, bean, method, params, intf);
              }
            } finally {
              onAfterFind(method, params, intf, proxy);
            }
          }

          /** @return the client objects of the primary keys a finder returned (a Collection or an Enumeration) */
          java.util.Collection objects(Object found, boolean local) throws java.rmi.RemoteException {
            java.util.Collection objects = new java.util.ArrayList();
            for (Object pk : found instanceof java.util.Enumeration
                ? java.util.Collections.list((java.util.Enumeration) found) : (java.util.Collection) found) {
              objects.add(local ? getLocalForClient(pk) : getRemoteForClient(pk));
            }
            return objects;
          }

          /**
           * A system exception rolls back and discards the container; an application exception is
           * returned as it is.
           */
          private Exception failed(Throwable t, %2$sEntityEjbBean bean, String method, String[] params, int intf)
              throws java.rmi.RemoteException {
            if (t instanceof java.lang.reflect.InvocationTargetException) {
              t = ((java.lang.reflect.InvocationTargetException) t).getTargetException();
            }
            if (!(t instanceof Exception) || t instanceof RuntimeException || t instanceof java.rmi.RemoteException
                || t instanceof com.hp.mw.j2ee.containers.ejb.persistence.cmp.PersistenceException) {
              onNonAppException(t, bean, method, params, intf);
            }
            return t instanceof Exception ? (Exception) t : new java.rmi.RemoteException(t.toString(), t);
          }
        %13$s}
        """.formatted(simpleName(name(HOME_SUFFIX)), RT, m_cmp ? "CMP" : "", m_descriptor.getEjbClass(),
            name(INSTANCE_CONTAINER_SUFFIX), fields,
            newProxy(m_descriptor.getRemote(), REMOTE_INTF), newProxy(m_descriptor.getLocal(), LOCAL_INTF), proxyNames,
            m_cmp ? pm.formatted("create", "\"ejbCreate\" + suffix") : "invoke(bean, \"ejbCreate\" + suffix, params, args)",
            // ejbPostCreate runs on the entity the manager created, bound to the container first (TopLink's
            // manager creates its own instance, not the pooled one)
            m_cmp ? "getPersistenceManager().setBean((" + RT + "CMPEntityEjbBean) bean);\n        "
                + pm.formatted("postCreate", "\"ejbPostCreate\" + suffix") : "invoke(bean, \"ejbPostCreate\" + suffix, params, args)",
            m_cmp ? "!method.startsWith(\"find\") ? " + pm.formatted("homeMethod", "beanMethod")
                + "\n            : many ? " + pm.formatted("findMany", "beanMethod") + "\n            : "
                + pm.formatted("findOne", "beanMethod")
                : "invoke(bean, beanMethod, params, args)",
            invoke);
  }

  /**
   * Yields the literal "null" when the bean lacks that interface, so the generated
   * getRemoteProxyDelegator or getLocalProxyDelegator returns null.
   */
  private String newProxy(String interfaceName, int intf) {
    return interfaceName == null ? "null" : "new " + simpleName(name(proxySuffix(intf))) + "(this, pk)";
  }

  /**
   * The local home passes "local_remove" to the shared EJB home methods, so removal from a local
   * client goes through the home's local path.
   */
  private String homeDelegator(Class home, int intf) {
    boolean local = intf == LOCAL_HOME_INTF;
    StringBuffer out = new StringBuffer(header());
    String name = simpleName(delegatorName(intf));
    out.append("""
        public class %s extends %sHomeSerializationController implements %s {
          public %1$s(%2$sEjbHome home) {
            super(home);
          }

          private %s home() {
            return (%4$s) m_home;
          }
        """.formatted(name, RT, home.getCanonicalName(), simpleName(name(HOME_SUFFIX))));
    out.append(ejbHomeMethods(local, "home()", "local_remove"));
    Method[] methods = methods(home);
    for (int i = 0; i < methods.length; i++) {
      out.append(homeMethod(methods[i], local, intf));
    }
    return out.append("}\n").toString();
  }

  /**
   * A create, finder or home business method; the exceptions it declares (and, for a local home,
   * EJBException) reach the caller as they are, any other becomes a RemoteException or EJBException.
   */
  private String homeMethod(Method method, boolean local, int intf) {
    // The parameter type names and the arguments are written as array literals and passed to the
    // generated home's create or find.
    String keys = "new String[] {" + keys(method) + "}";
    String args = "new Object[] {" + arguments(method) + "}";
    Class type = method.getReturnType();
    // A return type assignable to Collection or Enumeration marks a multi-object finder; the home
    // then returns a collection of keys.
    boolean many = Collection.class.isAssignableFrom(type) || Enumeration.class.isAssignableFrom(type);
    // For example, createWithId becomes home().create("WithId", ...), which runs ejbCreateWithId
    // and ejbPostCreateWithId. Every other method, finder or home business method, goes to
    // home().find with the many flag.
    String call = method.getName().startsWith("create")
        ? "home().create(\"" + method.getName().substring("create".length()) + "\", " + keys + ", " + args + ", " + intf + ")"
        : "home().find(\"" + method.getName() + "\", " + keys + ", " + args + ", " + many + ", " + intf + ")";
    String result;
    if (!method.getName().startsWith("create") && !method.getName().startsWith("find")) {
      // a home business method: the bean's result as it is
      result = type == void.class ? call : "(" + type.getCanonicalName() + ") " + call;
    } else {
      // A single-object finder or create turns the returned primary key into a client object of
      // the matching kind and casts it to the declared type. A multi-object finder turns each key
      // through objects.
      result = !many ? "(" + type.getCanonicalName() + ") home()." + (local ? "getLocalForClient" : "getRemoteForClient")
          + "(" + call + ")" : "home().objects(" + call + ", " + local + ")";
      // objects returns a Collection, so an Enumeration-returning finder wraps it back into an
      // Enumeration.
      if (Enumeration.class.isAssignableFrom(type)) {
        result = "java.util.Collections.enumeration(" + result + ")";
      }
    }
    // A local client receives an EJBException and a remote one a RemoteException with the cause
    // attached; rethrown inserts its catch clauses before this catch-all.
    return """

          public %s {
            try {
              %s%s;
            }%s catch (Exception e) {
              throw %s;
            }
          }
        """.formatted(signature(method), type == void.class ? "" : "return ", result, rethrown(method, local),
            local ? "new javax.ejb.EJBException(e)" : "new java.rmi.RemoteException(e.toString(), e)");
  }

  /** The shared delegator of an interface: runs each method for the primary key set on its thread. */
  private String objectDelegator(Class object, int intf) {
    // Local interfaces get the EJBLocalObject methods; remote ones get the EJBObject methods
    // including getHandle.
    boolean local = intf == LOCAL_INTF;
    StringBuffer out = new StringBuffer(header());
    // The key lives in a ThreadLocal because one delegator instance serves every proxy. Each call
    // depends on the proxy having set its key on the same thread just before.
    out.append("""
        public class %1$s implements %2$s, %3$sEntityDelegator {
          private final %4$s m_home;
          private final ThreadLocal m_primaryKey = new ThreadLocal();

          public %1$s(%4$s home) {
            m_home = home;
          }

          public void hpmw_setPrimaryKey(Object primaryKey) {
            m_primaryKey.set(primaryKey);
          }

          public Object getPrimaryKey() {
            return m_primaryKey.get();
          }
        """.formatted(simpleName(delegatorName(intf)), object.getCanonicalName(), RT, simpleName(name(HOME_SUFFIX))));
    // A local remove cannot throw RemoteException, so the home's failure is rethrown as
    // EJBException.
    if (local) {
      out.append("""

            public javax.ejb.EJBLocalHome getEJBLocalHome() {
              return m_home.getLocalHomeDelegator();
            }

            public void remove() throws javax.ejb.RemoveException {
              try {
                m_home.local_remove(m_primaryKey.get());
              } catch (java.rmi.RemoteException e) {
                throw new javax.ejb.EJBException(e);
              }
            }
          """);
      // isIdentical runs on the key's container, through the same before/after sequence as
      // business methods.
      out.append(containerMethod("boolean isIdentical(javax.ejb.EJBLocalObject p0)", "isIdentical",
          "\"javax.ejb.EJBLocalObject\"", "return bean.isIdentical(p0);", intf));
    } else {
      out.append("""

            public javax.ejb.EJBHome getEJBHome() {
              return m_home.getObjectReference();
            }

            public void remove() throws java.rmi.RemoteException, javax.ejb.RemoveException {
              m_home.remove(m_primaryKey.get());
            }
          """);
      out.append(containerMethod("boolean isIdentical(javax.ejb.EJBObject p0) throws java.rmi.RemoteException",
          "isIdentical", "\"javax.ejb.EJBObject\"", "return bean.isIdentical(p0);", intf));
      out.append(containerMethod("javax.ejb.Handle getHandle() throws java.rmi.RemoteException", "getHandle", "",
          "return bean.getHandle();", intf));
    }
    // Each business method casts the container's bean instance to the bean class and calls the
    // same-named method with the same arguments.
    Method[] methods = methods(object);
    for (int i = 0; i < methods.length; i++) {
      Method method = methods[i];
      out.append(containerMethod(signature(method), method.getName(), keys(method),
          (method.getReturnType() == void.class ? "" : "return ") + "((" + m_beanClass.getCanonicalName()
              + ") bean.getBeanInstance())." + method.getName() + "(" + arguments(method) + ");", intf));
    }
    return out.append("}\n").toString();
  }

  /**
   * A method that runs the statement on the container of the thread's primary key (a system
   * exception rolls back and discards the container).
   */
  private String containerMethod(String signature, String name, String keys, String statement, int intf) {
    // Order of the generated steps: the home's preInvokeMethod binds the proxy to the key's
    // container. Then the bean's onBeforeMethod runs, then the statement, then the bean's
    // onAfterMethod, and finally the home's onAfterMethod. Each after-step runs in finally. Only
    // non-Exception throwables, RuntimeException and RemoteException are reported as
    // non-application exceptions before rethrow.
    String body = """
            String[] params = new String[] {%s};
            %stransaction.TxEntityBeanProxy proxy = new %2$stransaction.TxEntityBeanProxy(m_home, m_primaryKey.get());
            try {
              m_home.preInvokeMethod("%s", params, %d, proxy);
              %2$sEntityEjbBean bean = proxy.getBean();
              try {
                bean.onBeforeMethod("%3$s", params, %4$d);
                %s
              } catch (Throwable t) {
                if (!(t instanceof Exception) || t instanceof RuntimeException || t instanceof java.rmi.RemoteException) {
                  m_home.onNonAppException(t, bean, "%3$s", params, %4$d);
                }
                throw t;
              } finally {
                bean.onAfterMethod("%3$s", params, %4$d);
              }
            } finally {
              m_home.onAfterMethod("%3$s", params, %4$d, proxy);
            }
        """.formatted(keys, RT, name, intf, statement);
    // The interface kind tells publicMethod whether the method is local.
    return publicMethod(signature, body, intf == LOCAL_INTF);
  }

  /** The client object of one primary key: each method hands the key to the shared delegator and calls it. */
  private String proxy(Class object, int intf) {
    // For the local kind the delegator comes from the home's getLocalEntityDelegator, otherwise
    // getRemoteEntityDelegator. delegator() sets this proxy's key on it before each call.
    StringBuffer out = new StringBuffer(header());
    out.append("""
        public class %1$s extends %2$sHomeSerializationController implements %3$s, %2$sEntityDelegatorProxy {
          private final Object m_primaryKey;

          public %1$s(%2$sEjbHome home, Object primaryKey) {
            super(home);
            m_primaryKey = primaryKey;
          }

          public %2$sEntityDelegator hpmw_getDelegator() {
            return (%2$sEntityDelegator) ((%2$sEntityEjbHome) m_home).get%4$sEntityDelegator();
          }

          private %3$s delegator() {
            %2$sEntityDelegator delegator = hpmw_getDelegator();
            delegator.hpmw_setPrimaryKey(m_primaryKey);
            return (%3$s) delegator;
          }
        """.formatted(simpleName(name(proxySuffix(intf))), RT, object.getCanonicalName(), intf == LOCAL_INTF ? "Local" : "Remote"));
    // getMethods can list the same signature once per superinterface, so methods are deduplicated
    // by name plus parameter types.
    Map methods = new HashMap();
    Method[] all = object.getMethods();
    for (int i = 0; i < all.length; i++) {
      methods.put(all[i].getName() + Arrays.asList(all[i].getParameterTypes()), all[i]);
    }
    for (Iterator i = methods.values().iterator(); i.hasNext();) {
      Method method = (Method) i.next();
      // Every public method, the EJBObject or EJBLocalObject ones included, forwards to the
      // delegator. For example, getPrimaryKey sets m_primaryKey on the delegator and then returns
      // that same key from its ThreadLocal.
      out.append("\n  public " + signature(method) + " {\n    "
          + (method.getReturnType() == void.class ? "" : "return ") + "delegator()." + method.getName() + "("
          + arguments(method) + ");\n  }\n");
    }
    return out.append("}\n").toString();
  }
}
