package sample;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * A stateless bean deployed twice: as Clerk, for the role clerk only, and as Auditor, open to
 * guests, which runs as clerk.
 */
public interface Clerk extends EJBObject {
  /** The name of the caller's principal. */
  String callerName() throws RemoteException;

  /** Whether the caller is in the role the bean knows by that name. */
  boolean callerInRole(String role) throws RemoteException;

  /** The caller's name the Clerk bean gives when this bean calls it through its ejb-ref. */
  String clerkCallerName() throws RemoteException;
}
