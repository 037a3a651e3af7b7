/*
 * Holds the description and role name of one security role, copied from child element text when
 * constructed.
 */
package com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime;

import com.hp.mw.common.xml.DomUtils;

import org.w3c.dom.Element;

public class SecurityRole implements IDDConstants {

  String m_description;
  String m_roleName;

  SecurityRole() {
  }

  SecurityRole(Element securityRole) {
    m_description = DomUtils.getTextFromTagName(securityRole, "description");
    m_roleName = DomUtils.getTextFromTagName(securityRole, "role-name");
  }

  public String getDescription() {
    return m_description;
  }
  public String getRoleName() {
    return m_roleName;
  }
}
