/*
 * Remote home of the part entity: it creates a part from an Integer id and a name, and finds it by
 * that id.
 */
package sample;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.ejb.FinderException;

public interface PartHome extends EJBHome {
  Part create(Integer id, String name) throws CreateException, RemoteException;

  Part findByPrimaryKey(Integer id) throws FinderException, RemoteException;
}
