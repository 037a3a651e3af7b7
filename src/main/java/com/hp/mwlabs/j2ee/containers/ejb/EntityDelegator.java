package com.hp.mwlabs.j2ee.containers.ejb;

/**
 * An interface to allow a bean to set the primary key of another bean.
 */
public
interface EntityDelegator {

  /**
   * Set the primary key of a delegate entity bean.
   * @param primaryKey the primary key.
   */
  public
  void hpmw_setPrimaryKey(Object primaryKey);
}
