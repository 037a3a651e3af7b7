/*
 * Remote home that creates a Counter whose total begins at the given start.
 */
package sample;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface CounterHome extends EJBHome {
  Counter create(int start) throws CreateException, RemoteException;
}
