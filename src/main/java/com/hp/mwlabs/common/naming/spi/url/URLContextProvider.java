package com.hp.mwlabs.common.naming.spi.url;

/**
 * Supplies the context that URLs of a scheme resolve through on the current thread. The provider in
 * effect is the thread context property <code>PROPERTY_NAME</code> (see
 * <code>com.hp.mw.common.lang.ThreadContextManager</code>).
 */
public interface URLContextProvider {
  String PROPERTY_NAME = URLContextProvider.class.getName();

  /**
   * @return the context for the manager's scheme, or null when this provider has none
   */
  URLContextAdapter getAdapter(URLContextManager manager);
}
