package com.hp.mwlabs.common.naming;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;

/**
 * The table of one naming context: objects bound under atomic names (the first component of each
 * <code>Name</code> given), and the <code>GenericContext</code>s that share the table.
 */
public class GenericBindings {
  private final String m_name;
  private final Hashtable m_bindings = new Hashtable();
  private final Vector m_contexts = new Vector();

  public GenericBindings(String contextName) {
    m_name = contextName;
  }

  public String getName() {
    return m_name;
  }

  public void addContext(GenericContext context) {
    m_contexts.addElement(context);
  }

  public void removeContext(GenericContext context) {
    m_contexts.removeElement(context);
  }

  public int getContextCount() {
    return m_contexts.size();
  }

  public void clear() {
    m_bindings.clear();
  }

  public boolean contains(Name name) {
    return m_bindings.containsKey(name.get(0));
  }

  /**
   * Binds the object, replacing what the name was bound to.
   */
  public void bind(Name name, Object object) {
    m_bindings.put(name.get(0), object);
  }

  /**
   * @return the bound object, or null
   */
  public Object lookup(Name name) {
    return m_bindings.get(name.get(0));
  }

  public boolean isContext(Name name) {
    return lookup(name) instanceof Context;
  }

  /**
   * Unbinding a name that is not bound does nothing.
   */
  public void unbind(Name name) {
    m_bindings.remove(name.get(0));
  }

  /**
   * @return a <code>NameClassPair</code> for each binding
   */
  public NamingEnumeration list() {
    Vector pairs = new Vector();
    synchronized (m_bindings) {
      for (Enumeration e = m_bindings.keys(); e.hasMoreElements();) {
        String name = (String) e.nextElement();
        pairs.addElement(new NameClassPair(name, m_bindings.get(name).getClass().getName()));
      }
    }
    return new BindingEnumeration(pairs.elements());
  }

  /**
   * @return a <code>Binding</code> for each binding
   */
  public NamingEnumeration listBindings() {
    Vector bindings = new Vector();
    synchronized (m_bindings) {
      for (Enumeration e = m_bindings.keys(); e.hasMoreElements();) {
        String name = (String) e.nextElement();
        bindings.addElement(new Binding(name, m_bindings.get(name)));
      }
    }
    return new BindingEnumeration(bindings.elements());
  }

  private static class BindingEnumeration implements NamingEnumeration {
    private final Enumeration m_elements;

    BindingEnumeration(Enumeration elements) {
      m_elements = elements;
    }

    public boolean hasMore() {
      return m_elements.hasMoreElements();
    }

    public Object next() {
      return m_elements.nextElement();
    }

    public boolean hasMoreElements() {
      return m_elements.hasMoreElements();
    }

    public Object nextElement() {
      return m_elements.nextElement();
    }

    public void close() {
    }
  }
}
