/*
 * Checked exception carrying a message for EJB container failures, such as class loader
 * construction.
 */
package com.hp.mwlabs.j2ee.containers.ejb;

public class EjbContainerException extends Exception {

  protected EjbContainerException() {} 
  
  public EjbContainerException(String s) {
    // pass message to superclass
    super(s);
  }
}
