/*
 * Deserializes objects, resolving each class named in the stream through a given loader first,
 * then through the default lookup.
 */
package com.hp.mwlabs.common.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * An <code>ObjectInputStream</code> that resolves classes through a given class loader.
 */
public class ObjectInputStreamWithLoader extends ObjectInputStream {
  private ClassLoader m_loader;

  public ObjectInputStreamWithLoader(InputStream in, ClassLoader loader) throws IOException {
    super(in);
    m_loader = loader;
  }

  protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
    try {
      // Passing false loads the class without initializing it, so no static initializers run while
      // reading.
      return Class.forName(desc.getName(), false, m_loader);
    } catch (ClassNotFoundException e) {
      // A class the given loader cannot find falls back to the default lookup, which throws if it
      // also fails.
      return super.resolveClass(desc);
    }
  }
}
