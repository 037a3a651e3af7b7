package sample;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/** A stateful bean. */
public interface Counter extends EJBObject {
  int add(int value) throws RemoteException;

  /** How many times it was passivated and activated: "passivated/activated". */
  String history() throws RemoteException;
}
