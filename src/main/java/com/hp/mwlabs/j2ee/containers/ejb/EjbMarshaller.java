package com.hp.mwlabs.j2ee.containers.ejb;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.common.io.ObjectInputStreamWithLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;

/**
 * This class provides all the utility methods used to perform marshalling.
 * <BR>
 * If you want to turn the process on you must specifically
 * issue the setForcedMarshalling(true) call.
 * <p>
 * By default marshalling is OFF.
 * <p>
 * Classes are marshalled through <CODE>java.io.Serializable</CODE> mechanism.
 * Collections are marshalled.
 */
public class EjbMarshaller implements Serializable {

  /**
   * Logger.
   */
  protected static Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();
  /** Constant for class prefix in resource bundle messages. */
  private static final String CLASS = getEjbMarshallerClass().getName();

  /**
   * Whether forced marshalling is active.
   */
  private static boolean m_isForcedMarshallingEnabled=false;
  
  /**
   * Returns a copy of the object when forced marshalling is enabled and
   * requested, otherwise the object itself.
   */
  public static Object get(Object obj, boolean doMarshalling, ClassLoader cl) {

    /**
     * Object return value.
     */
    Object ret = obj;
    /**
     * Test first if marshalling is turned on.
     */
    if (m_isForcedMarshallingEnabled && doMarshalling) {
      // Copies are made only when the global switch is on and the caller asks for one.
      try {
        // Home and object references are always passed on as the same instance, never copied.
        if ( ! ( (obj instanceof EJBObject) || (obj instanceof EJBHome) ) ) {
          /**
           * Not an EJB object.
           */
          if (obj instanceof Collection) {
            /**
             * We need to marshall them one by one and return a new collection.
             */
            ret = marshallCollection((Collection)obj, doMarshalling, cl);
          } else if (obj instanceof Enumeration) {
            /**
             * We need to marshall them one by one and return a new collection.
             */
            ret = marshallCollection((Enumeration)obj, doMarshalling, cl);
          } else {
            /**
             * Copy the entry through serialization.
             */
            m_logger.info("serializeObject", obj);
            // The result is a deep copy made by serialization. Any failure, including a
            // non-serializable object, makes the caller get the original instead. Callers cannot
            // tell which one they received.
            ret = mimicCopyByValueSemantics(obj, cl);
          }
        }
      } catch (Exception ex) {
        /**
         * Object cannot be marshalled, return it unchanged.
         */
        ret = obj;
      }
    }
    return ret;
  }

  /**
   * Primitive values are returned unchanged.
   */
  public static int get(int obj, boolean doMarshalling, ClassLoader cl) {
    // These primitive overloads let calls on primitive values bind here, with no boxing and no
    // copy.
    return obj;
  }
  /**
   * Primitive values are returned unchanged.
   */
  public static long get(long obj, boolean doMarshalling, ClassLoader cl) {
    return obj;
  }
  /**
   * Primitive values are returned unchanged.
   */
  public static short get(short obj, boolean doMarshalling, ClassLoader cl) {
    return obj;
  }
  /**
   * Primitive values are returned unchanged.
   */
  public static byte get(byte obj, boolean doMarshalling, ClassLoader cl) {
    return obj;
  }
  /**
   * Primitive values are returned unchanged.
   */
  public static char get(char obj, boolean doMarshalling, ClassLoader cl) {
    return obj;
  }
  /**
   * Primitive values are returned unchanged.
   */
  public static boolean get(boolean obj, boolean doMarshalling, ClassLoader cl) {
    return obj;
  }

  /**
   * Primitive values are returned unchanged.
   */
  public static float get(float obj, boolean doMarshalling, ClassLoader cl) {
    return obj;
  }

  /**
   * Primitive values are returned unchanged.
   */
  public static double get(double obj, boolean doMarshalling, ClassLoader cl) {
    return obj;
  }

  /**
   * Immutable strings are returned unchanged.
   */
  public static Object get(String obj, boolean doMarshalling, ClassLoader cl) {
    return obj;
  }

  /**
   * Immutable booleans are returned unchanged.
   */
  public static Boolean get(Boolean obj, boolean doMarshalling, ClassLoader cl) {
    return obj;
  }

