/*
 * Plain stand-in of the ORM product's persistence manager for this container
 * (com.webgain.integrator.internal.ejb.cmp.hp.HpPersistenceManager), not the product. Written from
 * its caller, toplink.CMPPersistenceManager, which loads it by name from the bean's class loader.
 * It keeps the entities it creates in memory, by primary key, while the bean is deployed.
 */
package com.webgain.integrator.internal.ejb.cmp.hp;

import com.webgain.integrator.internal.ejb.cmp.api.BeanMetaData;
import com.webgain.integrator.internal.ejb.cmp.api.CmpEntity;
import com.webgain.integrator.internal.ejb.cmp.api.Home;
import com.webgain.integrator.internal.ejb.cmp.api.PersistenceManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;
import java.util.Vector;

import javax.ejb.CreateException;
import javax.ejb.DuplicateKeyException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.NoSuchEntityException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.RemoveException;

public class HpPersistenceManager implements PersistenceManager
{
	private BeanMetaData m_metaData = null;

	private Home m_home = null;

	/** The concrete bean instances (CmpEntity) by primary key. */
	private HashMap m_entities = new HashMap();

	public void deployEJB(BeanMetaData metaData, ClassLoader loader, Home home, Object container)
	{
		m_metaData = metaData;
		m_home = home;
	}

	public synchronized void undeployEJB()
	{
		m_entities.clear();
	}

	public void shutDown()
	{
	}

	/**
	 * A new concrete bean, given a context from the Home, runs ejbCreate and is kept under the key
	 * it then reports.
	 */
	public CmpEntity createEJB(Method ejbCreate, Object[] args)
		throws CreateException, InvocationTargetException
	{
		CmpEntity entity = newEntity();

		try
		{
			ejbCreate.invoke(entity, args);
		}
		catch(IllegalAccessException e)
		{
			throw new CreateException(e.toString());
		}

		Object pk = entity.getPrimaryKeyWDI();

		synchronized(this)
		{
			if(m_entities.containsKey(pk))
				throw new DuplicateKeyException(String.valueOf(pk));
			m_entities.put(pk, entity);
		}
		return entity;
	}

	public synchronized CmpEntity bindToTransaction(Object pk)
	{
		CmpEntity entity = (CmpEntity)m_entities.get(pk);

		if(entity == null)
			throw new NoSuchEntityException(String.valueOf(pk));
		return entity;
	}

	public synchronized CmpEntity findByPrimaryKey(Object pk)
		throws FinderException
	{
		CmpEntity entity = (CmpEntity)m_entities.get(pk);

		if(entity == null)
			throw new ObjectNotFoundException(String.valueOf(pk));
		return entity;
	}

	public Object invokeFindOne(Method finder, Object[] args)
		throws FinderException, InvocationTargetException
	{
		Collection found = find(finder, args);

		if(found.isEmpty())
			throw new ObjectNotFoundException(finder.getName());
		return found.iterator().next();
	}

	public Collection invokeFindMany(Method finder, Object[] args)
		throws FinderException, InvocationTargetException
	{
		return find(finder, args);
	}

	/**
	 * Home methods run on a new concrete bean that has a context but no identity.
	 */
	public Object invokeHomeMethod(Method homeMethod, Object[] args)
		throws InvocationTargetException
	{
		try
		{
			return homeMethod.invoke(newEntity(), args);
		}
		catch(IllegalAccessException e)
		{
			throw new EJBException(e);
		}
	}

	public void removeEJB(Object pk)
		throws RemoveException
	{
		try
		{
			bindToTransaction(pk).ejbRemove();
		}
		catch(RemoteException e)
		{
			throw new EJBException(e);
		}

		synchronized(this)
		{
			m_entities.remove(pk);
		}
	}

	private CmpEntity newEntity()
	{
		try
		{
			CmpEntity entity = (CmpEntity)m_metaData.getConcreteBeanClass().newInstance();
			entity.setEntityContext(m_home.allocateEntityContext());
			return entity;
		}
		catch(Exception e)
		{
			throw new EJBException(e);
		}
	}

	/**
	 * ejbFindBy<Field>[And<Field>...](values) keeps the entities whose get<Field>() equal the
	 * arguments in order; any other finder (ejbFindAll) keeps them all. Answers their primary keys.
	 */
	private synchronized Collection find(Method finder, Object[] args)
		throws FinderException, InvocationTargetException
	{
		String name = finder.getName();
		String[] fields = name.startsWith("ejbFindBy") ? name.substring(9).split("And(?=[A-Z])") : new String[0];
		Vector found = new Vector();

		try
		{
			for(Iterator i = m_entities.values().iterator(); i.hasNext(); )
			{
				CmpEntity entity = (CmpEntity)i.next();
				boolean match = true;

				for(int f = 0; match && f < fields.length; f++)
					match = Objects.equals(entity.getClass().getMethod("get" + fields[f]).invoke(entity), args[f]);
				if(match)
					found.add(entity.getPrimaryKeyWDI());
			}
		}
		catch(NoSuchMethodException | IllegalAccessException e)
		{
			throw new FinderException(e.toString());
		}
		return found;
	}
}
