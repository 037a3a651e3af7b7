package com.hp.mwlabs.persistence.db.dataobject;

import com.hp.mwlabs.persistence.db.XmlException;

import org.w3c.dom.Node;

/**
 * This interface defines a method that may be implemented to pre-process
 * arguments before compiling them to jdbc statements. 
 */
public interface IArgPreProcessor {

  /**
   * Receives the option's DOM node and the target argument; failures surface as XmlException.
   */
  boolean preProcess(String where, String argName, String optionName,
      Node optionNode, DataObjArgs argument) throws XmlException;

}
