/*
 * Plain stand-in of the ORM product's CMP API (com.webgain.integrator.internal.ejb.cmp.api), not the
 * product. Written from its callers in com.hp.mwlabs.j2ee.containers.ejb.persistence.toplink.
 */
package com.webgain.integrator.internal.ejb.cmp.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;

/**
 * The product's persistence manager for one bean. The Methods are looked up on the concrete bean
 * class; finders answer primary keys.
 */
public interface PersistenceManager
{
	void deployEJB(BeanMetaData metaData, ClassLoader loader, Home home, Object container);

	void undeployEJB();

	void shutDown();

	CmpEntity createEJB(Method ejbCreate, Object[] args)
		throws CreateException, InvocationTargetException;

	CmpEntity bindToTransaction(Object pk);

	CmpEntity findByPrimaryKey(Object pk)
		throws FinderException;

	Object invokeFindOne(Method finder, Object[] args)
		throws FinderException, InvocationTargetException;

	Collection invokeFindMany(Method finder, Object[] args)
		throws FinderException, InvocationTargetException;

	Object invokeHomeMethod(Method homeMethod, Object[] args)
		throws InvocationTargetException;

	void removeEJB(Object pk)
		throws RemoveException;
}
