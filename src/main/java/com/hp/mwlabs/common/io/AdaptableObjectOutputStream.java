/*
 * Writes objects, passing each one to an adapter first; whatever the adapter returns is written in
 * its place.
 */
package com.hp.mwlabs.common.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * An <code>ObjectOutputStream</code> that lets its adapter replace each object written.
 */
public class AdaptableObjectOutputStream extends ObjectOutputStream {
  private ObjectOutputStreamAdapter m_adapter;

  public AdaptableObjectOutputStream(OutputStream out, ObjectOutputStreamAdapter adapter) throws IOException {
    super(out);
    m_adapter = adapter;
    // The stream calls replaceObject only once replacement is enabled.
    enableReplaceObject(true);
  }

  protected Object replaceObject(Object object) throws IOException {
    return m_adapter.replaceObject(object);
  }
}
