package com.hp.mwlabs.as.session;

import com.hp.mw.as.session.SessionEvent;
import com.hp.mw.as.session.SessionEventListener;
import com.hp.mw.as.session.SessionInfo;
import com.hp.mw.as.session.SessionManager;
import com.hp.mw.as.session.SessionManagerConnection;
import com.hp.mw.as.session.SessionManagerException;
import com.hp.mw.as.session.SessionOwner;
import com.hp.mw.as.session.config.ClientProfile;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.csf.Animatable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * <code>SessionManagerService</code> is the server's session manager. It keeps each connection's
 * sessions in memory, so its owner's class loader and serialization filters are never needed. While
 * the service runs, a daemon timer removes every session that has been idle, neither in use nor
 * added or released, for longer than its max idle time, and tells the connection's owner when the
 * owner is a <code>SessionEventListener</code> and its profile asks for expiry notices.
 */
public class SessionManagerService implements SessionManager, Animatable {
  private static final String CLASS = SessionManagerService.class.getName();
  /** Milliseconds between two searches for idle sessions, the most a session expires late. */
  private static final long CHECK_PERIOD = 500L;
  private static Logger m_logger = LogChannelFactory.getChannel().getLogger();

  private final List m_connections = new ArrayList();
  private Timer m_timer;

  public String generateKey(String prefix) {
    return prefix + UUID.randomUUID();
  }

  /**
   * @throws SessionManagerException when the service is not running, since its sessions would never
   * expire
   */
  public synchronized SessionManagerConnection getConnection(SessionOwner owner, ClientProfile profile)
      throws SessionManagerException {
    if (m_timer == null) {
      throw new SessionManagerException(CLASS, "notStarted");
    }
    Connection connection = new Connection(owner, profile);
    m_connections.add(connection);
    return connection;
  }

  public synchronized void startService() {
    m_timer = new Timer("session-expiry", true);
    m_timer.schedule(new TimerTask() {
      public void run() {
        Object[] connections;
        synchronized (SessionManagerService.this) {
          connections = m_connections.toArray();
        }
        long now = System.currentTimeMillis();
        for (int i = 0; i < connections.length; i++) {
          ((Connection) connections[i]).expireIdleSessions(now);
        }
      }
    }, CHECK_PERIOD, CHECK_PERIOD);
  }

  public synchronized void stopService() {
    m_timer.cancel();
    m_timer = null;
  }

  /**
   * A session of a connection. Once added, its fields change only under the connection's lock.
   */
  private static class Session implements SessionInfo {
    private final String m_id;
    private volatile Object m_object;
    private long m_maxIdleTime;
    private long m_lastAccess;
    private boolean m_inUse;

    Session(String id, Object object, long maxIdleTime) {
      m_id = id;
      m_object = object;
      m_maxIdleTime = maxIdleTime;
    }

    public String getId() {
      return m_id;
    }

    public Object getSessionObject() {
      return m_object;
    }

    public void setMaxIdleTime(long maxIdleTime) {
      m_maxIdleTime = maxIdleTime;
    }

    boolean isExpired(long now) {
      return !m_inUse && m_maxIdleTime > 0 && now - m_lastAccess > m_maxIdleTime;
    }
  }

  private class Connection implements SessionManagerConnection {
    private final SessionOwner m_owner;
    private final ClientProfile m_profile;
    /** Sessions by id; used only while holding this object's lock. */
    private final Map m_sessions = new HashMap();

    Connection(SessionOwner owner, ClientProfile profile) {
      m_owner = owner;
      m_profile = profile;
    }

    public SessionInfo createSessionInfo(Object sessionObject) {
      return createSessionInfo(generateKey(""), sessionObject);
    }

    public SessionInfo createSessionInfo(String key, Object sessionObject) {
      return new Session(key, sessionObject, m_profile.getDefaultSessionMaxIdle());
    }

    public synchronized SessionInfo addSession(SessionInfo info) {
      Session session = (Session) info;
      session.m_lastAccess = System.currentTimeMillis();
      m_sessions.put(session.getId(), session);
      return session;
    }

    public synchronized SessionInfo acquireSession(String key) {
      Session session = (Session) m_sessions.get(key);
      if (session == null || session.isExpired(System.currentTimeMillis())) {
        return null;
      }
      session.m_inUse = true;
      return session;
    }

    public synchronized void releaseSession(SessionInfo info) {
      Session session = (Session) m_sessions.get(info.getId());
      if (session != null) {
        session.m_object = info.getSessionObject();
        session.m_inUse = false;
        session.m_lastAccess = System.currentTimeMillis();
      }
    }

    public synchronized void invalidateSession(String key) {
      m_sessions.remove(key);
    }

    /**
     * Removes the sessions idle too long, then tells the owner outside the lock, so that the owner
     * may call this connection. A failing owner is logged and does not stop the timer.
     */
    void expireIdleSessions(long now) {
      List expired = new ArrayList();
      synchronized (this) {
        for (Iterator i = m_sessions.values().iterator(); i.hasNext();) {
          Session session = (Session) i.next();
          if (session.isExpired(now)) {
            i.remove();
            expired.add(session);
          }
        }
      }
      if (!(m_owner instanceof SessionEventListener) || !m_profile.isNotifyOnExpire()) {
        return;
      }
      for (int i = 0; i < expired.size(); i++) {
        try {
          ((SessionEventListener) m_owner).sessionIdleExpired(new SessionEvent((SessionInfo) expired.get(i)));
        } catch (Throwable t) {
          m_logger.warn("sessionExpiryNoticeFailed", ((SessionInfo) expired.get(i)).getId(), t);
        }
      }
    }
  }
}
