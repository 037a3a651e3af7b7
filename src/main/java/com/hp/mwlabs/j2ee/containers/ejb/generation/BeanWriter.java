package com.hp.mwlabs.j2ee.containers.ejb.generation;

import com.hp.mwlabs.j2ee.containers.ejb.EjbUtils;
import com.hp.mwlabs.j2ee.containers.ejb.IEjbServerConstants;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.DeploymentDescriptor;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <code>BeanWriter</code> holds what the writers of the per-bean classes of a session bean
 * (<code>SessionBeanWriter</code>) and of an entity bean (<code>EntityBeanWriter</code>) share: the
 * bean's descriptor, class loader, bean class and package, the generated classes' names and package
 * line, the home's delegator fields, and the pieces of Java source written from the methods of the
 * bean's interfaces.
 */
abstract class BeanWriter implements IEjbServerConstants {
  static final String RT = "com.hp.mwlabs.j2ee.containers.ejb.";

  final DeploymentDescriptor m_descriptor;
  final ClassLoader m_loader;
  final Class m_beanClass;
  final String m_package;

  /**
   * @param loader loads the bean class and its interfaces
   */
  BeanWriter(DeploymentDescriptor descriptor, ClassLoader loader) throws ClassNotFoundException {
    m_descriptor = descriptor;
    m_loader = loader;
    m_beanClass = loader.loadClass(descriptor.getEjbClass());
    m_package = m_beanClass.getPackage() == null ? "" : m_beanClass.getPackage().getName();
  }

  /** @return the fully qualified name of a generated class: the bean class's name and the suffix */
  String name(String suffix) {
    return m_descriptor.getEjbClass() + suffix;
  }

  /** @return the fully qualified name of the delegator of the interface */
  abstract String delegatorName(int intf);

  /** Puts the sources of the classes written for each interface the bean has. */
  void putInterfaceClasses(Map sources) throws ClassNotFoundException {
    put(sources, m_descriptor.getHome(), REMOTE_HOME_INTF);
    put(sources, m_descriptor.getLocalHome(), LOCAL_HOME_INTF);
    put(sources, m_descriptor.getRemote(), REMOTE_INTF);
    put(sources, m_descriptor.getLocal(), LOCAL_INTF);
  }

  private void put(Map sources, String interfaceName, int intf) throws ClassNotFoundException {
    if (interfaceName != null) {
      put(sources, m_loader.loadClass(interfaceName), intf);
    }
  }

  /** Puts the sources of the classes written for one interface of the bean, by class name. */
  abstract void put(Map sources, Class type, int intf);

  String header() {
    return m_package.length() == 0 ? "" : "package " + m_package + ";\n\n";
  }

  void delegatorField(StringBuffer fields, String field, String interfaceName, int intf) {
    if (interfaceName != null) {
      fields.append("    " + field + " = new " + simpleName(delegatorName(intf)) + "(this);\n");
    }
  }

  /**
   * @return the methods of <code>EJBLocalHome</code> (if local) or <code>EJBHome</code> in a home
   * delegator, which pass to the home
   * @param home the home as the delegator reaches it
   * @param localRemove the home's method that removes by key for a local client
   */
  static String ejbHomeMethods(boolean local, String home, String localRemove) {
    return local ? """

          public void remove(Object key) throws javax.ejb.RemoveException {
            try {
              %s.%s(key);
            } catch (java.rmi.RemoteException e) {
              throw new javax.ejb.EJBException(e);
            }
          }
        """.formatted(home, localRemove) : """

          public javax.ejb.EJBMetaData getEJBMetaData() throws java.rmi.RemoteException {
            return m_home.getEJBMetaData();
          }

          public javax.ejb.HomeHandle getHomeHandle() throws java.rmi.RemoteException {
            return m_home.getHomeHandle();
          }

          public void remove(javax.ejb.Handle handle) throws java.rmi.RemoteException, javax.ejb.RemoveException {
            %s.remove(handle);
          }

          public void remove(Object key) throws java.rmi.RemoteException, javax.ejb.RemoveException {
            %1$s.remove(key);
          }
        """.formatted(home);
  }

  static String simpleName(String className) {
    return className.substring(className.lastIndexOf('.') + 1);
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

  /** @return a public method of the signature and body; a local view's body is wrapped as below */
  static String publicMethod(String signature, String body, boolean local) {
    return "\n  public " + signature + " {\n" + (local ? wrapRemoteException(body) : body) + "  }\n";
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
