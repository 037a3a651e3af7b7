/*
 * Checks that the manager hands out one loader per application name and version, and that a loader
 * resolves server classes for a requester loader.
 */
package com.hp.mwlabs.as.services.classloader;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * One loader per application version, over the server's classes.
 */
public class ApplicationClassLoaderManagerTest {
  private final ApplicationClassLoaderManager m_manager = new ApplicationClassLoaderManager();

  @Test
  public void oneLoaderPerApplicationAndVersion() {
    ApplicationClassLoader loader = m_manager.getApplicationClassLoader("shop", "1.0");
    // A distinct but equal String finds the same loader, so names are compared by value.
    assertSame(loader, m_manager.getApplicationClassLoader(new String("shop"), "1.0"));
    assertNotSame(loader, m_manager.getApplicationClassLoader("bank", "1.0"));
    assertNotSame(loader, m_manager.getApplicationClassLoader("shop", "2.0"));
    // A null version is an accepted key and still maps to a single shared loader.
    assertSame(m_manager.getApplicationClassLoader("shop", null), m_manager.getApplicationClassLoader("shop", null));
  }

  @Test
  public void loadClassForARequesterGivesServerClassesAndNullOnAMiss() {
    ApplicationClassLoader loader = m_manager.getApplicationClassLoader("shop", "1.0");
    ClassLoader requester = new ClassLoader(loader) { };
    assertSame(ApplicationClassLoaderManager.class, loader.loadClass(ApplicationClassLoaderManager.class.getName(), requester));
    // An unknown class gives null instead of a ClassNotFoundException.
    assertNull(loader.loadClass("com.example.NoSuchBean", requester));
  }
}
