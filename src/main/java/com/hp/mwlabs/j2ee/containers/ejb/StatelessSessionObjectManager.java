package com.hp.mwlabs.j2ee.containers.ejb;

import com.hp.mwlabs.common.util.objectpool.DefaultObjectDescription;
import com.hp.mwlabs.common.util.objectpool.ObjectDescription;
import com.hp.mwlabs.common.util.objectpool.ObjectManager;
import com.hp.mwlabs.common.util.objectpool.ObjectPoolEntry;
import com.hp.mwlabs.common.util.objectpool.ObjectPoolException;
import com.hp.mwlabs.common.util.objectpool.ObjectRequest;

import javax.ejb.CreateException;

/**
 * A simple implementation of an object manager.
 */
public class StatelessSessionObjectManager implements ObjectManager
{

    StatelessSessionEjbHome m_home;
    public StatelessSessionObjectManager(StatelessSessionEjbHome home)
    {
        m_home = home;
    }

    /**
     * Creates a new object to be placed into the pool.
     *
     * @return			new <code>ObjectDescription</code>
     * @exception		<code>ObjectPoolException</code> is thrown only on failures
     */
    public ObjectDescription createObject(ObjectRequest request) throws ObjectPoolException
    {
        try {
            // Each pool object is one container implementation from the home. CreateException is
            // rethrown as ObjectPoolException, which is what the pool interface allows.
            return new DefaultObjectDescription(m_home.createContainerImplementation(),null,null,1,0L);
        } catch (CreateException e) {
            throw new ObjectPoolException("com.hp.mwlabs.j2ee.containers.ejb.ejb", 1, e);
        }
    }

    /**
     * Checks whether a pooled object is still valid before it is
     * given to a requestor.
     *
     * @return                  <code>true</code> if object is okay,
     *                          <code>false</code> if the bean was discarded
     */
    public boolean checkObject(ObjectPoolEntry entry)
    {
        StatelessSessionEjbBean bean = (StatelessSessionEjbBean)((ObjectDescription)entry).getObject();
        // Discarded beans are reported as invalid, so the pool does not hand them to a requestor.
        if (bean.isDiscarded())
            return false;
        return true;
    }

    /**
     * Called when the pool service wants to destroy an object.
     *
     * @param entry                 entry holding the object to destroy
     */
    public void destroyObject(ObjectPoolEntry entry)
    {
        StatelessSessionEjbBean bean = (StatelessSessionEjbBean)((ObjectDescription)entry).getObject();
        // onAfterRemove runs even if processRemove throws. processRemove itself already logs
        // exceptions from ejbRemove.
        bean.onBeforeRemove();

        try
        {
            bean.processRemove();
        }
        finally
        {
            bean.onAfterRemove();
        }
    }
}
