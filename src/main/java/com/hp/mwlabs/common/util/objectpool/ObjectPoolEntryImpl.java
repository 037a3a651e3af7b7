package com.hp.mwlabs.common.util.objectpool;

/**
 * <code>ObjectPoolEntryImpl</code> is the pool's entry for one object: its description, how many
 * callers hold it now, and when it was last released (or created).
 */
public class ObjectPoolEntryImpl implements ObjectPoolEntry, ObjectDescription {
  private ObjectDescription m_description;
  int m_users = 0;
  long m_lastRelease = System.currentTimeMillis();

  ObjectPoolEntryImpl(ObjectDescription description) {
    m_description = description;
  }

  public Object getObject() {
    return m_description.getObject();
  }

  public Object getKey() {
    return m_description.getKey();
  }

  public int getMaxUsers() {
    return m_description.getMaxUsers();
  }

  /** Whether one more caller may hold this entry now. */
  boolean hasCapacity() {
    return getMaxUsers() < 0 || m_users < getMaxUsers();
  }
}
