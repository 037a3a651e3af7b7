package com.hp.mwlabs.j2ee.containers.ejb.resources;

/**
 * Allows a resource's user, password and authentication type to be specified.
 */ 
public interface
HpmwIResourceAuthentication
/*
 * User / password storage.
 */
{
  /**
   * Constants accepted by setAuthenticationType(int). No other values are defined here.
   */
  public static final int CONTAINER = 0;
  public static final int APPLICATION = 1;
  
  public void setUser(String user);
  public void setPassword(String password);
  public void setAuthenticationType(int type);

} // EOF interface HpmwIResourceAuthentication
