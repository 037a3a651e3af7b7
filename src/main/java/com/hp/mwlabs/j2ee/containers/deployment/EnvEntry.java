package com.hp.mwlabs.j2ee.containers.deployment;

/**
 * One env-entry of a component: a named value of a given type, as text.
 */
public interface EnvEntry {
  String getDescription();

  String getEnvEntryName();

  /**
   * @return the class name of the value, such as <code>java.lang.Integer</code>
   */
  String getEnvEntryType();

  String getEnvEntryValue();
}
