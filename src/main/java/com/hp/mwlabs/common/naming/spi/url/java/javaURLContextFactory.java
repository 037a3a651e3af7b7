package com.hp.mwlabs.common.naming.spi.url.java;

import com.hp.mw.common.lang.ThreadContextManager;
import com.hp.mw.common.util.ResourceManager;
import com.hp.mwlabs.common.naming.spi.url.URLContextAdapter;
import com.hp.mwlabs.common.naming.spi.url.URLContextManager;
import com.hp.mwlabs.common.naming.spi.url.URLContextProvider;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.spi.ObjectFactory;

/**
 * The JNDI URL context factory of the <code>java</code> scheme (found through
 * <code>java.naming.factory.url.pkgs=com.hp.mwlabs.common.naming.spi.url</code>, set in
 * <code>jndi.properties</code>). The <code>java:</code> context is the adapter of the
 * <code>URLContextProvider</code> in the current thread's context.
 */
public class javaURLContextFactory implements ObjectFactory, URLContextManager {
  private static final String CLASS = javaURLContextFactory.class.getName();

  public String getScheme() {
    return "java";
  }

  /**
   * @return the current thread's <code>java:</code> context
   * @throws NamingException if the thread has none
   */
  public Object getObjectInstance(Object object, Name name, Context nameContext, Hashtable environment)
      throws NamingException {
    URLContextProvider provider =
        (URLContextProvider) ThreadContextManager.getContextProperty(URLContextProvider.PROPERTY_NAME);
    URLContextAdapter adapter = provider == null ? null : provider.getAdapter(this);
    if (adapter == null) {
      throw new NamingException(ResourceManager.getString(CLASS, "noJavaContext"));
    }
    return adapter;
  }
}
