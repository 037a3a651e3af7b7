/*
 * Holds one security role reference's description, role name and role link, read from child
 * element text when constructed and returned unchanged by the getters.
 */
package com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime;

import com.hp.mw.common.xml.DomUtils;

import java.io.Serializable;

import org.w3c.dom.Element;

public class SecurityRoleRef implements IDDConstants , Serializable  {

  String m_description;
  String m_roleName;
  String m_roleLink;

  /**
   * The no-argument constructor leaves all three fields null.
   */
  SecurityRoleRef() {
  }

  SecurityRoleRef(Element securityRoleRef) {
    m_description = DomUtils.getTextFromTagName(securityRoleRef, "description");
    m_roleName = DomUtils.getTextFromTagName(securityRoleRef, "role-name");
    m_roleLink = DomUtils.getTextFromTagName(securityRoleRef, "role-link");

  }


  public String getDescription() {
    return m_description;
  }
  public String getRoleName() {
    return m_roleName;
  }
  public String getRoleLink() {
    return m_roleLink;
  }
}
