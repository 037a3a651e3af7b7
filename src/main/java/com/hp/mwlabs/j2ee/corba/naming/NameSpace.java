package com.hp.mwlabs.j2ee.corba.naming;

import java.util.List;

/**
 * A CORBA naming context of an application: the names its objects are advertised under.
 */
public interface NameSpace {
  String getName();

  /**
   * @return the object advertised under the name, or null
   */
  Object getRegisteredObject(String advertisedName);

  /**
   * @param contextName a sub-context ("a/b"), or empty for the top
   * @return the names directly in the context, sub-contexts ending in '/'
   */
  List getContextList(String contextName);
}
