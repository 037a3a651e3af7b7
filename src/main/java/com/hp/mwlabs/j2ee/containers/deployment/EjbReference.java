package com.hp.mwlabs.j2ee.containers.deployment;

import com.hp.mw.common.xml.DomUtils;

import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * Holds the text of one ejb-ref or ejb-local-ref element, read once at construction.
 */
public class EjbReference implements Serializable {
  private String m_name;
  private String m_ejbLink;

  public EjbReference(Element ejbRef) {
    m_name = DomUtils.getTextFromTagName(ejbRef, "ejb-ref-name");
    m_ejbLink = DomUtils.getTextFromTagName(ejbRef, "ejb-link");
  }

  /**
   * @return the ejb-ref-name
   */
  public String getName() {
    return m_name;
  }

  /**
   * @return the ejb-link, or null when the reference has none
   */
  public String getEjbLink() {
    return m_ejbLink;
  }
}
