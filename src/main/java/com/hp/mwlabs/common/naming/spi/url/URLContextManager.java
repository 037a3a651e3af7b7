package com.hp.mwlabs.common.naming.spi.url;

/**
 * Resolves the URLs of one scheme through the current thread's <code>URLContextProvider</code>.
 */
public interface URLContextManager {
  /**
   * @return the URL scheme, such as <code>java</code>
   */
  String getScheme();
}
