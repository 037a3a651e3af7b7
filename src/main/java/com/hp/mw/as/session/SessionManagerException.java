package com.hp.mw.as.session;

import com.hp.mw.common.util.ResourceManager;

/**
 * A session manager cannot do what is asked; the message is the text of a
 * <code>ResourceManager</code> key.
 */
public class SessionManagerException extends Exception {
  public SessionManagerException(String className, String key) {
    super(ResourceManager.getString(className, key));
  }
}
