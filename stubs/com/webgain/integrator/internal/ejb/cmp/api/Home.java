/*
 * Plain stand-in of the ORM product's CMP API (com.webgain.integrator.internal.ejb.cmp.api), not the
 * product. Written from its callers in com.hp.mwlabs.j2ee.containers.ejb.persistence.toplink.
 */
package com.webgain.integrator.internal.ejb.cmp.api;

import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.EntityContext;
import javax.transaction.TransactionManager;

/**
 * The container's call-back, given to PersistenceManager.deployEJB. These are the members
 * toplink.CMPPersistenceManager implements as "required by Home".
 */
public interface Home
{
	EJBObject allocateEjbObject(CmpEntity entity);

	EJBLocalObject allocateEjbLocalObject(CmpEntity entity);

	EntityContext allocateEntityContext();

	void setAccessible(Object pk, boolean accessible);

	boolean isAccessible(Object pk);

	TransactionManager getTransactionManager();
}
