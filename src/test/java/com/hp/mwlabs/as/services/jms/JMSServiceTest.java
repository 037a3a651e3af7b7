/*
 * Runs one server for the whole class from an altered copy of the shipped configuration and uses
 * JMS as an application would: destinations and factories are resolved through ReferenceResolver
 * by reference type and resource.name, and connections come from the service's pooled factories.
 * All tests share the kernel, the broker and the connection pool, so idle connections left by one
 * test are there for the next. The later tests check the pool itself: reuse after close, closing
 * connections past the idle limit, transactional sends, and dropping a connection whose broker
 * side went away.
 */
package com.hp.mwlabs.as.services.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.mwlabs.csf.ServiceKernel;
import com.hp.mwlabs.j2ee.naming.ReferenceResolver;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.transaction.TransactionManager;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.broker.BrokerRegistry;
import org.apache.activemq.broker.TransportConnection;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The JMS service in the started server, used as a client uses it: resources resolved from
 * references, connections from the pooled factories.
 */
public class JMSServiceTest {
  private static ServiceKernel m_kernel;
  private static ReferenceResolver m_resolver;

  @BeforeClass
  public static void startServer() throws Exception {
    // the shipped configuration, pinging every second, caching two idle connections, with an XA
    // connection on a factory that is not XA
    File config = File.createTempFile("server", ".xml");
    config.deleteOnExit();
    // Each replace matches an exact piece of the shipped file's text; if that text differs, the
    // replace changes nothing and the tests below run without the setup they rely on.
    Files.writeString(config.toPath(), Files.readString(new File("conf/server.xml").toPath())
        .replace("ping-interval=\"PT1M\"", "ping-interval=\"PT1S\"")
        .replace("max-cache-limit=\"20\"", "max-cache-limit=\"2\"")
        .replace("<connection id=\"mdb\"", "<connection id=\"xa\" pooled=\"true\" use-xa=\"true\"><factories>"
            + "<queue-connection-factory jndi-name=\"jms/XaQueueConnectionFactory\"/></factories></connection>"
            + "<connection id=\"mdb\""));
    m_kernel = new ServiceKernel(config);
    m_kernel.start();
    m_resolver = (ReferenceResolver) m_kernel.acquireService(ReferenceResolver.class);
  }

  @AfterClass
  public static void stopServer() {
    m_kernel.stop();
  }

  /**
   * Builds a reference as a java: lookup would, with the type's class name and a resource.name
   * address, and resolves it with a null context; a name no provider supports gives null.
   */
  private static Object lookup(String type, String name) {
    Reference reference = new Reference(type);
    reference.add(new StringRefAddr("resource.name", name));
    return m_resolver.getResource(reference, null);
  }

  private static QueueConnectionFactory queueFactory() {
    return (QueueConnectionFactory) lookup("javax.jms.QueueConnectionFactory", "jms/QueueConnectionFactory");
  }

  private static Queue queue() {
    return (Queue) lookup("javax.jms.Queue", "jms/OrderQueue");
  }

  /**
   * Uses its own session and closes it, and returns null when nothing arrives within timeout
   * milliseconds, so callers can assert that a queue is empty.
   */
  private static String receiveText(QueueConnection connection, long timeout) throws Exception {
    QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    QueueReceiver receiver = session.createReceiver(queue());
    TextMessage message = (TextMessage) receiver.receive(timeout);
    session.close();
    return message == null ? null : message.getText();
  }

  @Test
  public void resolvesDestinationsAndPooledFactories() throws Exception {
    assertEquals("orders", queue().getQueueName());
    assertEquals("prices", ((Topic) lookup("javax.jms.Topic", "jms/PriceTopic")).getTopicName());
    assertTrue(queueFactory() instanceof JMSServiceQueueConnectionFactory);
    assertTrue(lookup("javax.jms.TopicConnectionFactory", "jms/TopicConnectionFactory")
        instanceof JMSServiceTopicConnectionFactory);
    // An unknown destination name resolves to null rather than throwing.
    assertNull(lookup("javax.jms.Queue", "jms/NoSuchQueue"));

    JMSService service = (JMSService) m_kernel.acquireService(JMSService.class);
    assertEquals("orders", service.getQueue("jms/OrderQueue").getQueueName());
    // The factory found by reference is the very instance the service returns for that name with
    // Container.
    assertSame(queueFactory(), service.getQueueConnectionFactory("jms/QueueConnectionFactory", "Container"));
  }

