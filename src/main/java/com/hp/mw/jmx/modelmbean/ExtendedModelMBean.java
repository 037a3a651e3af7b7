/*
 * The constructor builds the MBean description from the resource's class, then binds the resource
 * as an object reference. buildInfo makes three passes over the public methods: it collects
 * instance methods and getters, pairs setters with getters by name and type, then emits sorted
 * attributes and one operation per method. RequiredModelMBean serves an attribute by invoking the
 * operations named in its getMethod and setMethod fields, so every accessor must also be listed as
 * an operation.
 */
package com.hp.mw.jmx.modelmbean;

import com.hp.mw.common.util.ResourceManager;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.management.Descriptor;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.RuntimeOperationsException;
import javax.management.modelmbean.DescriptorSupport;
import javax.management.modelmbean.InvalidTargetObjectTypeException;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanInfo;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.ModelMBeanOperationInfo;
import javax.management.modelmbean.RequiredModelMBean;

/**
 * <code>ExtendedModelMBean</code> is a model MBean for any object, described by reflection over
 * its public instance methods. <code>getX()</code>, or <code>isX()</code> returning boolean, and
 * <code>setX(..)</code> taking the same type make attribute <code>X</code>. Every public method
 * not declared by <code>Object</code>, accessors included, is an operation.
 */
public class ExtendedModelMBean extends RequiredModelMBean {
  private static final String CLASS = ExtendedModelMBean.class.getName();

  public ExtendedModelMBean(Object resource) throws MBeanException {
    // buildInfo runs as the super argument, so a null resource fails before any MBean state
    // exists.
    super(buildInfo(resource));
    try {
      setManagedResource(resource, "ObjectReference");
    } catch (InstanceNotFoundException | InvalidTargetObjectTypeException e) {
      throw new MBeanException(e, ResourceManager.formatString(CLASS, "cannotManage", resource));
    }
  }

  /**
   * No descriptor format is defined, so <code>descriptor</code> is not read and the resource is
   * described by reflection, as by the other constructor.
   */
  public ExtendedModelMBean(Object resource, URL descriptor) throws MBeanException {
    this(resource);
  }

  private static ModelMBeanInfo buildInfo(Object resource) {
    if (resource == null) {
      throw new RuntimeOperationsException(
          new IllegalArgumentException(ResourceManager.getString(CLASS, "nullResource")));
    }
    List methods = new ArrayList();
    Map getters = new TreeMap();
    Map setters = new TreeMap();
    Method[] all = resource.getClass().getMethods();
    for (int i = 0; i < all.length; i++) {
      // Bridge methods are skipped so that an override with a narrower or generic signature is not
      // listed twice, and static methods are left out.
      if (all[i].getDeclaringClass() != Object.class && !all[i].isBridge()
          && !Modifier.isStatic(all[i].getModifiers())) {
        methods.add(all[i]);
        String name = getterName(all[i]);
        // When both getX and isX exist, the first one in getMethods order wins, and that order is
        // not defined.
        if (name != null && !getters.containsKey(name)) {
          getters.put(name, all[i]);
        }
      }
    }
    for (Iterator i = methods.iterator(); i.hasNext();) {
      Method m = (Method) i.next();
      // This is the name after the first three characters: setPort gives Port, while "set" itself
      // gives an empty string that the length check rejects.
      String name = m.getName().substring(Math.min(3, m.getName().length()));
      Method getter = (Method) getters.get(name);
      // For example, getPort() returning int with setPort(String) leaves Port read-only, and
      // setPort stays a plain operation.
      if (m.getName().startsWith("set") && name.length() > 0 && m.getParameterCount() == 1
          && m.getReturnType() == void.class && !setters.containsKey(name)
          && (getter == null || getter.getReturnType() == m.getParameterTypes()[0])) {
        setters.put(name, m);
      }
    }
    // The names from both maps, sorted, so a setter without a getter yields a write-only
    // attribute.
    TreeSet names = new TreeSet(getters.keySet());
    names.addAll(setters.keySet());
    List attributes = new ArrayList();
    for (Iterator i = names.iterator(); i.hasNext();) {
      String name = (String) i.next();
      Method getter = (Method) getters.get(name);
      Method setter = (Method) setters.get(name);
      Descriptor d = descriptor(name, "attribute");
      if (getter != null) {
        d.setField("getMethod", getter.getName());
      }
      if (setter != null) {
        d.setField("setMethod", setter.getName());
      }
      // With no getter the setter must exist, since the name came from one of the two maps.
      Class type = getter != null ? getter.getReturnType() : setter.getParameterTypes()[0];
      attributes.add(new ModelMBeanAttributeInfo(name, type.getName(), name, getter != null,
          setter != null, getter != null && getter.getName().startsWith("is"), d));
    }
    List operations = new ArrayList();
    for (Iterator i = methods.iterator(); i.hasNext();) {
      Method m = (Method) i.next();
      Descriptor d = descriptor(m.getName(), "operation");
      // containsValue compares Method objects, so only the method chosen for an attribute is
      // marked getter or setter, and a rejected duplicate stays an operation.
      d.setField("role", getters.containsValue(m) ? "getter"
          : setters.containsValue(m) ? "setter" : "operation");
      // The description is the method's full signature text.
      operations.add(new ModelMBeanOperationInfo(m.toString(), m, d));
    }
    String className = resource.getClass().getName();
    // The class name serves as both class and description, and no constructors or notifications
    // are described.
    return new ModelMBeanInfoSupport(className, className,
        (ModelMBeanAttributeInfo[]) attributes.toArray(new ModelMBeanAttributeInfo[0]), null,
        (ModelMBeanOperationInfo[]) operations.toArray(new ModelMBeanOperationInfo[0]), null);
  }

  /** X for a getX() that returns a value or an isX() that returns boolean; otherwise null. */
  private static String getterName(Method m) {
    String name = m.getName();
    if (m.getParameterCount() > 0) {
      return null;
    } else if (name.startsWith("get") && name.length() > 3 && m.getReturnType() != void.class) {
      return name.substring(3);
    } else if (name.startsWith("is") && name.length() > 2 && m.getReturnType() == boolean.class) {
      return name.substring(2);
    }
    return null;
  }

  private static Descriptor descriptor(String name, String type) {
    return new DescriptorSupport(new String[] {"name", "descriptorType"},
        new Object[] {name, type});
  }
}
