/*
 * Builds each parsed name as a CompoundName from one static syntax table filled once at class
 * load; only direction and separator are set, so no escape or quote characters apply.
 */
package com.hp.mwlabs.common.naming;

import java.util.Properties;

import javax.naming.CompoundName;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;

/**
 * Parses names whose components are separated by <code>/</code>, left to right.
 */
public class GenericNameParser implements NameParser {
  private static final Properties m_syntax = new Properties();

  static {
    m_syntax.put("jndi.syntax.direction", "left_to_right");
    m_syntax.put("jndi.syntax.separator", "/");
  }

  public Name parse(String name) throws NamingException {
    return new CompoundName(name, m_syntax);
  }
}
