/*
 * Thin ObjectPoolService over a generic ObjectPool whose objects come from the supplied
 * ObjectManager. The constructor enables check-on-release and starts the pool straight away. As a
 * result, the limit and idle-timeout setters act on a pool that is already running. Every acquire
 * and release is forwarded directly to the pool.
 */
package com.hp.mwlabs.j2ee.containers.ejb.mdb.serversession;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.common.util.objectpool.ObjectManager;
import com.hp.mwlabs.common.util.objectpool.ObjectPool;
import com.hp.mwlabs.common.util.objectpool.ObjectPoolException;
import com.hp.mwlabs.common.util.objectpool.ObjectPoolService;
import com.hp.mwlabs.j2ee.containers.ejb.EjbContainerException;

public class ServerSessionObjectPoolService implements ObjectPoolService {
    private ObjectPool m_pool;
    private Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger(); 
    private static final String CLASS = ServerSessionObjectPoolService.class.getName();

    public ServerSessionObjectPoolService(ObjectManager manager) throws EjbContainerException {
        m_pool = new ObjectPool(manager);
        m_pool.setCheckOnRelease(true);
        try {
            m_pool.start();
        }
        catch(ObjectPoolException ope) {
            m_logger.error("cantStartPool", ope);
            // A start failure is logged and rethrown as a checked container exception, so no
            // service object is created around an unstarted pool.
            throw new EjbContainerException(ResourceManager.formatString(CLASS, "cantStartPool", ope.toString()));
        }
    
    }

    public java.lang.Object acquire() throws com.hp.mwlabs.common.util.objectpool.ObjectPoolException {
        // The no-argument form passes null owner, intent and argument with a timeout of -1.
        return acquire(null, null, null, -1);
    }

    public java.lang.Object acquire(java.lang.Object owner, java.lang.Object intent,
        java.lang.Object argument, long timeout) throws com.hp.mwlabs.common.util.objectpool.ObjectPoolException {
        
        return m_pool.acquire(owner, intent, argument, timeout);
    }

    public void release(java.lang.Object object) throws com.hp.mwlabs.common.util.objectpool.ObjectPoolException {
        m_pool.release(object);
    }

    public void setServerSessionMaxLimit(int maxLimit) {
        m_pool.setMaximumLimit(maxLimit);
    }

    public int getServerSessionMaxLimit() {
        return m_pool.getMaximumLimit();
    }

    public void setServerSessionIdleTimeout(long idleTimeout) {
        m_pool.setIdleTimeout(idleTimeout);
    }

    public long getServerSessionIdleTimeout() {
        return m_pool.getIdleTimeout();
    }
}
