package com.hp.mw.services.orb;

import org.omg.CORBA.ORB;

/**
 * The server's ORB, as a service.
 */
public interface ORBService {
  /**
   * @return the initialised ORB, with its RootPOA
   */
  ORB getORBReference();

  /**
   * @return the class name of the ORB implementation
   */
  String getORBClassName();
}