  @Test
  public void sendsAndReceivesThroughPooledConnections() throws Exception {
    QueueConnection connection = queueFactory().createQueueConnection();
    connection.start();
    QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    // an unidentified sender sends to the queue it is given
    session.createSender(null).send(queue(), session.createTextMessage("order 1"),
        javax.jms.DeliveryMode.NON_PERSISTENT, 4, 0);
    assertEquals("order 1", receiveText(connection, 5000));
    // The connection handed out is a proxy over a pooled connection; closing the proxy gives the
    // pooled one back, so the next createQueueConnection must return that same pooled connection.
    JMSServiceConnection pooled = ((JMSServiceConnectionProxy) connection).getServiceConnection();
    connection.close();

    QueueConnection next = queueFactory().createQueueConnection();
    assertSame(pooled, ((JMSServiceConnectionProxy) next).getServiceConnection());
    next.close();

    TopicConnectionFactory topicFactory = (TopicConnectionFactory) lookup("javax.jms.TopicConnectionFactory",
        "jms/TopicConnectionFactory");
    TopicConnection topicConnection = topicFactory.createTopicConnection();
    topicConnection.start();
    TopicSession topicSession = topicConnection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
    Topic topic = (Topic) lookup("javax.jms.Topic", "jms/PriceTopic");
    final BlockingQueue prices = new LinkedBlockingQueue();
    topicSession.createSubscriber(topic).setMessageListener(new MessageListener() {
      public void onMessage(Message message) {
        prices.add(message);
      }
    });
    topicSession.createPublisher(topic).publish(topicSession.createTextMessage("price 2"));
    // poll waits at most five seconds and returns null on a timeout, which fails the test.
    assertEquals("price 2", ((TextMessage) prices.poll(5, TimeUnit.SECONDS)).getText());
    topicConnection.close();
  }

  /** A class of the application's own, sent in an object message. */
  static class Order implements Serializable {
    String m_sku = "A-1";
  }

  @Test
  public void deliversObjectMessagesOfTheApplicationsClasses() throws Exception {
    QueueConnection connection = queueFactory().createQueueConnection();
    connection.start();
    QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    ArrayList orders = new ArrayList();
    orders.add(new Order());
    session.createSender(queue()).send(session.createObjectMessage(orders));
    ObjectMessage message = (ObjectMessage) session.createReceiver(queue()).receive(5000);
    // Reading the object deserialises the list and the Order inside it; the cast and field read
    // show that the test's own class was resolved on delivery.
    assertEquals("A-1", ((Order) ((ArrayList) message.getObject()).get(0)).m_sku);
    connection.close();
  }

  @Test
  public void closesWhatThePoolDropsAndReportsWhatItCannotMake() throws Exception {
    JMSService service = (JMSService) m_kernel.acquireService(JMSService.class);
    // Three connections are open at the same time, so all three are pooled; closing all of them
    // leaves three idle, one more than the limit of two.
    QueueConnectionFactory factory = service.getQueueConnectionFactory("jms/QueueConnectionFactory", "Application");
    QueueConnection[] connections = new QueueConnection[3];
    for (int i = 0; i < connections.length; i++) {
      connections[i] = factory.createQueueConnection("user" + i, "secret");
    }
    for (int i = 0; i < connections.length; i++) {
      connections[i].close();
    }
    // the third idle connection is past the limit of two
    JMSServiceConnection dropped = ((JMSServiceConnectionProxy) connections[2]).getServiceConnection();
    // m_standardConn is the vendor connection under the pooled one; it being closed shows the pool
    // closed the connection it did not keep.
    assertTrue(((ActiveMQConnection) dropped.m_standardConn).isClosed());

    try {
      ((QueueConnectionFactory) lookup("javax.jms.QueueConnectionFactory", "jms/XaQueueConnectionFactory"))
          .createQueueConnection();
      // Reaching this line means the connection was made; the expected path ends in the
      // JMSException below.
      fail("a connection was made on a factory that is not XA");
    } catch (JMSException e) {
      // the pool's failure, as JMSService callers see every failure
    }
  }

