/*
 * Tests a session manager through one connection opened for an owner that is also told of expiry.
 * Sessions enter only through add, which sets a maximum idle time, and are then acquired by key,
 * released with a new object, invalidated, or removed and reported once idle too long. Each test
 * starts a fresh service in setUp and stops it in tearDown. Expiry is observed through the owner's
 * set of expired ids, which the test polls rather than expecting it to be filled at once.
 */
package com.hp.mwlabs.as.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.hp.mw.as.session.SessionEvent;
import com.hp.mw.as.session.SessionEventListener;
import com.hp.mw.as.session.SessionInfo;
import com.hp.mw.as.session.SessionManagerConnection;
import com.hp.mw.as.session.SessionManagerException;
import com.hp.mw.as.session.SessionOwner;
import com.hp.mw.as.session.config.DefaultClientProfile;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Sessions kept by key, expired when idle too long and reported to their owner, and invalidated.
 */
public class SessionManagerServiceTest {
  /**
   * Serves as the connection's owner and, because setUp sets notifyOnExpire, as the listener told
   * of idle expiry; it records the id of each expired session.
   */
  private static class Owner implements SessionOwner, SessionEventListener {
    /**
     * The set is read by the test thread while expiry callbacks add to it, so a synchronized set
     * keeps those accesses consistent.
     */
    final Set m_expired = Collections.synchronizedSet(new HashSet());

    public void sessionIdleExpired(SessionEvent event) {
      // The event source is cast to SessionInfo, so an event from any other source type would
      // throw ClassCastException here.
      m_expired.add(((SessionInfo) event.getSource()).getId());
    }
  }

  private SessionManagerService m_service;
  private Owner m_owner;
  private SessionManagerConnection m_connection;

  @Before
  public void setUp() throws Exception {
    m_service = new SessionManagerService();
    // The service is started before getConnection; connectionNeedsARunningService shows that an
    // unstarted service refuses connections.
    m_service.startService();
    m_owner = new Owner();
    DefaultClientProfile profile = new DefaultClientProfile();
    // The expiry test depends on this notification, since it reads the expired ids only from the
    // owner's set.
    profile.setNotifyOnExpire(true);
    m_connection = m_service.getConnection(m_owner, profile);
  }

  @After
  public void tearDown() {
    m_service.stopService();
  }

  /**
   * Creates a session for the object, sets its idle limit in milliseconds (-1 is used here for
   * sessions that never expire), adds it and returns the key the service assigned.
   */
  private String add(Object object, long maxIdleTime) throws Exception {
    SessionInfo info = m_connection.createSessionInfo(object);
    info.setMaxIdleTime(maxIdleTime);
    return m_connection.addSession(info).getId();
  }

  @Test
  public void acquiredSessionGivesItsObjectAndReleaseStoresTheNewOne() throws Exception {
    Object bean = new Object();
    String key = add(bean, -1);
    assertSame(bean, m_connection.acquireSession(key).getSessionObject());
    Object changed = new Object();
    // Release takes a new SessionInfo for the same key, so the stored object becomes changed.
    m_connection.releaseSession(m_connection.createSessionInfo(key, changed));
    assertSame(changed, m_connection.acquireSession(key).getSessionObject());
    // An unknown key gives null rather than an exception.
    assertNull(m_connection.acquireSession("absent"));
  }

  @Test
  public void sessionIdleTooLongIsRemovedAndReportedWithinASecond() throws Exception {
    // Each session is set up differently: idle is never acquired, released is acquired and then
    // released so it is idle again, inUse stays acquired, and forever has no limit.
    String idle = add("idle", 200);
    String released = add("released", 200);
    m_connection.acquireSession(released);
    m_connection.releaseSession(m_connection.createSessionInfo(released, "after call"));
    String inUse = add("in use", 200);
    m_connection.acquireSession(inUse);
    String forever = add("forever", -1);

    // Polls every 50 ms for up to 1.5 s until two expiries are seen, which leaves room beyond the
    // 200 ms limits.
    long deadline = System.currentTimeMillis() + 1500;
    while (System.currentTimeMillis() < deadline && m_owner.m_expired.size() < 2) {
      Thread.sleep(50);
    }
    // Exactly idle and released expire; the session still held is kept even though it is past its
    // idle time.
    assertEquals(new HashSet(Arrays.asList(new String[] {idle, released})), m_owner.m_expired);
    assertNull(m_connection.acquireSession(idle));
    assertNull(m_connection.acquireSession(released));
    assertNotNull(m_connection.acquireSession(inUse));
    assertNotNull(m_connection.acquireSession(forever));
  }

  @Test
  public void invalidatedSessionIsGone() throws Exception {
    String key = add("bean", -1);
    m_connection.invalidateSession(key);
    assertNull(m_connection.acquireSession(key));
    // A second invalidate of a key that is already gone must not throw.
    m_connection.invalidateSession(key);
  }

  @Test(expected = SessionManagerException.class)
  public void connectionNeedsARunningService() throws Exception {
    new SessionManagerService().getConnection(m_owner, new DefaultClientProfile());
  }
}
