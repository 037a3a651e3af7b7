package com.hp.mwlabs.common.util.objectpool;

/**
 * <code>ObjectPoolService</code> is the acquire/release view of a pool given to pool users.
 */
public interface ObjectPoolService {
  Object acquire() throws ObjectPoolException;

  Object acquire(Object owner, Object intent, Object key, long timeout)
      throws ObjectPoolException;

  void release(Object object) throws ObjectPoolException;
}
