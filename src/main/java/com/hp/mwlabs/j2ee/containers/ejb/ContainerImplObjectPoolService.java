/*
 * Wraps a private ObjectPool built around the given ObjectManager. The constructor configures the
 * pool from the home's configuration properties and starts it; acquire and release then delegate
 * straight to the pool, and the package-private stopPool shuts it down. If the pool fails to
 * start, the constructor throws EjbContainerException, so a constructed instance always holds a
 * pool whose start() returned normally.
 */
package com.hp.mwlabs.j2ee.containers.ejb;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.common.util.objectpool.ObjectManager;
import com.hp.mwlabs.common.util.objectpool.ObjectPool;
import com.hp.mwlabs.common.util.objectpool.ObjectPoolException;
import com.hp.mwlabs.common.util.objectpool.ObjectPoolService;
import com.hp.mwlabs.j2ee.containers.ejb.util.EjbLogUtil;

/**
 * This is a wrapper for an ObjectPool service.
 */
public class ContainerImplObjectPoolService implements ObjectPoolService {
    private ObjectPool m_pool;

    private static Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();

    private static final String CLASS = ContainerImplObjectPoolService.class.getName();

    /**
     * Construct the instance and start the private pool.
     */
    public ContainerImplObjectPoolService(ObjectManager manager, EjbHome home) throws EjbContainerException {
        m_pool = new ObjectPool(manager);
        m_pool.setCheckOnRelease(true);
        // Cache limit, reaper options and start limit are all set before start() is called.
        m_pool.setCacheLimit(home.getConfiguration().getIntProperty("poolCacheLimit"));
        m_pool.setReaperEnabled(home.getConfiguration().getBooleanProperty("poolUseReaper"));
        m_pool.setReaperAsynchronous(home.getConfiguration().getBooleanProperty("poolReapAsync"));
        m_pool.setStartLimit(home.getConfiguration().getIntProperty("poolInitialSize"));

        try {
            m_pool.start();
        }
        catch (ObjectPoolException e) {
            EjbLogUtil.getEjbLogger().warn("couldNotStart", e);

            // The start failure is logged, then rethrown as a container exception whose formatted
            // message carries the original exception only as text.
            throw new EjbContainerException(ResourceManager.formatString(CLASS,"couldNotStart", e.toString()));
        }
    }

    /**
     * Acquire an object from the pool.
     */
    public Object acquire() throws ObjectPoolException {
        // Passes null owner, intent and group and a timeout of -1; what these defaults mean is up
        // to ObjectPool.
        return acquire(null, null, null, -1);
    }

    /**
     * Acquire an object from the pool.
     */
    public Object acquire(Object owner, Object intent, Object group, long timeout) throws ObjectPoolException {
        return m_pool.acquire(owner, intent, group, timeout);
    }

    /**
     * Release an object back to the pool.
     */
    public void release(Object object) throws ObjectPoolException {
        m_pool.release(object);
    }

    /**
     * Stop the private pool.
     */
    void stopPool() {
        // A stop failure is logged rather than thrown, so a caller shutting down carries on.
        try {
            m_pool.stop();
        }
        catch (ObjectPoolException e) {
            m_logger.error("couldNotStopPool", e);
        }
    }

}
