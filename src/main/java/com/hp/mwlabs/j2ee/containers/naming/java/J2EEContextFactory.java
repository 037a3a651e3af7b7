package com.hp.mwlabs.j2ee.containers.naming.java;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mwlabs.j2ee.Application;
import com.hp.mwlabs.j2ee.containers.deployment.ComponentDescriptor;
import com.hp.mwlabs.j2ee.containers.deployment.EjbReference;
import com.hp.mwlabs.j2ee.containers.deployment.EnvEntry;
import com.hp.mwlabs.j2ee.containers.deployment.ProprietaryEJBReferenceGroup;
import com.hp.mwlabs.j2ee.containers.deployment.ResourceEnvRef;
import com.hp.mwlabs.j2ee.containers.deployment.ResourceRef;

import java.util.Enumeration;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.transaction.UserTransaction;

import org.omg.CORBA.ORB;

/**
 * <code>J2EEContextFactory</code> builds a component's <code>java:</code> name space from its
 * deployment descriptor:
 * <ul>
 * <li><code>comp/env/</code>env-entry-name: the value, of the env-entry-type;</li>
 * <li><code>comp/env/</code>ejb-ref-name: a <code>Reference</code> of class
 * <code>javax.ejb.EJBHome</code> (ejb-ref) or <code>javax.ejb.EJBLocalHome</code> (ejb-local-ref)
 * with the addresses <code>j2ee.application.name</code> and <code>j2ee.application.id</code> (the
 * target's application from hp-ejb-jar.xml, else the component's own),
 * <code>object.advertised.name</code> (from hp-ejb-jar.xml) and <code>ejb.reference.link</code>
 * (the ejb-name of the ejb-link), each when there is one;</li>
 * <li><code>comp/env/</code>res-ref-name: a <code>Reference</code> of class res-type with the
 * addresses <code>resource.name</code> (the res-ref-name) and <code>resource.authorization</code>
 * (res-auth);</li>
 * <li><code>comp/env/</code>resource-env-ref-name: a <code>Reference</code> of class
 * resource-env-ref-type with the address <code>resource.name</code>;</li>
 * <li><code>comp/UserTransaction</code> and, when there is an ORB, <code>comp/ORB</code>.</li>
 * </ul>
 */
public class J2EEContextFactory {
  private static final String CLASS = J2EEContextFactory.class.getName();

  /**
   * @param ejbRefTargets the targets hp-ejb-jar.xml gives the EJB references, or null
   * @param orb the ORB, or null
   */
  public static JavaContext createContext(ComponentDescriptor descriptor, ProprietaryEJBReferenceGroup ejbRefTargets,
      Application application, UserTransaction userTransaction, ORB orb) throws NamingException {
    JavaContext context = new JavaContext("java:", null, null);
    Context comp = context.createSubcontext("comp");
    Context env = comp.createSubcontext("env");

    for (Enumeration e = descriptor.getEnvEntries(); e.hasMoreElements();) {
      EnvEntry entry = (EnvEntry) e.nextElement();
      // An entry without a value is left for the deployer and not bound.
      if (entry.getEnvEntryValue() != null) {
        bind(env, entry.getEnvEntryName(), valueOf(entry));
      }
    }
    bindEjbRefs(env, descriptor.getEjbRefs(), "javax.ejb.EJBHome", ejbRefTargets, application);
    bindEjbRefs(env, descriptor.getEjbLocalRefs(), "javax.ejb.EJBLocalHome", ejbRefTargets, application);
    for (Enumeration e = descriptor.getResourceRefs(); e.hasMoreElements();) {
      ResourceRef resourceRef = (ResourceRef) e.nextElement();
      Reference reference = new Reference(resourceRef.getResourceType());
      reference.add(new StringRefAddr("resource.name", resourceRef.getResourceRefName()));
      if (resourceRef.getResourceAuthorization() != null) {
        reference.add(new StringRefAddr("resource.authorization", resourceRef.getResourceAuthorization()));
      }
      bind(env, resourceRef.getResourceRefName(), reference);
    }
    for (Enumeration e = descriptor.getResourceEnvRefs(); e.hasMoreElements();) {
      ResourceEnvRef resourceEnvRef = (ResourceEnvRef) e.nextElement();
      Reference reference = new Reference(resourceEnvRef.getResourceEnvRefType());
      reference.add(new StringRefAddr("resource.name", resourceEnvRef.getResourceEnvRefName()));
      bind(env, resourceEnvRef.getResourceEnvRefName(), reference);
    }

    if (userTransaction != null) {
      comp.bind("UserTransaction", userTransaction);
    }
    if (orb != null) {
      comp.bind("ORB", orb);
    }
    return context;
  }

  private static void bindEjbRefs(Context env, Enumeration ejbRefs, String homeClass,
      ProprietaryEJBReferenceGroup targets, Application application) throws NamingException {
    while (ejbRefs.hasMoreElements()) {
      EjbReference ejbRef = (EjbReference) ejbRefs.nextElement();
      String name = ejbRef.getName();
      Application target = targets == null || targets.getApplication(name) == null
          ? application : targets.getApplication(name);
      String advertisedName = targets == null ? null : targets.getAdvertisedName(name);
      String link = ejbRef.getEjbLink();

      Reference reference = new Reference(homeClass);
      reference.add(new StringRefAddr("j2ee.application.name", target.getApplicationName()));
      if (target.getVersion() != null) {
        reference.add(new StringRefAddr("j2ee.application.id", target.getVersion()));
      }
      if (advertisedName != null) {
        reference.add(new StringRefAddr("object.advertised.name", advertisedName));
      }
      if (link != null) {
        // The service finds the target by bare ejb-name: "ejb.jar#Teller" links to Teller.
        reference.add(new StringRefAddr("ejb.reference.link", link.substring(link.indexOf('#') + 1)));
      }
      bind(env, name, reference);
    }
  }

  /**
   * Binds the object under a name relative to the context, creating the missing subcontexts on
   * the way.
   */
  private static void bind(Context context, String name, Object object) throws NamingException {
    Name components = context.getNameParser("").parse(name);
    for (int i = 0; i < components.size() - 1; i++) {
      try {
        context = (Context) context.lookup(components.get(i));
      } catch (NameNotFoundException e) {
        context = context.createSubcontext(components.get(i));
      }
    }
    context.bind(components.get(components.size() - 1), object);
  }

  /**
   * @return the env-entry-value as an object of the env-entry-type
   * @throws NamingException if the type is not one of EJB 2.0 or the value does not parse
   */
  private static Object valueOf(EnvEntry entry) throws NamingException {
    String type = entry.getEnvEntryType();
    String value = entry.getEnvEntryValue();
    try {
      if ("java.lang.String".equals(type)) {
        return value;
      } else if ("java.lang.Boolean".equals(type)) {
        return Boolean.valueOf(value);
      } else if ("java.lang.Integer".equals(type)) {
        return Integer.valueOf(value);
      } else if ("java.lang.Long".equals(type)) {
        return Long.valueOf(value);
      } else if ("java.lang.Short".equals(type)) {
        return Short.valueOf(value);
      } else if ("java.lang.Byte".equals(type)) {
        return Byte.valueOf(value);
      } else if ("java.lang.Double".equals(type)) {
        return Double.valueOf(value);
      } else if ("java.lang.Float".equals(type)) {
        return Float.valueOf(value);
      }
    } catch (NumberFormatException e) {
    }
    throw new NamingException(
        ResourceManager.formatString(CLASS, "invalidEnvEntry", entry.getEnvEntryName(), type + " " + value));
  }
}
