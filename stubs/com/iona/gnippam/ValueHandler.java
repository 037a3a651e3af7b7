/*
 * Stands in for the ValueHandler helper of IONA's RMI-IIOP runtime (com.iona.gnippam), which the
 * stubs and servants in javax/ejb/_EJB* call. Written from those callers over the standard
 * org.omg.CORBA_2_3.portable value calls; not the vendor's code.
 */
package com.iona.gnippam;

import java.io.Serializable;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * Values and exceptions as RMI-IIOP valuetypes. An exception is written as in an RMI-IIOP
 * exception reply: its IDL repository id, then the exception as a value.
 */
public class ValueHandler {
  public static void writeValue(OutputStream out, Serializable value) {
    ((org.omg.CORBA_2_3.portable.OutputStream) out).write_value(value);
  }

  public static Object readValue(InputStream in) {
    return ((org.omg.CORBA_2_3.portable.InputStream) in).read_value();
  }

  /** Reads a value whose classes are loaded through the given class loader. */
  public static Object readValue(ClassLoader loader, InputStream in) {
    Thread thread = Thread.currentThread();
    ClassLoader previous = thread.getContextClassLoader();
    thread.setContextClassLoader(loader);
    try {
      return readValue(in);
    } finally {
      thread.setContextClassLoader(previous);
    }
  }

  public static void writeException(OutputStream out, Exception exception) {
    String name = exception.getClass().getName();
    if (name.endsWith("Exception")) {
      name = name.substring(0, name.length() - "Exception".length());
    }
    out.write_string("IDL:" + name.replace('.', '/') + "Ex:1.0");
    writeValue(out, exception);
  }

  public static Exception readException(ClassLoader loader, InputStream in) {
    in.read_string();
    return (Exception) readValue(loader, in);
  }
}
