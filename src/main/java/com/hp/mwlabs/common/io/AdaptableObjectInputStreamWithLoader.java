/*
 * Reads objects through a stream that resolves classes via the given loader, and hands each object
 * read to an adapter, whose return value is what the caller receives.
 */
package com.hp.mwlabs.common.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * An <code>ObjectInputStreamWithLoader</code> that lets its adapter resolve each object read.
 */
public class AdaptableObjectInputStreamWithLoader extends ObjectInputStreamWithLoader {
  private ObjectInputStreamAdapter m_adapter;

  public AdaptableObjectInputStreamWithLoader(InputStream in, ClassLoader loader, ObjectInputStreamAdapter adapter)
      throws IOException {
    super(in, loader);
    m_adapter = adapter;
    // Without this call the stream never calls resolveObject, so the adapter would be bypassed.
    enableResolveObject(true);
  }

  protected Object resolveObject(Object object) throws IOException {
    return m_adapter.resolveObject(object);
  }
}
