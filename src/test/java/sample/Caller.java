package sample;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/** A stateless bean with bean-managed transactions that calls the Greeter through its ejb-ref. */
public interface Caller extends EJBObject {
  /** Greets with the greeting of its env entry. */
  String callGreeter(String name) throws RemoteException;

  /** Calls the Greeter's mandatory method in a transaction of its own. */
  int beanManaged() throws RemoteException;

  /** Begins a transaction through java:comp/UserTransaction, gives its status and rolls it back. */
  int lookUpUserTransaction() throws RemoteException;

  /** Begins a transaction and returns without ending it. */
  void leaveTransactionOpen() throws RemoteException;
}
