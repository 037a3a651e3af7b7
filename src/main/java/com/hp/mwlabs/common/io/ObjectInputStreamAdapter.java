package com.hp.mwlabs.common.io;

import java.io.IOException;

/**
 * Resolves objects as an <code>AdaptableObjectInputStreamWithLoader</code> reads them.
 */
public abstract class ObjectInputStreamAdapter {
  public abstract Object resolveObject(Object object) throws IOException;
}