  /**
   * Scans a collection and marshall all its elements if needed.
   *
   * @param obj Collection to marshall.
   * @return a new marshalled collection.
   */
  private static Object marshallCollection(Collection obj, boolean doMarshalling, ClassLoader cl) {
    Collection oldCollection = obj;
    Collection newCollection = null;
    Class collectionClass = obj.getClass();
    try {
      // The copy has the same runtime class and needs a public no-argument constructor. Without
      // one, the warning below is logged and the original collection is returned.
      newCollection = (Collection)collectionClass.newInstance();
      // The collection's own monitor is held during iteration. This matches the lock used by
      // synchronized collection wrappers.
      synchronized (oldCollection) {
        Iterator iter = oldCollection.iterator();
        Object entry = null;
        while (iter.hasNext()) {
          // Retrieve entry.
          entry = iter.next();
          // Marshall if marshalling is authorized.
          entry = get(entry, doMarshalling, cl);
          // Insert object.
          newCollection.add(entry);
        }
        return newCollection;
      }
    } catch (Exception e) {
      // Cannot clone collection (problem with constructor, ...).
      m_logger.warn("marshallingError", collectionClass.getName());
    }
    return oldCollection;
  }

  /**
   * Scan an enumeration and marshall all its elements if needed.
   */
  private static Object marshallCollection(Enumeration obj, boolean doMarshalling, ClassLoader cl) {
    Enumeration oldEnumeration = obj;
    Vector newEnumeration = new Vector();
    // The source enumeration is consumed. The caller gets a new enumeration over a Vector holding
    // the copied elements.
    synchronized (oldEnumeration) {
      Object entry = null;
      while (oldEnumeration.hasMoreElements()) {
        // Retrieve entry.
        entry = oldEnumeration.nextElement();
        // Marshall if marshalling is authorized.
        entry = get(entry, doMarshalling, cl);
        // Insert object.
        newEnumeration.add(entry);
      }
    }
    return newEnumeration.elements();
  }

  /**
   * Turns forced marshalling on or off.
   *
   * @param isClusterMode boolean that says if we must turn the marshalling ON or OFF.
   */
  public static void setForcedMarshalling(boolean isClusterMode) {
    // This is a static switch, so it affects every caller in the class loader.
    m_isForcedMarshallingEnabled=isClusterMode;
  }

  /**
   * Performs the Serialization of objects used to mimic pass by copy
   * semantics.
   */
  private static Object mimicCopyByValueSemantics(Object obj,
    ClassLoader cl) throws IOException, ClassNotFoundException {
    //
    // initializing all for not making mistake to early close
    //
    ByteArrayOutputStream baos = null;
    ByteArrayInputStream bais = null;
    ObjectOutputStream oos = null;
    ObjectInputStreamWithLoader ois = null;
    Object o = null;
    try {
      //
      // perform serialization to mimic copy by value semantics
      //
      baos = new ByteArrayOutputStream();
      oos = new ObjectOutputStream(baos);
      // The whole object graph is written in one stream, so shared references inside it are still
      // shared in the copy.
      oos.writeObject(obj);
      //
      // now act as the receiver and load what will appear
      // as brand new instances
      //
      byte[] barray = baos.toByteArray();
      bais = new ByteArrayInputStream(barray);
      // Classes are resolved through the supplied loader, so the copy's types belong to the
      // receiving side.
      ois = new ObjectInputStreamWithLoader(bais, cl);
      o = ((ObjectInputStream) ois).readObject();
    } finally {
      // Each close has its own try because a stream is still null if an earlier step failed.
      try { ((ObjectInputStream) ois).close(); } catch (Exception ignored) {}
      try { bais.close(); } catch (Exception ignored) {}
      try { oos.close(); } catch (Exception ignored) {}
      try { baos.close(); } catch (Exception ignored) {}
    }
    return o;
  }
  
  static Class getEjbMarshallerClass() {
    return (ejbMarshallerClass == null)?
      ejbMarshallerClass = classForName("com.hp.mwlabs.j2ee.containers.ejb.EjbMarshaller") :
      ejbMarshallerClass;
  }
  /**
   * CLASS is computed earlier during static initialization and sets this field. An explicit
   * initializer here would run afterwards and clear it.
   */
  static Class ejbMarshallerClass; 
  
  /** See <code>Class.forName</code>. */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
