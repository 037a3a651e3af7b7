/*
 * Abstract base for the local-view client proxy of a stateful session bean: it joins the bean
 * holder from its superclass to the EJBLocalObject contract, and concrete subclasses supply
 * remove, home lookup, primary key and identity checks.
 */
package com.hp.mwlabs.j2ee.containers.ejb;

import javax.ejb.EJBException;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.RemoveException;

public abstract class SessionLocalSerializationController 
extends SessionSerializationController
implements EJBLocalObject {

	public SessionLocalSerializationController(StatefulSessionEjbBean ejb) {
		super(ejb);
	}
	public abstract void remove()
	throws RemoveException, EJBException ;

	public abstract EJBLocalHome getEJBLocalHome()
	throws EJBException ;
	public abstract Object getPrimaryKey()
	throws EJBException ;
	public abstract boolean isIdentical(
		javax.ejb.EJBLocalObject obj)
	throws EJBException ;
}
