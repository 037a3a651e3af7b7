/*
 * Remote business interface of an account, for deposits and reading its balance.
 */
package sample;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/** A bean-managed entity. */
public interface Account extends EJBObject {
  int deposit(int amount) throws RemoteException;

  int getBalance() throws RemoteException;
}
