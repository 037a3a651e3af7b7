package com.hp.mw.as.session.config;

/**
 * <code>DefaultClientProfile</code> is a profile set through its setters. New sessions never expire
 * and expiry is not told until set otherwise.
 * <p>
 * The in-memory session manager uses only those two settings. The other setters take a value and
 * keep nothing, since its behaviour is fixed: a session has no lifetime and no weight; invalidation is
 * never told; a session in use neither expires nor is told of; an expired session is not found and is
 * removed; adding and releasing a session count as access, acquiring it does not.
 */
public class DefaultClientProfile implements ClientProfile {
  private long m_defaultSessionMaxIdle = -1L;
  private boolean m_notifyOnExpire = false;

  public long getDefaultSessionMaxIdle() {
    return m_defaultSessionMaxIdle;
  }

  public void setDefaultSessionMaxIdle(long maxIdle) {
    m_defaultSessionMaxIdle = maxIdle;
  }

  public boolean isNotifyOnExpire() {
    return m_notifyOnExpire;
  }

  public void setNotifyOnExpire(boolean notify) {
    m_notifyOnExpire = notify;
  }

  // Settings this manager does not keep.

  public void setName(String name) {
  }

  public void setDefaultSessionLifetime(long lifetime) {
  }

  public void setDefaultSessionWeight(double weight) {
  }

  public void setNotifyOnExtinction(boolean notify) {
  }

  public void setNotifyOnInvalidation(boolean notify) {
  }

  public void setSuppressNotificationsOnLockedSessions(boolean suppress) {
  }

  public void setGetFindsExpiredSessions(boolean finds) {
  }

  public void setAccessSessionOnCreate(boolean access) {
  }

  public void setAccessSessionOnUpdate(boolean access) {
  }

  public void setAccessSessionOnRead(boolean access) {
  }

  public void setRemoveSessionOnExpiration(boolean remove) {
  }

  public void setRemoveSessionOnExtinction(boolean remove) {
  }
}
