package com.hp.mwlabs.common.io;

import java.io.IOException;

/**
 * Replaces objects as an <code>AdaptableObjectOutputStream</code> writes them.
 */
public abstract class ObjectOutputStreamAdapter {
  public abstract Object replaceObject(Object object) throws IOException;
}
