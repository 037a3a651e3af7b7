/*
 * Holds the description, name and type text of one resource environment reference. These are read
 * from the child elements of the given element when the object is constructed and are exposed
 * through getters.
 */
package com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime;

import com.hp.mw.common.xml.DomUtils;

import org.w3c.dom.Element;

public class ResourceEnvRef implements com.hp.mwlabs.j2ee.containers.deployment.ResourceEnvRef, IDDConstants  {

  String m_description;
  String m_resourceEnvRefName;
  String m_resourceEnvType;

  /**
   * The no-argument constructor leaves all three fields null.
   */
  ResourceEnvRef() {
  }

  ResourceEnvRef(Element resourceEnvRef) {
    m_description = DomUtils.getTextFromTagName(resourceEnvRef, "description");
		m_resourceEnvRefName = DomUtils.getTextFromTagName(resourceEnvRef, "resource-env-ref-name");
		m_resourceEnvType = DomUtils.getTextFromTagName(resourceEnvRef, "resource-env-ref-type");
	}

  public String getDescription() {
    return m_description;
  }
  public String getResourceEnvRefName() {
    return m_resourceEnvRefName;
  }
  public String getResourceEnvRefType() {
    return m_resourceEnvType;
  }
}
