package com.hp.mwlabs.common.util.objectpool;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Vector;

/**
 * <code>ObjectPool</code> hands out objects made by its <code>ObjectManager</code>. An object is
 * only handed out for a request whose key equals the object's key, and to at most
 * <code>maxUsers</code> holders at once (-1 for any number). All state is guarded by the pool's
 * own monitor, on which acquirers also wait for a release when the maximum limit is reached.
 * Idle objects older than the idle timeout are destroyed during acquire and release.
 */
public class ObjectPool {
  private static final String CLASS = ObjectPool.class.getName();

  private ObjectManager m_manager;
  private ObjectSelector m_selector;
  private Vector m_entries = new Vector();
  private boolean m_checkOnAcquire = false;
  private boolean m_checkOnRelease = false;
  private int m_cacheLimit = -1;
  private int m_maximumLimit = -1;
  private int m_startLimit = 0;
  private long m_idleTimeout = -1;
  private boolean m_reaperEnabled = false;
  private boolean m_reaperAsynchronous = false;
  private boolean m_stopped = false;

  public ObjectPool() {
  }

  public ObjectPool(ObjectManager manager) {
    m_manager = manager;
  }

  public synchronized void setObjectManager(ObjectManager manager) {
    m_manager = manager;
  }

  public synchronized void setObjectSelector(ObjectSelector selector) {
    m_selector = selector;
  }

  public synchronized void setCheckOnAcquire(boolean check) {
    m_checkOnAcquire = check;
  }

  public synchronized void setCheckOnRelease(boolean check) {
    m_checkOnRelease = check;
  }

  /** Sets how many idle objects are kept; -1 means no limit. */
  public synchronized void setCacheLimit(int limit) {
    m_cacheLimit = limit;
  }

  public synchronized int getCacheLimit() {
    return m_cacheLimit;
  }

  /** Sets how many objects may exist at once; -1 means no limit. */
  public synchronized void setMaximumLimit(int limit) {
    m_maximumLimit = limit;
    notifyAll();
  }

  public synchronized int getMaximumLimit() {
    return m_maximumLimit;
  }

  /** Sets after how many ms an idle object is destroyed; -1 or 0 means never. */
  public synchronized void setIdleTimeout(long timeout) {
    m_idleTimeout = timeout;
  }

  public synchronized long getIdleTimeout() {
    return m_idleTimeout;
  }

  /** Sets how many objects <code>start</code> creates. */
  public synchronized void setStartLimit(int limit) {
    m_startLimit = limit;
  }

  /** Recorded only: idle objects are always reaped lazily, in acquire and release. */
  public synchronized void setReaperEnabled(boolean enabled) {
    m_reaperEnabled = enabled;
  }

  /** Recorded only, as for <code>setReaperEnabled</code>. */
  public synchronized void setReaperAsynchronous(boolean asynchronous) {
    m_reaperAsynchronous = asynchronous;
  }

  /** Creates the start limit's objects, with a request without key. */
  public synchronized void start() throws ObjectPoolException {
    m_stopped = false;
    for (int i = 0; i < m_startLimit; i++) {
      createEntry(new ObjectRequest(null, null));
    }
  }

  /** Destroys the idle objects; objects in use are destroyed when released. */
  public synchronized void stop() throws ObjectPoolException {
    m_stopped = true;
    Object[] entries = m_entries.toArray();
    for (int i = 0; i < entries.length; i++) {
      ObjectPoolEntryImpl entry = (ObjectPoolEntryImpl) entries[i];
      if (entry.m_users == 0) {
        destroy(entry);
      }
    }
    notifyAll();
  }

  /**
   * Returns an object for the key, reusing a usable one or creating one. When the maximum limit
   * is reached it waits for a release: forever if timeout is -1, not at all if 0, else for
   * timeout ms.
   */
  public synchronized Object acquire(Object owner, Object intent, Object key, long timeout)
      throws ObjectPoolException {
    ObjectRequest request = new ObjectRequest(owner, key);
    long deadline = System.currentTimeMillis() + timeout;
    while (true) {
      reapIdle();
      ObjectPoolEntryImpl entry = getAvailableEntry(request);
      if (entry == null && (m_maximumLimit < 0 || m_entries.size() < m_maximumLimit)) {
        entry = createEntry(request);
      }
      if (entry != null) {
        entry.m_users++;
        return entry.getObject();
      }
      long wait = timeout < 0 ? 0 : deadline - System.currentTimeMillis();
      if (timeout >= 0 && wait <= 0) {
        throw new ObjectPoolException(CLASS, "acquireTimedOut", key);
      }
      try {
        wait(wait);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new ObjectPoolException(CLASS, "acquireInterrupted", e);
      }
    }
  }

