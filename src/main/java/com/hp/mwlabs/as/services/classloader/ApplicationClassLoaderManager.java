package com.hp.mwlabs.as.services.classloader;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <code>ApplicationClassLoaderManager</code> is the server's class-loader service: it hands out one
 * <code>ApplicationClassLoader</code> per application and version, whose parent is the server's own
 * class loader.
 */
public class ApplicationClassLoaderManager {
  /** Loaders by application name and version; used only while holding this object's lock. */
  private final Map m_loaders = new HashMap();

  /**
   * @param version the application's version; null is a version of its own
   * @return the loader of that application version, created on the first request
   */
  public synchronized ApplicationClassLoader getApplicationClassLoader(String appName, String version) {
    List key = Arrays.asList(new Object[] {appName, version});
    ApplicationClassLoader loader = (ApplicationClassLoader) m_loaders.get(key);
    if (loader == null) {
      loader = new ApplicationClassLoader(ApplicationClassLoaderManager.class.getClassLoader());
      m_loaders.put(key, loader);
    }
    return loader;
  }
}
