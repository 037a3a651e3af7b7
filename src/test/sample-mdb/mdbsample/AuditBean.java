/*
 * For each message, begins a transaction of its own through the message-driven context, reports
 * the text with that transaction's status while it is active, and commits. setMessageDrivenContext
 * must run before onMessage, because onMessage takes the UserTransaction from the stored context.
 */
package mdbsample;

import javax.ejb.EJBException;
import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;
import javax.transaction.UserTransaction;

/** Reports each message with the status of the transaction it begins itself. */
public class AuditBean implements MessageDrivenBean, MessageListener {
  private MessageDrivenContext m_context;

  public void ejbCreate() {
  }

  public void onMessage(Message message) {
    try {
      UserTransaction transaction = m_context.getUserTransaction();
      transaction.begin();
      // The cast expects a TextMessage; a failure in the cast, the report or the transaction
      // surfaces as an EJBException.
      Deliveries.report("AuditBean " + ((TextMessage) message).getText() + " " + transaction.getStatus());
      transaction.commit();
    } catch (Exception e) {
      throw new EJBException(e);
    }
  }

  public void setMessageDrivenContext(MessageDrivenContext context) {
    m_context = context;
  }

  public void ejbRemove() {
  }
}
