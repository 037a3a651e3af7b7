package com.hp.mwlabs.j2ee.containers.deployment;

import com.hp.mw.common.xml.DomUtils;
import com.hp.mwlabs.j2ee.Application;

import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Element;

/**
 * The targets hp-ejb-jar.xml gives a bean's EJB references (ejb-ref and ejb-local-ref alike), by
 * ejb-ref-name, from the <code>ejb-refs</code> element of its enterprise-bean:
 *
 * <pre>
 * &lt;ejb-refs&gt;
 *   &lt;ejb-ref ejb-ref-name="ejb/Teller" advertised-name="bank/Teller" application="bank" id="1"/&gt;
 * &lt;/ejb-refs&gt;
 * </pre>
 *
 * Every attribute but ejb-ref-name may be left out; an empty one counts as left out.
 */
public class ProprietaryEJBReferenceGroup {
  private Hashtable m_advertisedNames = new Hashtable();
  private Hashtable m_applications = new Hashtable();

  public ProprietaryEJBReferenceGroup(Element ejbRefs) {
    for (Enumeration e = DomUtils.getChildrenWithTagName(ejbRefs, "ejb-ref"); e.hasMoreElements();) {
      Element ejbRef = (Element) e.nextElement();
      String name = ejbRef.getAttribute("ejb-ref-name");
      if (ejbRef.getAttribute("advertised-name").length() > 0) {
        m_advertisedNames.put(name, ejbRef.getAttribute("advertised-name"));
      }
      if (ejbRef.getAttribute("application").length() > 0) {
        m_applications.put(name, new Application(ejbRef.getAttribute("application"), ejbRef.getAttribute("id")));
      }
    }
  }

  /**
   * @return the advertised name of the reference's target, or null
   */
  public String getAdvertisedName(String ejbRefName) {
    return (String) m_advertisedNames.get(ejbRefName);
  }

  /**
   * @return the application of the reference's target, or null when it is the referring bean's own
   */
  public Application getApplication(String ejbRefName) {
    return (Application) m_applications.get(ejbRefName);
  }
}
