package com.hp.mwlabs.j2ee.security;

/**
 * The identity that came with the call the current thread is serving: a JAAS
 * <code>Subject</code>, or a <code>String</code> user name that the container resolves through the
 * access provider. The container reads it when a call first enters a bean and no JAAS subject is
 * in force.
 */
public class ServerSubject {
  private static final ThreadLocal m_subject = new ThreadLocal();

  /**
   * @return this thread's caller, a <code>Subject</code> or a user name, or null if none was set
   */
  public static Object getSubject() {
    return m_subject.get();
  }

  /**
   * Sets this thread's caller, as whatever delivers calls to the container (a transport, or a
   * client in this process) knows it.
   *
   * @param subject a <code>Subject</code>, a user name, or null for none
   */
  public static void setSubject(Object subject) {
    m_subject.set(subject);
  }
}
