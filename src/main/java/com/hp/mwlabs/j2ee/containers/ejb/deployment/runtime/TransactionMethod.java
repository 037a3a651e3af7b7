/*
 * Pairs one method description, loaded from its element by the inherited loadMethod, with the
 * transaction attribute supplied by the caller.
 */
package com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime;

import java.io.Serializable;

import org.w3c.dom.Element;

public class TransactionMethod extends HpmwMethod implements  IDDConstants, Serializable {
  private String m_transAttribute;

  /**
   * Being private, this constructor leaves only the two-argument form usable outside the class.
   */
  private TransactionMethod() {
  }

  TransactionMethod( Element method, String transAttribute) {
    m_transAttribute = transAttribute;
    loadMethod(method);
  }

  public String getTransactionAttribute(){
    return m_transAttribute;
  }
}