  @Test
  public void deliversWhatATransactionSendsOnlyOnCommit() throws Exception {
    TransactionManager tm = (TransactionManager) m_kernel.acquireService(TransactionManager.class);
    QueueConnection connection = queueFactory().createQueueConnection();
    connection.start();
    // The session is transacted, and the test shows its sends follow the manager's transaction:
    // the first send is rolled back, the second delivered only on commit.
    QueueSession session = connection.createQueueSession(true, Session.AUTO_ACKNOWLEDGE);

    tm.begin();
    session.createSender(queue()).send(session.createTextMessage("rolled back"));
    tm.rollback();
    tm.begin();
    session.createSender(queue()).send(session.createTextMessage("committed"));
    // Before commit nothing is delivered; the short 200 ms wait keeps the test quick.
    assertNull(receiveText(connection, 200));
    tm.commit();

    assertEquals("committed", receiveText(connection, 5000));
    // After commit exactly one message arrives: the rolled-back one never does, so a second
    // receive times out with null.
    assertNull(receiveText(connection, 200));
    connection.close();
  }

  @Test
  public void dropsAConnectionWhoseBrokerConnectionBroke() throws Exception {
    QueueConnection connection = queueFactory().createQueueConnection();
    JMSServiceConnection broken = ((JMSServiceConnectionProxy) connection).getServiceConnection();
    connection.start();
    connection.close();
    // With pings every second, 2.5 s gives the pinger at least two runs over the idle connection.
    Thread.sleep(2500);
    // a ping may be under way: its session must be closed when it ends
    for (int i = 0; i < 20 && broken.getNumSessions() > 0; i++) {
      Thread.sleep(50);
    }
    // The loop above allows up to 20 × 50 ms, one second, for a running ping to finish and close
    // its session.
    assertEquals("the pings left sessions open", 0, broken.getNumSessions());
    // the broker forgets the connection; the client side does not notice
    ActiveMQConnection vendor = (ActiveMQConnection) broken.m_standardConn;
    // The embedded broker is found by the name hpas; removing the matching client on the broker
    // side breaks the connection without the client side learning of it.
    org.apache.activemq.broker.Connection[] clients = BrokerRegistry.getInstance().lookup("hpas").getBroker().getClients();
    for (int i = 0; i < clients.length; i++) {
      if (vendor.getClientID().equals(clients[i].getConnectionId())) {
        ((TransportConnection) clients[i]).processRemoveConnection(vendor.getConnectionInfo().getConnectionId(), 0L);
      }
    }

    // Allows up to 50 × 100 ms, five seconds, for a ping to find the connection broken and mark it
    // invalid.
    for (int i = 0; i < 50 && broken.isValid(); i++) {
      Thread.sleep(100);
    }
    assertFalse("the ping did not find the broken connection", broken.isValid());

    QueueConnection next = queueFactory().createQueueConnection();
    // The pool must hand out a different connection, and that new one must work end to end.
    assertNotSame(broken, ((JMSServiceConnectionProxy) next).getServiceConnection());
    next.start();
    QueueSession session = next.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    session.createSender(queue()).send(session.createTextMessage("after"));
    assertEquals("after", receiveText(next, 5000));
    next.close();
    // A null entry shows the invalid connection was removed from the pool, not merely skipped.
    assertNull(broken.m_connectionPool.getEntry(broken));
  }
}
