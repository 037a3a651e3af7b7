package com.hp.mwlabs.common.util.objectpool;

/**
 * <code>DefaultObjectDescription</code> is the description an <code>ObjectManager</code> returns
 * for a new object. The type name and timeout are accepted but not used by the pool.
 */
public class DefaultObjectDescription implements ObjectDescription {
  private Object m_object;
  private Object m_key;
  private int m_maxUsers;

  public DefaultObjectDescription(Object object, String typeName, Object key, int maxUsers,
      long timeout) {
    m_object = object;
    m_key = key;
    m_maxUsers = maxUsers;
  }

  public Object getObject() {
    return m_object;
  }

  public Object getKey() {
    return m_key;
  }

  public int getMaxUsers() {
    return m_maxUsers;
  }
}
