package com.hp.mwlabs.j2ee.containers.ejb;

import java.rmi.RemoteException;

/**
 * An interface to allow access to the logical ejb name of the bean instance.
 */
public
interface EjbNameProvider {

  /**
   * Returns the logical name of the bean instance.
   * @return the ejb-name
   */
  public
  String hpmw_getEjbName() throws RemoteException;
}
