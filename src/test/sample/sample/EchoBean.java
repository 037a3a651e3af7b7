/*
 * Returns its argument unchanged, and can mark the caller's transaction rollback-only through the
 * session context kept by setSessionContext.
 */
package sample;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class EchoBean implements SessionBean {
  private SessionContext m_context;

  public void ejbCreate() {
  }

  public String echo(String text) {
    return text;
  }

  public void markRollbackOnly() {
    m_context.setRollbackOnly();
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
