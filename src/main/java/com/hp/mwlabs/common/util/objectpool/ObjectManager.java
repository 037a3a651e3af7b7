package com.hp.mwlabs.common.util.objectpool;

/**
 * <code>ObjectManager</code> creates, checks and destroys the objects of an
 * <code>ObjectPool</code>. The entries it is given also implement <code>ObjectDescription</code>.
 */
public interface ObjectManager {
  ObjectDescription createObject(ObjectRequest request) throws ObjectPoolException;

  boolean checkObject(ObjectPoolEntry entry);

  void destroyObject(ObjectPoolEntry entry);
}
