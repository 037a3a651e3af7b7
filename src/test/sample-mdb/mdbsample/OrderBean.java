package mdbsample;

import javax.ejb.EJBException;
import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;

/**
 * Takes orders in a container transaction. On its first delivery, "fail" throws and "rollback"
 * marks the transaction for rollback; a redelivered order is reported "again".
 */
public class OrderBean implements MessageDrivenBean, MessageListener {
  private MessageDrivenContext m_context;

  public void ejbCreate() {
  }

  public void onMessage(Message message) {
    try {
      String text = ((TextMessage) message).getText();
      if (message.getJMSRedelivered()) {
        Deliveries.report("OrderBean " + text + " again");
        return;
      }
      if (text.equals("rollback")) {
        m_context.setRollbackOnly();
      }
      Deliveries.report("OrderBean " + text);
      if (text.equals("fail")) {
        throw new IllegalStateException("failed");
      }
      Deliveries.work(300);
    } catch (IllegalStateException e) {
      throw e;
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
