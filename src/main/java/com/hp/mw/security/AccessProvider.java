package com.hp.mw.security;

import java.security.Principal;

import javax.security.auth.Subject;

/**
 * Checks callers' rights for the services that register it with the <code>AccessManager</code>.
 * A caller is a JAAS <code>Subject</code>; the roles it holds decide what it may call.
 */
public interface AccessProvider {
  /**
   * @param context not read by the container's callers, which pass <code>null</code>
   * @param methodKey the method called, passed to <code>callback</code>
   * @param callback gives the roles that may call the method: <code>null</code> for a method anyone
   *        may call
   * @param flag not read by the container's callers, which pass <code>false</code>
   * @return true if the method is open to anyone or the subject holds one of its roles
   */
  boolean isAccessAllowed(Object context, Object methodKey, RoleCallback callback, Subject subject, boolean flag);

  /**
   * @return true if the subject holds at least one of the roles
   */
  boolean isUserInRoles(Subject subject, String[] roles);

  boolean isUserInRole(Subject subject, String role);

  /**
   * @return the principal that names the subject, or null if it has none
   */
  Principal getPrimaryPrincipal(Subject subject);

  /**
   * @return the subject of the user the token names, or null if there is no such user
   */
  Subject getSubjectForPropagationToken(String token);

  /**
   * @param context not read by the container's callers, which pass <code>null</code>
   * @return a subject holding the role, to run work as that role
   */
  Subject getSubjectForRole(String role, Object context);
}
