package com.hp.mwlabs.j2ee.corba.naming;

/**
 * A service that holds name spaces and tells listeners of new ones.
 */
public interface NameSpaceContainer {
  NameSpace[] getNameSpaces();

  void addNameSpaceListener(NameSpaceListener listener);
}
