package com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime;

import com.hp.mw.common.util.jar.JarUtils;
import com.hp.mwlabs.j2ee.Application;
import com.hp.mwlabs.j2ee.containers.ejb.ApplicationClassLoader;
import com.hp.mwlabs.j2ee.containers.ejb.ConfigurationRepository;
import com.hp.mwlabs.j2ee.containers.ejb.EjbConfigurationRepository;
import com.hp.mwlabs.j2ee.containers.ejb.EjbContainerException;
import com.hp.mwlabs.j2ee.containers.ejb.ServiceRepository;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.jar.JarFile;

/**
 * This class encapsulates the information about a deployed jar file
 */
public class DeploymentInfo {
  /**
   * The name of the deployed EJB-Jar
   */
  private String m_uri;

  /**
   * The application the jar was deployed with
   */
  private Application m_application;

  /**
   * The configuration default for this deployment
   */
  private EjbConfigurationRepository m_defaultConfiguration;

  /**
   * Jar file this deployment is owned by
   */
  private File m_jarFile;

  /**
   * The standard deployment descriptor for the jar
   */
  private EjbJarDeploymentDescriptor m_standardDescriptor;

  /**
   * The proprietary deployment descriptor for the jar
   */
  private HpmwDeploymentDescriptor m_proprietaryDescriptor;

  /**
   * The assembly mapper for the standard descriptor
   */
  private AssemblyMapper m_assemblyMapper;

  /**
   * Creates the deployment info and reads the standard descriptor
   */
  public DeploymentInfo(final String uri, final Application application)
      throws EjbContainerException {
    // Both fields must be set before the descriptor is read, because resolving the jar path uses
    // m_uri.
    m_uri = uri;
    m_application = application;

    // Reading the descriptor here means a missing or unreadable jar makes construction fail.
    initializeStandardDescriptor();
  }

  /**
   * Support method that returns the uri to this ejbjar
   */
  public String getURI() {
    return m_uri;
  }

  /**
   * Support method to return the application that this module was deployed with
   */
  public Application getApplication() {
    return m_application;
  }

  /**
   * Set the configuration defaults
   */
  public void setConfigurationDefaults(final EjbConfigurationRepository defaults) {
    // Takes effect only if set before the first getProprietaryDescriptor call, since that result
    // is cached.
    m_defaultConfiguration = defaults;
  }

  /**
   * Return the application classloader
   */
  public ApplicationClassLoader getApplicationClassLoader()
      throws EjbContainerException {
    return ServiceRepository.getEjbClassLoaderFactory()
        .getApplicationClassLoader(m_application);
  }

  /**
   * Return the ejb-jar file, resolving it on first use
   */
  public File getJarFile() throws EjbContainerException {
    if (m_jarFile == null) {
      m_jarFile = new File(getPathToJar());
      if (!m_jarFile.exists()) {
        final String path = m_jarFile.getAbsolutePath();
        // Cleared so that a later call tries resolution again rather than keeping a file that does
        // not exist. For "jar:" URIs, each retry extracts the archive again.
        m_jarFile = null;
        throw new EjbContainerException("Cannot find jar at " + path);
      }
    }

    return m_jarFile;
  }

  /**
   * Initialize the standard descriptor
   */
  private void initializeStandardDescriptor() throws EjbContainerException {
    m_standardDescriptor = EjbJarDeploymentDescriptor
        .createDeploymentDescriptor(getJarFile());
  }

  /**
   * Get the standard deployment descriptor for this deployment
   */
  public EjbJarDeploymentDescriptor getStandardDescriptor()
      throws EjbContainerException {
    return m_standardDescriptor;
  }

  /**
   * Get the proprietary deployment descriptor for this deployment Lazy
   * initialization
   */
  public HpmwDeploymentDescriptor getProprietaryDescriptor()
      throws EjbContainerException {
    // The value is cached even when the jar has no proprietary descriptor, because the create call
    // then returns a shared empty descriptor rather than null.
    if (m_proprietaryDescriptor == null) {
      m_proprietaryDescriptor = HpmwDeploymentDescriptor
          .createDeploymentDescriptor(getJarFile(), getStandardDescriptor(),
              m_defaultConfiguration);
    }

    return m_proprietaryDescriptor;
  }

  /**
   * Map the assembly descriptors
   */
  public void mapAssemblyDescriptor() throws EjbContainerException {
    // Each call builds a new mapper and replaces the previous one.
    m_assemblyMapper = new AssemblyMapper(getStandardDescriptor(),
        getApplicationClassLoader());
  }

  /**
   * Get the physical path to the module,
   */
  private String getPathToJar() throws EjbContainerException {
    // A "jar:" URI is opened and its contents extracted into the temp directory. The returned path
    // is the extracted jar, not the URI.
    if (m_uri.startsWith("jar:")) {
      try {
        final URL url = new URL(m_uri);
        final InputStream inputStream = url.openStream();
        try {
          final JarFile jar = JarUtils.deployArchive(inputStream,
              ConfigurationRepository.getTempDirectory());
          try {
            return jar.getName();
          } finally {
            jar.close();
          }
        } finally {
          inputStream.close();
        }
      } catch (final IOException ioe) {
        throw new EjbContainerException("Could not deploy archive: " + ioe + ", " + m_uri);
      }
    } else if (m_uri.startsWith("file://")) {
      return m_uri.substring("file://".length());

    } else if (m_uri.startsWith("file:")) {
      // For example, "file:/opt/app.jar" gives "/opt/app.jar".
      return m_uri.substring("file:".length());

    } else {
      // Anything else is taken as a plain file system path.
      return m_uri;
    }
  }
}
