package com.hp.mwlabs.common.util.objectpool;

import com.hp.mw.common.lang.WrapperException;
import com.hp.mw.common.util.ResourceManager;

/**
 * <code>ObjectPoolException</code> reports a pool or object manager failure. The keyed
 * constructors take their text from the <code>ResourceManager</code> bundle of a class; an
 * argument that is a <code>Throwable</code> becomes the root cause.
 */
public class ObjectPoolException extends WrapperException {
  public ObjectPoolException(String text, int code, Throwable cause) {
    super(text, cause);
  }

  public ObjectPoolException(String className, String key) {
    super(ResourceManager.getString(className, key));
  }

  public ObjectPoolException(String className, String key, Object arg) {
    super(ResourceManager.formatString(className, key, arg),
        arg instanceof Throwable ? (Throwable) arg : null);
  }
}
