package com.hp.mw.csf;

import javax.management.MBeanServer;

/**
 * A service's view of the MBean server, which remembers what the service registered.
 */
public interface Agent extends MBeanServer {
  /**
   * Unregisters every MBean the service registered.
   */
  void unregisterMBeans();
}
