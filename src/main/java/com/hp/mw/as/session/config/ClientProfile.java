package com.hp.mw.as.session.config;

/**
 * <code>ClientProfile</code> holds the settings a session manager applies to one client's sessions.
 */
public interface ClientProfile {
  /**
   * @return the max idle time of a new session in milliseconds; zero or less never expires
   */
  long getDefaultSessionMaxIdle();

  /**
   * @return whether the owner is told when a session expires
   */
  boolean isNotifyOnExpire();
}
