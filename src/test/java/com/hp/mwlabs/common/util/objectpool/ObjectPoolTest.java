/*
 * Tests an ObjectPool driven by a manager that creates plain objects, checks them against an
 * invalid set and records the ones it destroys. acquire takes the matching key as its third
 * argument and hands out a pooled object only for an equal key. The maxUsers of an entry decides
 * whether several holders share it. Each test gets a started pool and a fresh manager from setUp.
 */
package com.hp.mwlabs.common.util.objectpool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;

/**
 * Tests the pool rules the container and JMS pools rely on: keyed matching, shared versus
 * exclusive entries, the maximum limit, the check on release and releasing an unknown object.
 */
public class ObjectPoolTest {
  /** Makes plain objects; the key "shared" gives entries any number of holders may share. */
  private static class TestManager implements ObjectManager {
    Vector m_destroyed = new Vector();
    Set m_invalid = new HashSet();

    public ObjectDescription createObject(ObjectRequest request) {
      // maxUsers -1 lets any number of holders share the entry; 1 keeps it with one holder until
      // it is released.
      int maxUsers = "shared".equals(request.getKey()) ? -1 : 1;
      return new DefaultObjectDescription(new Object(), null, request.getKey(), maxUsers, 0L);
    }

    public boolean checkObject(ObjectPoolEntry entry) {
      // An object fails the check once the test puts it in m_invalid.
      return !m_invalid.contains(((ObjectDescription) entry).getObject());
    }

    public void destroyObject(ObjectPoolEntry entry) {
      m_destroyed.add(((ObjectDescription) entry).getObject());
    }
  }

  private TestManager m_manager;
  private ObjectPool m_pool;

  @Before
  public void setUp() throws Exception {
    m_manager = new TestManager();
    m_pool = new ObjectPool(m_manager);
    m_pool.start();
  }

  @Test
  public void objectIsOnlyHandedOutForAnEqualKey() throws Exception {
    // Every acquire here passes null for the first two arguments and -1 for the last; "A" is
    // released back into the pool.
    Object a = m_pool.acquire(null, null, "A", -1);
    m_pool.release(a);
    // Key "B" does not match the free "A" entry, so a new object is created.
    Object b = m_pool.acquire(null, null, "B", -1);
    assertNotSame(a, b);
    // A distinct String equal to "A" still matches, so keys are compared with equals, not
    // identity.
    assertSame(a, m_pool.acquire(null, null, new String("A"), -1));
  }

  @Test
  public void sharedEntryHasManyHoldersExclusiveOneHasOne() throws Exception {
    Object shared = m_pool.acquire(null, null, "shared", -1);
    // A second acquire of "shared" returns the same object although the first was never released.
    assertSame(shared, m_pool.acquire(null, null, "shared", -1));
    Object exclusive = m_pool.acquire(null, null, "exclusive", -1);
    // The first exclusive object is still held, so a second one is created.
    assertNotSame(exclusive, m_pool.acquire(null, null, "exclusive", -1));
  }

  @Test
  public void acquireAtMaximumLimitWaitsForARelease() throws Exception {
    // With a limit of one object, the second acquire below cannot create another and must wait.
    m_pool.setMaximumLimit(1);
    Object held = m_pool.acquire(null, null, null, -1);
    final AtomicReference acquired = new AtomicReference();
    Thread waiter = new Thread() {
      public void run() {
        try {
          // An exception is stored instead of an object, so the final assertSame fails rather than
          // the thread ending unseen.
          acquired.set(m_pool.acquire(null, null, null, -1));
        } catch (ObjectPoolException e) {
          acquired.set(e);
        }
      }
    };
    waiter.start();
    waiter.join(300);
    // After 300 ms the waiter must still be blocked with nothing acquired.
    assertTrue(waiter.isAlive());
    assertNull(acquired.get());
    m_pool.release(held);
    waiter.join(5000);
    // The released object goes straight to the waiter; both requests have a null key, so it
    // matches.
    assertSame(held, acquired.get());
  }

  @Test
  public void objectFailingCheckOnReleaseIsDestroyed() throws Exception {
    // With check on release, release calls checkObject and destroys an entry that fails it.
    m_pool.setCheckOnRelease(true);
    Object bad = m_pool.acquire(null, null, null, -1);
    m_manager.m_invalid.add(bad);
    m_pool.release(bad);
    assertEquals(1, m_manager.m_destroyed.size());
    assertSame(bad, m_manager.m_destroyed.get(0));
    // The destroyed object is not handed out again; a new one is created.
    assertNotSame(bad, m_pool.acquire(null, null, null, -1));
  }

  @Test(expected = ObjectPoolException.class)
  public void releasingAnUnknownObjectThrows() throws Exception {
    // An object the pool never handed out cannot be released.
    m_pool.release(new Object());
  }
}
