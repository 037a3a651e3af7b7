/*
 * Integer codes for each kind of enterprise bean, numbered 0 to 3, with -1 reserved as invalid.
 */
package com.hp.mwlabs.j2ee.containers.ejb;

/**
 * An interface containing ejb types. 
 */
public
interface EjbType {

  public final static int INVALID = -1;

  public final static int ENTITY  = 0;

  public final static int STATEFUL_SESSION = 1;

  public final static int STATELESS_SESSION = 2;
  
  public final static int MESSAGE_DRIVEN = 3;
}
