/*
 * Joins a greeting and a name, sums integers, throws a runtime exception on request and marks
 * transactions rollback-only. Which transaction each method runs in is set by the deployment, not
 * by this code.
 */
package sample;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class GreeterBean implements SessionBean {
  private SessionContext m_context;

  public void ejbCreate() {
  }

  public String greet(String greeting, String name) {
    // greet("Hello", "Ann") gives "Hello, Ann".
    return greeting + ", " + name;
  }

  public int sum(int[] values) {
    // An empty array sums to 0, and the int total wraps around on overflow.
    int sum = 0;
    for (int i = 0; i < values.length; i++) {
      sum += values[i];
    }
    return sum;
  }

  public void fail() {
    throw new IllegalStateException("failed");
  }

  public void mandatory() {
  }

  public boolean rollbackNew() {
    m_context.setRollbackOnly();
    return m_context.getRollbackOnly();
  }

  public boolean rollbackJoined() {
    // Shares the body of rollbackNew, so any difference in outcome comes only from the transaction
    // each method runs in.
    return rollbackNew();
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
