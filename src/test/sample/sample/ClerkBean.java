/*
 * Reports the caller's principal name and role membership from its session context. It also calls
 * a Clerk bean through its ejb/Clerk reference to see which caller name that bean is given.
 */
package sample;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.InitialContext;

public class ClerkBean implements SessionBean {
  private SessionContext m_context;

  public void ejbCreate() {
  }

  public String callerName() {
    return m_context.getCallerPrincipal().getName();
  }

  public boolean callerInRole(String role) {
    return m_context.isCallerInRole(role);
  }

  public String clerkCallerName() {
    try {
      // Creates a new Clerk on each call; the name it returns is the identity this call carries
      // into that bean.
      return ((ClerkHome) new InitialContext().lookup("java:comp/env/ejb/Clerk")).create().callerName();
    } catch (Exception e) {
      throw new EJBException(e);
    }
  }

  public void setSessionContext(SessionContext context) {
    m_context = context;
  }

  public void ejbRemove() {
  }

  public void ejbActivate() {
  }

  public void ejbPassivate() {
  }
}
