/*
 * Holds a running total, plus counts of passivations and activations, in its conversational state.
 * history reports the counts as "passivated/activated", for example "1/1" after one passivation
 * followed by one activation.
 */
package sample;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class CounterBean implements SessionBean {
  private SessionContext m_context;
  private int m_total;
  private int m_passivated;
  private int m_activated;

  public void ejbCreate(int start) {
    m_total = start;
  }

  public int add(int value) {
    // Returns the new total: a counter started at 5 gives 8 for add(3).
    return m_total += value;
  }

  public String history() {
    return m_passivated + "/" + m_activated;
  }

  public void setSessionContext(SessionContext context) {
    m_context = context;
  }

  public void ejbRemove() {
  }

  public void ejbActivate() {
    m_activated++;
  }

  public void ejbPassivate() {
    m_passivated++;
  }
}
