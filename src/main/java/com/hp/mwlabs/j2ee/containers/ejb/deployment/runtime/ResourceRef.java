/*
 * Holds one resource reference's description, name, type and res-auth text, copied from child
 * element text at construction and exposed through getters. It also provides two predicates that
 * classify the res-auth value.
 */
package com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime;

import com.hp.mw.common.xml.DomUtils;

import java.io.Serializable;

import org.w3c.dom.Element;

public class ResourceRef implements IDDConstants, Serializable, com.hp.mwlabs.j2ee.containers.deployment.ResourceRef  {

  String m_description;
  String m_resourceRefName;
  String m_resourceType;
  String m_resourceAuthentication;

  /**
   * The no-argument constructor leaves every field null, so both authorization predicates return
   * false.
   */
  ResourceRef() {
  }

  ResourceRef(Element resourceRef) {
    m_description = DomUtils.getTextFromTagName(resourceRef, "description");
    m_resourceRefName = DomUtils.getTextFromTagName(resourceRef, "res-ref-name");
    m_resourceType = DomUtils.getTextFromTagName(resourceRef, "res-type");
    m_resourceAuthentication = DomUtils.getTextFromTagName(resourceRef, "res-auth");
  }

  public String getDescription() {
    return m_description;
  }
  public String getResourceRefName() {
    return m_resourceRefName;
  }
  public String getResourceType() {   
    return m_resourceType;    
  }
  public String getResourceAuthorization() {        
    return m_resourceAuthentication;
  }
  /**
   * This is an exact, case-sensitive match against Application. A null or any other res-auth value
   * yields false, so this method and isAuthorizationContainer can both be false at once.
   */
  public boolean isAuthorizationApplication() {
    boolean result = false;
    String type = getResourceAuthorization();
    if (type != null){
      result = type.equals("Application");
    }
    return result;
  }
  public boolean isAuthorizationContainer() {
    boolean result = false;
    String type = getResourceAuthorization();
    if (type != null){
      result = type.equals("Container");
    }
    return result;
  }
}
