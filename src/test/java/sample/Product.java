/*
 * Remote view of a product: it reads and sets the price, gives the date the product was added, and
 * sets a price whose transaction is marked for rollback.
 */
package sample;

import java.rmi.RemoteException;
import java.util.Date;

import javax.ejb.EJBObject;

/** A container-managed entity. */
public interface Product extends EJBObject {
  int getPrice() throws RemoteException;

  void setPrice(int price) throws RemoteException;

  Date getAdded() throws RemoteException;

  void setPriceAndRollback(int price) throws RemoteException;
}
