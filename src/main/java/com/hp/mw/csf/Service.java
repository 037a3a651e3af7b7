package com.hp.mw.csf;

/**
 * A service hosted by the kernel: given its context, then initialized, and destroyed at the end.
 */
public interface Service {
  void setServiceContext(ServiceContext context);

  void initializeService() throws ServiceException;

  void destroyService() throws ServiceException;
}
