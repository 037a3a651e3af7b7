package com.hp.mwlabs.j2ee.corba;

import com.hp.mwlabs.j2ee.Application;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.Date;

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
   * Reads an id, resolving its classes (such as a primary key's) through <code>loader</code>. As the
   * bytes come from clients, a class that is no part of an id is refused before any of it is read.
   */
  public static Object extract(byte[] oid, final ClassLoader loader) throws IOException, ClassNotFoundException {
    ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(oid)) {
      protected Class resolveClass(ObjectStreamClass description) throws IOException, ClassNotFoundException {
        Class type = loader == null ? super.resolveClass(description) : Class.forName(description.getName(), false, loader);
        if (!isIdPart(type)) {
          throw new InvalidClassException(description.getName(), "no part of an object id");
        }
        return type;
      }
    };
    try {
      return in.readObject();
    } finally {
      in.close();
    }
  }

  /**
   * @return whether an id holds values of the type: the ids themselves, their application, the
   * values a primary key is made of, and the classes of a deployed application (not those of the
   * server or the platform)
   */
  private static boolean isIdPart(Class type) {
    ClassLoader definer = type.getClassLoader();
    return HPObjectID.class.isAssignableFrom(type) || type == Application.class || type == String.class
        || Number.class.isAssignableFrom(type) || type == Boolean.class || type == Character.class
        || Date.class.isAssignableFrom(type) || (type.isArray() && type.getComponentType().isPrimitive())
        || (definer != null && definer != HPObjectID.class.getClassLoader() && definer != ClassLoader.getPlatformClassLoader());
  }
}
