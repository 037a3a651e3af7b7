package com.hp.mw.csf;

import com.hp.mw.common.util.ResourceManager;

/**
 * A failure of a hosted service; the message is the text of a <code>ResourceManager</code> key.
 */
public class ServiceException extends Exception {
  public ServiceException(String className, String key) {
    super(ResourceManager.getString(className, key));
  }

  public ServiceException(String className, String key, Throwable cause) {
    super(ResourceManager.formatString(className, key, cause), cause);
  }
}
