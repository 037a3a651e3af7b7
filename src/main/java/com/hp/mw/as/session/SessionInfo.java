package com.hp.mw.as.session;

/**
 * <code>SessionInfo</code> is a session: an object under a key, with the time it may stay idle.
 */
public interface SessionInfo {
  String getId();

  Object getSessionObject();

  /**
   * @param maxIdleTime milliseconds the session may stay idle before it expires; zero or less never
   */
  void setMaxIdleTime(long maxIdleTime);
}
