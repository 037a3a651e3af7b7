package sample;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class EchoBean implements SessionBean {
  public void ejbCreate() {
  }

  public String echo(String text) {
    return text;
  }

  public void setSessionContext(SessionContext context) {
  }

  public void ejbRemove() {
  }

  public void ejbActivate() {
  }

  public void ejbPassivate() {
  }
}
