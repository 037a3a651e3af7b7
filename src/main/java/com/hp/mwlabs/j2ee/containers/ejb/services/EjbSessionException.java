/*
 * Checked exception declared by every SessionManager operation, optionally carrying a message.
 */
package com.hp.mwlabs.j2ee.containers.ejb.services;

public class  EjbSessionException
  extends Exception
{


  public EjbSessionException()
  {
    super();
  }


  public EjbSessionException(String message)
  {
    super(message);
  }
  
}
