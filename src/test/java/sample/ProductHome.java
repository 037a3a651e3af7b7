/*
 * Remote home of the product entity: it creates a product from id, name, category, price and date,
 * finds one by its Integer key, and lists the products of a category.
 */
package sample;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Date;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.ejb.FinderException;

public interface ProductHome extends EJBHome {
  Product create(Integer id, String name, String category, int price, Date added)
      throws CreateException, RemoteException;

  Product findByPrimaryKey(Integer id) throws FinderException, RemoteException;

  /** Named finder of the map. */
  Collection findByCategory(String category) throws FinderException, RemoteException;
}
