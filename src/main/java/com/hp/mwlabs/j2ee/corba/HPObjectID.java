package com.hp.mwlabs.j2ee.corba;

import com.hp.mwlabs.j2ee.Application;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

/**
 * A CORBA object id of the container: the object serialised into the id's bytes, naming the
 * application the object belongs to. Subclasses add what finds the object within it.
 */
public abstract class HPObjectID implements Serializable {
  private static final long serialVersionUID = 1L;

  private final Application m_application;

  protected HPObjectID(Application application) {
    m_application = application;
  }

  public Application getApplication() {
    return m_application;
  }

  /**
   * @return this id serialised, the bytes of a CORBA object id
   */
  public byte[] toByteArray() throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    out.writeObject(this);
    out.close();
    return bytes.toByteArray();
  }

  /**
   * Reads an id, resolving its classes through the thread's context class loader.
   */
  public static Object extract(byte[] oid) throws IOException, ClassNotFoundException {
    return extract(oid, Thread.currentThread().getContextClassLoader());
  }

  /**
   * Reads an id, resolving its classes (such as a primary key's) through <code>loader</code>.
   */
  public static Object extract(byte[] oid, final ClassLoader loader) throws IOException, ClassNotFoundException {
    ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(oid)) {
      protected Class resolveClass(ObjectStreamClass description) throws IOException, ClassNotFoundException {
        return loader == null ? super.resolveClass(description) : Class.forName(description.getName(), false, loader);
      }
    };
    try {
      return in.readObject();
    } finally {
      in.close();
    }
  }
}
