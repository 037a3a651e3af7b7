package sample;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/** A stateless bean with container-managed transactions. */
public interface Greeter extends EJBObject {
  String greet(String greeting, String name) throws RemoteException;

  int sum(int[] values) throws RemoteException;

  /** Throws a system exception. */
  void fail() throws RemoteException;

  /** Mandatory. */
  void mandatory() throws RemoteException;

  /** RequiresNew: marks its transaction rollback-only and tells whether it is. */
  boolean rollbackNew() throws RemoteException;

  /** Required: the same. */
  boolean rollbackJoined() throws RemoteException;
}
