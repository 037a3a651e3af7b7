/*
 * Calls the Greeter bean, found through its java:comp/env ejb reference, and demarcates
 * transactions itself with a UserTransaction taken from its session context or from JNDI. Each
 * business method wraps any failure in EJBException.
 */
package sample;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.transaction.UserTransaction;

public class CallerBean implements SessionBean {
  private SessionContext m_context;

  public void ejbCreate() {
  }

  public String callGreeter(String name) {
    try {
      Context env = (Context) new InitialContext().lookup("java:comp/env");
      // The greeting is an env entry, so the result depends on deployment: greeting "Hello" with
      // name "Ann" gives "Hello, Ann".
      return greeter().greet((String) env.lookup("greeting"), name);
    } catch (Exception e) {
      throw new EJBException(e);
    }
  }

  public int beanManaged() {
    try {
      UserTransaction transaction = m_context.getUserTransaction();
      transaction.begin();
      // The Greeter's mandatory method runs inside the transaction begun just above, and the
      // status is read before commit so that it reports that transaction while it is still active.
      greeter().mandatory();
      int status = transaction.getStatus();
      transaction.commit();
      return status;
    } catch (Exception e) {
      throw new EJBException(e);
    }
  }

  public int lookUpUserTransaction() {
    try {
      UserTransaction transaction = (UserTransaction) new InitialContext().lookup("java:comp/UserTransaction");
      transaction.begin();
      int status = transaction.getStatus();
      // Rolled back after the status is read, so this method leaves no transaction behind.
      transaction.rollback();
      return status;
    } catch (Exception e) {
      throw new EJBException(e);
    }
  }

  public void leaveTransactionOpen() {
    try {
      // The transaction is begun here and never ended; nothing in this bean commits it or rolls it
      // back.
      m_context.getUserTransaction().begin();
    } catch (Exception e) {
      throw new EJBException(e);
    }
  }

  private Greeter greeter() throws Exception {
    return ((GreeterHome) new InitialContext().lookup("java:comp/env/ejb/Greeter")).create();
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
