/*
 * Supplies the object pool with entity bean instances: createObject builds each one through the
 * home's createInstanceContainerImpl, checkObject rejects an instance flagged for destruction, and
 * destroyObject runs its delayed removal. CreateException and RemoteException from creation are
 * wrapped in ObjectPoolException, which poolAcquire in the home reports as a RemoteException.
 */
package com.hp.mwlabs.j2ee.containers.ejb;

import com.hp.mwlabs.common.util.objectpool.DefaultObjectDescription;
import com.hp.mwlabs.common.util.objectpool.ObjectDescription;
import com.hp.mwlabs.common.util.objectpool.ObjectManager;
import com.hp.mwlabs.common.util.objectpool.ObjectPoolEntry;
import com.hp.mwlabs.common.util.objectpool.ObjectPoolException;
import com.hp.mwlabs.common.util.objectpool.ObjectRequest;

import java.rmi.RemoteException;

import javax.ejb.CreateException;

public class EntityObjectManager implements ObjectManager {

	EntityEjbHome m_home;

	public EntityObjectManager(EntityEjbHome home) {
		m_home = home;
	}

	public ObjectDescription createObject(ObjectRequest request) throws ObjectPoolException {
		Object ejb;
		try {
      		ejb = m_home.createInstanceContainerImpl();
      		return new DefaultObjectDescription(ejb, null, null, 1, 0L);
		} 
		catch (CreateException e) {
			throw new ObjectPoolException("CSF logging not utilized.", 0, e);
		} 
		catch (RemoteException e) {
			throw new ObjectPoolException("CSF logging not utilized.", 0, e);
		}
	}

	public boolean checkObject(ObjectPoolEntry entry) {
		EntityEjbBean bean = (EntityEjbBean)((ObjectDescription)entry).getObject();
		// A bean flagged for destruction fails the check, as poolAcquire arranges after a failed
		// beanActivate by setting m_destroyBean before releasing it.
		if (bean.destroyBean())
			return false;
		
		return true;
	}

	/**
	 * Process the delayed removal
	 */
	public void destroyObject(ObjectPoolEntry entry) {

		EntityEjbBean bean = (EntityEjbBean)((ObjectDescription)entry).getObject();
		bean.processRemove();
		return;
	}
}
