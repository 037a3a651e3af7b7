package sample;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/** A container-managed entity kept by the TopLink manager. */
public interface Part extends EJBObject {
  String getName() throws RemoteException;

  int addStock(int count) throws RemoteException;
}
