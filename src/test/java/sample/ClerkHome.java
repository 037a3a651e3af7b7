/*
 * Remote home that creates a Clerk with no arguments.
 */
package sample;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ClerkHome extends EJBHome {
  Clerk create() throws CreateException, RemoteException;
}
