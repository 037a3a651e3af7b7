package com.hp.mw.as.session;

/**
 * <code>SessionManagerConnection</code> is one client's access to its sessions.
 */
public interface SessionManagerConnection {
  /**
   * @return a session of the object under a new key, with the profile's default max idle time; it is
   * not kept until <code>addSession</code>
   */
  SessionInfo createSessionInfo(Object sessionObject) throws SessionManagerException;

  /**
   * @return a session of the object under the given key, to release the object with
   */
  SessionInfo createSessionInfo(String key, Object sessionObject) throws SessionManagerException;

  /**
   * Keeps the session; its idle time starts now.
   *
   * @return the session kept, whose id is the key of all later calls
   */
  SessionInfo addSession(SessionInfo session) throws SessionManagerException;

  /**
   * Marks the session in use: it cannot expire until it is released.
   *
   * @return the session, or null when no session is kept under the key or its idle time has run out
   */
  SessionInfo acquireSession(String key) throws SessionManagerException;

  /**
   * Stores the object of the given session as the object of the session kept under its key, ends its
   * use and restarts its idle time. The kept session's max idle time stays. Nothing happens when no
   * session is kept under the key.
   */
  void releaseSession(SessionInfo session) throws SessionManagerException;

  /**
   * Removes the session kept under the key, if any, without telling the owner.
   */
  void invalidateSession(String key) throws SessionManagerException;
}
