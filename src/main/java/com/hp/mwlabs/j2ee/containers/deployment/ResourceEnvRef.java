package com.hp.mwlabs.j2ee.containers.deployment;

/**
 * One resource-env-ref of a component: a named administered object, such as a JMS destination.
 */
public interface ResourceEnvRef {
  String getDescription();

  String getResourceEnvRefName();

  String getResourceEnvRefType();
}
