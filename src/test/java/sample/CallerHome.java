/*
 * Remote home that creates a Caller with no arguments.
 */
package sample;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface CallerHome extends EJBHome {
  Caller create() throws CreateException, RemoteException;
}
