package com.hp.mwlabs.common.lang;

import java.util.Vector;

/**
 * <code>DelegatingClassLoader</code> is the class loader of an application that the loaders of its
 * modules register with, so that the application can reach them when it is undeployed.
 */
public class DelegatingClassLoader extends ClassLoader {
  protected Vector m_delegates = new Vector();

  public DelegatingClassLoader(ClassLoader parent) {
    super(parent);
  }

  public void addDelegate(ClassLoader delegate) {
    m_delegates.addElement(delegate);
  }

  /**
   * Loads a class for a registered loader.
   *
   * @return the class, or null when this loader cannot find it
   */
  public Class loadClass(String name, ClassLoader requester) {
    try {
      return loadClass(name);
    } catch (ClassNotFoundException e) {
      return null;
    }
  }
}
