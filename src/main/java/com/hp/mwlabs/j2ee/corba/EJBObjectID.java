package com.hp.mwlabs.j2ee.corba;

import com.hp.mwlabs.j2ee.Application;

/**
 * The object id of an EJB's home, or of all its objects where one reference serves them: the
 * application and the ejb-name.
 */
public class EJBObjectID extends HPObjectID {
  private static final long serialVersionUID = 1L;

  private final String m_ejbName;

  public EJBObjectID(Application application, String ejbName) {
    super(application);
    m_ejbName = ejbName;
  }

  public String getEjbName() {
    return m_ejbName;
  }

  /**
   * @return <code>application/ejb-name</code>
   */
  public String getFullName() {
    return getApplication().getApplicationName() + "/" + m_ejbName;
  }
}
