/*
 * Abstract base for the remote-view client proxy of a stateful session bean: it joins the bean
 * holder inherited from SessionSerializationController to the EJBObject contract, and concrete
 * subclasses supply remove, home, handle, primary key and identity checks, each able to throw
 * RemoteException.
 */
package com.hp.mwlabs.j2ee.containers.ejb;

import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.RemoveException;

public abstract class SessionRemoteSerializationController 
extends SessionSerializationController
implements EJBObject {
	public SessionRemoteSerializationController(StatefulSessionEjbBean ejb) {
		super(ejb);
	}
	public abstract void remove()
	throws RemoteException, javax.ejb.RemoveException ;

	public abstract EJBHome getEJBHome()
	throws RemoteException ;
	public abstract Handle getHandle()
	throws RemoteException ;
	public abstract Object getPrimaryKey()
	throws RemoteException ;
	public abstract boolean isIdentical(
		javax.ejb.EJBObject obj)
	throws RemoteException ;
}
