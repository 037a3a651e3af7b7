package com.hp.mw.csf;

/**
 * A service that the kernel starts after initializing it and stops before destroying it.
 */
public interface Animatable {
  void startService() throws ServiceException;

  void stopService() throws ServiceException;
}
