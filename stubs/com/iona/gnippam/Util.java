/*
 * Stands in for the Util helper of IONA's RMI-IIOP runtime (com.iona.gnippam), which the stubs and
 * servants in javax/ejb/_EJB* call. Written from those callers over the standard javax.rmi.CORBA.Util
 * calls; not the vendor's code.
 */
package com.iona.gnippam;

import java.rmi.RemoteException;

import javax.rmi.CORBA.Stub;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

public class Util {
  /** The class loader for the classes a stub reads from its replies. */
  public static ClassLoader getStubClassLoader(Stub stub) {
    return stub.getClass().getClassLoader();
  }

  public static RemoteException mapSystemException(SystemException exception) {
    return javax.rmi.CORBA.Util.mapSystemException(exception);
  }

  /** The reply to a servant's getStubCodebase request: the codebase of its class, as a string value. */
  public static OutputStream getStubCodebase(Class servantClass, InputStream in, ResponseHandler handler) {
    OutputStream out = handler.createReply();
    ((org.omg.CORBA_2_3.portable.OutputStream) out).write_value(javax.rmi.CORBA.Util.getCodebase(servantClass),
        String.class);
    return out;
  }
}
