package com.hp.mw.csf;

/**
 * The kernel that hosts the services.
 */
public interface Kernel {
  /**
   * @return the name of the server the kernel is embedded in, used as the JMX domain
   */
  String getEmbeddorName();
}
