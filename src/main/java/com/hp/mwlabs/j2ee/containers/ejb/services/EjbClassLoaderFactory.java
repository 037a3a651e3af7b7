/*
 * Supplies the container's class loaders: an application loader looked up for an Application, and
 * an EJB loader built for one jar under a deployment root, with failures reported as
 * EjbContainerException.
 */
package com.hp.mwlabs.j2ee.containers.ejb.services;

import com.hp.mwlabs.j2ee.Application;
import com.hp.mwlabs.j2ee.containers.ejb.ApplicationClassLoader;
import com.hp.mwlabs.j2ee.containers.ejb.EjbClassLoader;
import com.hp.mwlabs.j2ee.containers.ejb.EjbContainerException;

import java.io.File;

public interface EjbClassLoaderFactory
{
  public ApplicationClassLoader getApplicationClassLoader(Application app)
    throws EjbContainerException;

  /**
   * Class reloading is chosen per jar through enableClassReloading.
   */
  public EjbClassLoader 
    createEjbClassLoader(Application app, File ejbDeploymentRoot, String jarName, int deployMode, boolean enableClassReloading)
    throws EjbContainerException;

} // EOF interface EjbClassLoaderFactory
