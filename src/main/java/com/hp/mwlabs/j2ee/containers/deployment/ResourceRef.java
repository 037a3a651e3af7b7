package com.hp.mwlabs.j2ee.containers.deployment;

/**
 * One resource-ref of a component: a named resource manager connection factory.
 */
public interface ResourceRef {
  String getDescription();

  String getResourceRefName();

  String getResourceType();

  /**
   * @return the res-auth text, <code>Application</code> or <code>Container</code>
   */
  String getResourceAuthorization();

  boolean isAuthorizationApplication();

  boolean isAuthorizationContainer();
}
