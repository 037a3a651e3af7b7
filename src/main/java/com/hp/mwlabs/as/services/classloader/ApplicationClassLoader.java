package com.hp.mwlabs.as.services.classloader;

import com.hp.mwlabs.common.lang.DelegatingClassLoader;

/**
 * <code>ApplicationClassLoader</code> is the class loader of one version of an application. The
 * loaders of the application's modules are its children: they ask it through
 * <code>loadClass(name, requester)</code>, which gives null where the server's classes do not hold
 * the class, and register with it as delegates.
 */
public class ApplicationClassLoader extends DelegatingClassLoader {
  ApplicationClassLoader(ClassLoader parent) {
    super(parent);
  }
}
