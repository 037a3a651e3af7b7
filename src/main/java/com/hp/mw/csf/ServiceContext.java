package com.hp.mw.csf;

/**
 * What the kernel gives a hosted service: the other services, its configuration and the MBean server.
 */
public interface ServiceContext {
  /**
   * @return a service of the given type
   */
  Object acquireService(Class type, int timeout, Object hint) throws ServiceException;

  Object acquireService(String name) throws ServiceException;

  void releaseService(Object service);

  /**
   * @return a private copy of this service's configuration
   */
  Configuration cloneConfiguration() throws ConfigurationException;

  ConfigurationManager getConfigurationManager();

  AccessManager getAccessManager();

  Agent getAgent();

  Kernel getKernel();

  /**
   * @return the name this service instance is configured under
   */
  String getFullName();

  /**
   * @return the object through which other services call this one
   */
  Object getContextProxy();
}
