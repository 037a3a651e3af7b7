package com.hp.mwlabs.persistence.db.dataobject;

/**
 * This interface is the basic requirements for
 * the helper classes used by the server layer 
 * as in and out parameters. 
 */
public interface IDataObjArg extends IDataObjInOut {

  /**
   * Adds a value code, separate from getValue, to the in/out contract.
   */
  String getValueCode();

  void setValueCode(String code);

}
