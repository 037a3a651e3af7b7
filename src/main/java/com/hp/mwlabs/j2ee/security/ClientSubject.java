package com.hp.mwlabs.j2ee.security;

import com.hp.mw.security.AccessProvider;

import javax.security.auth.Subject;

/**
 * The identity the current thread presents on the calls it makes. The container asserts the
 * subject it runs a bean's call under (the run-as subject when the bean has one) and clears it when
 * that call ends.
 */
public class ClientSubject {
  private static final ThreadLocal m_subject = new ThreadLocal();
  private static AccessProvider m_accessProvider;

  /**
   * @param provider the server's access provider, kept for the transports that carry the identity
   *        to other processes
   */
  public static void setAccessProvider(AccessProvider provider) {
    m_accessProvider = provider;
  }

  /**
   * Makes <code>subject</code> this thread's identity.
   */
  public static void assertSubject(Subject subject) {
    m_subject.set(subject);
  }

  /**
   * Leaves this thread without an identity.
   */
  public static void setNoIdentity() {
    m_subject.remove();
  }
}
