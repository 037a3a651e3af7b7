package com.hp.mwlabs.j2ee.containers.ejb;

/**
 * An interface to allow access to the delegator of another entity bean.
 */
public
interface EntityDelegatorProxy {
  /**
   * Returns the delegator whose hpmw_setPrimaryKey sets the primary key of another entity bean.
   */
  public
  EntityDelegator hpmw_getDelegator();
}
