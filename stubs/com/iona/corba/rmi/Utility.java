/*
 * Stands in for the Utility helper of IONA's RMI-IIOP runtime (com.iona.corba.rmi), which the stubs
 * in javax/ejb/_EJB* call. Written from those callers over the standard org.omg.CORBA.portable
 * delegate call that javax.rmi.CORBA.Util.isLocal is defined by; not the vendor's code.
 */
package com.iona.corba.rmi;

import javax.rmi.CORBA.Stub;

public class Utility {
  /** Whether the stub's object is served in this process. */
  public static boolean isLocal(Stub stub) {
    return stub._get_delegate().is_local(stub);
  }
}
