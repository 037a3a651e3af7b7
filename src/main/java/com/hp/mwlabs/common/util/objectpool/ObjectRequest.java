package com.hp.mwlabs.common.util.objectpool;

/**
 * <code>ObjectRequest</code> holds the owner and key of one <code>ObjectPool.acquire</code> call, for
 * the pool's <code>ObjectManager</code> and <code>ObjectSelector</code>.
 */
public class ObjectRequest {
  private Object m_owner;
  private Object m_key;

  public ObjectRequest(Object owner, Object key) {
    m_owner = owner;
    m_key = key;
  }

  public Object getOwner() {
    return m_owner;
  }

  public Object getKey() {
    return m_key;
  }
}
