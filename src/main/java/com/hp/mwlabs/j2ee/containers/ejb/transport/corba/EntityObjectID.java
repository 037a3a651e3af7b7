/*
 * Object ID for one entity instance: the parent's application and EJB name plus the primary key,
 * which tells apart references to entities of the same bean.
 */
package com.hp.mwlabs.j2ee.containers.ejb.transport.corba;

import com.hp.mwlabs.j2ee.Application;
import com.hp.mwlabs.j2ee.corba.EJBObjectID;

public class EntityObjectID extends EJBObjectID {

	private Object m_primaryKey = null;

   public EntityObjectID(Application application, String ejbName, Object primaryKey) {
      super(application, ejbName);
		m_primaryKey = primaryKey;
	}

	public Object getPrimaryKey()
	{
		return m_primaryKey;
	}
}