  /**
   * Returns an entry for the request's key that can take one more holder, or null if there is
   * none. Entries failing the check on acquire are destroyed; among several, the selector (if
   * any) chooses.
   */
  protected ObjectPoolEntryImpl getAvailableEntry(ObjectRequest request) {
    Object key = request.getKey();
    Set candidates = new LinkedHashSet();
    Object[] entries = m_entries.toArray();
    for (int i = 0; i < entries.length; i++) {
      ObjectPoolEntryImpl entry = (ObjectPoolEntryImpl) entries[i];
      if ((key == null ? entry.getKey() == null : key.equals(entry.getKey()))
          && entry.hasCapacity()) {
        if (m_checkOnAcquire && !m_manager.checkObject(entry)) {
          destroy(entry);
        } else {
          candidates.add(entry);
        }
      }
    }
    if (candidates.isEmpty()) {
      return null;
    }
    if (candidates.size() > 1 && m_selector != null) {
      try {
        return (ObjectPoolEntryImpl) m_selector.selectObject(candidates, request);
      } catch (ObjectPoolException e) {
        return null;
      }
    }
    return (ObjectPoolEntryImpl) candidates.iterator().next();
  }

  /**
   * Gives back an object obtained from acquire. It is destroyed if it fails the check on release,
   * or if it is now idle and the pool is stopped or already caches the cache limit's idle objects.
   */
  public synchronized void release(Object object) throws ObjectPoolException {
    ObjectPoolEntryImpl entry = (ObjectPoolEntryImpl) getEntry(object);
    if (entry == null) {
      throw new ObjectPoolException(CLASS, "unknownObject", object);
    }
    if (entry.m_users > 0) {
      entry.m_users--;
    }
    entry.m_lastRelease = System.currentTimeMillis();
    if (m_checkOnRelease && !m_manager.checkObject(entry)) {
      destroy(entry);
    } else if (entry.m_users == 0
        && (m_stopped || (m_cacheLimit >= 0 && countIdle() > m_cacheLimit))) {
      destroy(entry);
    }
    reapIdle();
    notifyAll();
  }

  /** Returns all pooled objects, idle and in use. */
  public synchronized Object[] getObjects() {
    Object[] objects = new Object[m_entries.size()];
    for (int i = 0; i < objects.length; i++) {
      objects[i] = ((ObjectPoolEntryImpl) m_entries.get(i)).getObject();
    }
    return objects;
  }

  /** Returns the entry of the object (compared by identity), or null if it is not pooled. */
  public synchronized ObjectPoolEntry getEntry(Object object) {
    for (Iterator i = m_entries.iterator(); i.hasNext();) {
      ObjectPoolEntryImpl entry = (ObjectPoolEntryImpl) i.next();
      if (entry.getObject() == object) {
        return entry;
      }
    }
    return null;
  }

  private ObjectPoolEntryImpl createEntry(ObjectRequest request) throws ObjectPoolException {
    ObjectPoolEntryImpl entry = new ObjectPoolEntryImpl(m_manager.createObject(request));
    m_entries.add(entry);
    return entry;
  }

  private void destroy(ObjectPoolEntryImpl entry) {
    m_entries.remove(entry);
    m_manager.destroyObject(entry);
  }

  private int countIdle() {
    int idle = 0;
    for (Iterator i = m_entries.iterator(); i.hasNext();) {
      if (((ObjectPoolEntryImpl) i.next()).m_users == 0) {
        idle++;
      }
    }
    return idle;
  }

  private void reapIdle() {
    if (m_idleTimeout <= 0) {
      return;
    }
    long oldest = System.currentTimeMillis() - m_idleTimeout;
    Object[] entries = m_entries.toArray();
    for (int i = 0; i < entries.length; i++) {
      ObjectPoolEntryImpl entry = (ObjectPoolEntryImpl) entries[i];
      if (entry.m_users == 0 && entry.m_lastRelease < oldest) {
        destroy(entry);
      }
    }
  }
}
