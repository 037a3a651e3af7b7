package com.hp.mwlabs.j2ee.corba.naming;

/**
 * Hears of the name spaces a <code>NameSpaceContainer</code> creates.
 */
public interface NameSpaceListener {
  void nameSpaceCreated(NameSpace nameSpace);
}
