package com.hp.mw.common.lang;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * <code>ThreadContextManager</code> keeps, per thread, a stack of context layers, each with its owner
 * and its properties. Calls nest: a layer pushed for an owner is popped for the same owner.
 */
public class ThreadContextManager {
  private static final ThreadLocal m_layers = new ThreadLocal() {
    protected Object initialValue() {
      return new LinkedList();
    }
  };

  private static class Layer {
    final Object m_owner;
    final HashMap m_properties = new HashMap();

    Layer(Object owner) {
      m_owner = owner;
    }
  }

  public static void pushContextLayer(Object owner) {
    ((LinkedList) m_layers.get()).addFirst(new Layer(owner));
  }

  public static void popContextLayer(Object owner) {
    LinkedList layers = (LinkedList) m_layers.get();
    if (!layers.isEmpty() && ((Layer) layers.getFirst()).m_owner == owner) {
      layers.removeFirst();
    }
  }

  public static void setContextProperty(String name, Object value) {
    LinkedList layers = (LinkedList) m_layers.get();
    if (!layers.isEmpty()) {
      ((Layer) layers.getFirst()).m_properties.put(name, value);
    }
  }

  /**
   * @return the property of the top-most layer that has it, or null when none has
   */
  public static Object getContextProperty(String name) {
    for (Iterator i = ((LinkedList) m_layers.get()).iterator(); i.hasNext();) {
      Layer layer = (Layer) i.next();
      if (layer.m_properties.containsKey(name)) {
        return layer.m_properties.get(name);
      }
    }
    return null;
  }
}
