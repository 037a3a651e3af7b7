/*
 * Declares one shared string constant, J2EE_PARSER, whose value is its own name.
 */
package com.hp.mwlabs.j2ee.containers.xml;

public interface Constants {
  public final static String J2EE_PARSER = "J2EE_PARSER";
}
