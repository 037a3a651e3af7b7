package com.hp.mwlabs.common.util.corba;

import org.omg.CORBA.ORB;

/**
 * The process's ORB for turning references into strings and back, as handles and EJB metadata are
 * written and read. On the server it is the ORB service's ORB; elsewhere it is made on first use
 * from the system properties.
 */
public class ORBHolder {
  private static ORB m_orb;

  public static synchronized ORB getORB() {
    if (m_orb == null) {
      m_orb = ORB.init(new String[0], null);
    }
    return m_orb;
  }

  public static synchronized void setORB(ORB orb) {
    m_orb = orb;
  }
}
