/*
 * An unchecked state error whose message is a class's bundle text formatted with two arguments, or
 * else the key followed by them.
 */
package com.hp.mw.common.lang;

import com.hp.mw.common.util.ResourceManager;

/**
 * <code>LocalizedIllegalStateException</code> takes its message from the <code>ResourceManager</code>.
 */
public class LocalizedIllegalStateException extends IllegalStateException {
  public LocalizedIllegalStateException(String className, String key, Object arg1, Object arg2) {
    super(ResourceManager.formatString(className, key, arg1, arg2));
  }
}
