/*
 * Reports every text message it receives. For text starting with "reply", it looks up a queue
 * connection factory and a reply queue in its java:comp/env and sends the text back with " seen"
 * appended, so "reply 5" is answered with "reply 5 seen". Any failure is rethrown as an
 * EJBException, and the message-driven context is never kept.
 */
package mdbsample;

import javax.ejb.EJBException;
import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * Reads prices without a transaction; answers a price starting with "reply" on the queue of its
 * <code>java:comp/env</code>.
 */
public class PriceBean implements MessageDrivenBean, MessageListener {
  public void ejbCreate() {
  }

  public void onMessage(Message message) {
    try {
      String text = ((TextMessage) message).getText();
      // The report comes before the reply check, so every message is reported whether or not it is
      // answered.
      Deliveries.report("PriceBean " + text);
      if (text.startsWith("reply")) {
        Context env = (Context) new InitialContext().lookup("java:comp/env");
        QueueConnection connection = ((QueueConnectionFactory) env.lookup("jms/QueueConnectionFactory"))
            .createQueueConnection();
        try {
          // The session is non-transacted with automatic acknowledgement, so the reply's send does
          // not wait on any transaction commit.
          QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
          session.createSender((Queue) env.lookup("jms/ReplyQueue")).send(session.createTextMessage(text + " seen"));
        } finally {
          // Closing in finally releases the connection even when the lookup of the reply queue or
          // the send throws.
          connection.close();
        }
      }
    } catch (Exception e) {
      throw new EJBException(e);
    }
  }

  public void setMessageDrivenContext(MessageDrivenContext context) {
  }

  public void ejbRemove() {
  }
}
