/*
 * Deploys the message-driven beans from src/test/sample-mdb once for the class, then sends to
 * queues and publishes to a topic through JMS objects resolved by the kernel's ReferenceResolver.
 * The beans report each delivery through Deliveries, which reports reads with a timeout and sorts.
 * Broker state, such as queue message counts and consumers, is read from the in-VM broker "hpas"
 * through BrokerRegistry. The tests share the deployment and the queues, so they run in name
 * order, and shutdownStopsDelivery, which stops the EJB service, has to sort last.
 */
package com.hp.mwlabs.j2ee.containers.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.hp.mwlabs.as.services.ejb.EjbContainerManagerService;
import com.hp.mwlabs.j2ee.containers.ejb.mdb.MDBManager;
import com.hp.mwlabs.j2ee.naming.ReferenceResolver;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.transaction.Status;

import mdbsample.Deliveries;

import org.apache.activemq.broker.BrokerRegistry;
import org.apache.activemq.broker.region.Destination;
import org.apache.activemq.broker.region.Subscription;
import org.apache.activemq.command.ActiveMQDestination;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTopic;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * The message-driven beans of the sample in <code>src/test/sample-mdb</code>, deployed in a started
 * server and sent messages as a client sends them, in the order of the test names: shutdown last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MessageDrivenBeanTest {
  @ClassRule
  public static TemporaryFolder m_dir = new TemporaryFolder();

  private static SampleApplication m_app;

  @BeforeClass
  public static void deploy() throws Exception {
    // The last argument returns the configuration unchanged.
    m_app = new SampleApplication(m_dir.getRoot(), "src/test/sample-mdb", "mdb", 0, config -> config);
    assertTrue(m_app.deploy());
  }

  @AfterClass
  public static void stopServer() {
    m_app.m_kernel.stop();
  }

  private static Object lookup(String type, String name) throws Exception {
    // The name goes in a "resource.name" address of a Reference of the requested type, which the
    // kernel's ReferenceResolver turns into the JMS object.
    Reference reference = new Reference(type);
    reference.add(new StringRefAddr("resource.name", name));
    return ((ReferenceResolver) m_app.m_kernel.acquireService(ReferenceResolver.class)).getResource(reference, null);
  }

  private static QueueConnection queueConnection() throws Exception {
    return ((QueueConnectionFactory) lookup("javax.jms.QueueConnectionFactory", "jms/QueueConnectionFactory"))
        .createQueueConnection();
  }

  private static void send(String queue, String... texts) throws Exception {
    QueueConnection connection = queueConnection();
    QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    for (String text : texts) {
      // All texts go through one non-transacted, auto-acknowledge session, so each send takes
      // effect as it is made.
      session.createSender((Queue) lookup("javax.jms.Queue", queue)).send(session.createTextMessage(text));
    }
    // Closing the connection also closes its session and senders.
    connection.close();
  }

  private static String receive(String queue) throws Exception {
    QueueConnection connection = queueConnection();
    // A JMS connection is created stopped and delivers nothing to receivers until start.
    connection.start();
    QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    // Waits up to 5 s; the method returns null if nothing came.
    TextMessage message = (TextMessage) session.createReceiver((Queue) lookup("javax.jms.Queue", queue)).receive(5000);
    connection.close();
    return message == null ? null : message.getText();
  }

  private static void publish(String text) throws Exception {
    TopicConnection connection = ((TopicConnectionFactory) lookup("javax.jms.TopicConnectionFactory",
        "jms/TopicConnectionFactory")).createTopicConnection();
    TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
    session.createPublisher((Topic) lookup("javax.jms.Topic", "jms/PriceTopic")).publish(session.createTextMessage(text));
    connection.close();
  }

  /** @return the next reports of the beans, as many as expected (fewer if they do not come), sorted */
  private static List<String> reports(int count) throws Exception {
    List<String> reports = new ArrayList<>();
    // Each wait lasts up to 5 s and the loop stops at the first timeout, so a missing report gives
    // a shorter list and the equality check fails.
    for (String report; reports.size() < count && (report = Deliveries.next(5000)) != null;) {
      reports.add(report);
    }
    // Sorted because beans may report in any order, for example a redelivery and a new message.
    reports.sort(null);
    return reports;
  }

  private static Destination destination(ActiveMQDestination destination) throws Exception {
    return BrokerRegistry.getInstance().lookup("hpas").getDestination(destination);
  }

  private static Destination orders() throws Exception {
    return destination(new ActiveMQQueue("orders"));
  }

  /** @return whether the queue of the orders empties within a while: its messages acknowledged */
  private static boolean ordersTaken() throws Exception {
    // Polls up to 50 times at 100 ms, about 5 s, while messages remain on the orders queue.
    for (int i = 0; i < 50 && orders().getDestinationStatistics().getMessages().getCount() > 0; i++) {
      Thread.sleep(100);
    }
    return orders().getDestinationStatistics().getMessages().getCount() == 0;
  }

  @Test
  public void deliversToQueueAndTopicBeans() throws Exception {
    send("jms/OrderQueue", "order 1", "order 2", "order 3");
    assertEquals(Arrays.asList("OrderBean order 1", "OrderBean order 2", "OrderBean order 3"), reports(3));
    // The message count falls to zero only once the beans' deliveries are acknowledged.
    assertTrue(ordersTaken());
    // A peak above 1 shows that at least two order deliveries overlapped.
    assertTrue("the orders came one at a time", Deliveries.mostAtOnce() > 1);
    publish("price 1");
    assertEquals(Arrays.asList("PriceBean price 1"), reports(1));
    // The topic's single consumer subscribes under the bean's name, PriceBean.
    assertEquals("PriceBean", ((Subscription) destination(new ActiveMQTopic("prices")).getConsumers().get(0))
        .getConsumerInfo().getSubscriptionName());
  }

  @Test
  public void definesAClassOfTheJarOnceForThreadsThatAskAtOnce() throws Exception {
    ExecutorService threads = Executors.newFixedThreadPool(4);
    // Each of 20 rounds uses a fresh loader and four threads that the barrier releases together,
    // so they ask for the same class at once.
    for (int round = 0; round < 20; round++) {
      ApplicationClassLoader loader = new ApplicationClassLoader(getClass().getClassLoader());
      CyclicBarrier together = new CyclicBarrier(4);
      List<Future<Class>> loads = new ArrayList<>();
      for (int i = 0; i < 4; i++) {
        loads.add(threads.submit(() -> {
          together.await();
          return loader.loadClass("mdbsample.OrderBean");
        }));
      }
      for (Future<Class> load : loads) {
        // Every thread must get the same Class object; two definitions in one loader would give a
        // different Class or a LinkageError.
        assertSame(loads.get(0).get(), load.get());
      }
    }
    threads.shutdown();
  }

  @Test
  public void redeployReplacesTheConsumers() throws Exception {
    // an order fails just before: the new bean gets it again
    send("jms/OrderQueue", "fail");
    // Only the first attempt is reported before the redeploy.
    assertEquals(Arrays.asList("OrderBean fail"), reports(1));
    // Deploying again replaces the beans while the failed message still waits to be delivered
    // again.
    assertTrue(m_app.deploy());
    // One consumer remains on orders, so the old bean's consumer was closed.
    assertEquals(1, orders().getConsumers().size());
    send("jms/OrderQueue", "order 4");
    publish("price 2");
    // Sorted: the redelivered order reported as "fail again", the new order, and the price.
    assertEquals(Arrays.asList("OrderBean fail again", "OrderBean order 4", "PriceBean price 2"), reports(3));

    // Reflection reaches the private container manager and its MDB manager to count their
    // connections.
    Field manager = EjbContainerManagerService.class.getDeclaredField("m_containerManager");
    Field mdb = EjbContainerManager.class.getDeclaredField("m_mdb");
    manager.setAccessible(true);
    mdb.setAccessible(true);
    // One connection for each bean of the sample, so none of the old beans' connections remained
    // after the redeploy.
    assertEquals("the connections of the beans", 3,
        ((MDBManager) mdb.get(manager.get(m_app.m_service))).getConnections().size());
  }

  @Test
  public void requiredRedeliversWhatFailsOrRollsBackAndBeanManagedBeginsItsOwn() throws Exception {
    send("jms/OrderQueue", "fail", "rollback");
    // Both fail and rollback are delivered once and then again, so a thrown failure and a rollback
    // each lead to redelivery.
    assertEquals(Arrays.asList("OrderBean fail", "OrderBean fail again", "OrderBean rollback",
        "OrderBean rollback again"), reports(4));
    assertTrue(ordersTaken());
    send("jms/AuditQueue", "audit 1");
    // The bean-managed AuditBean reports the status of the transaction it began, STATUS_ACTIVE.
    assertEquals(Arrays.asList("AuditBean audit 1 " + Status.STATUS_ACTIVE), reports(1));
  }

  @Test
  public void sendsThroughTheResourcesOfItsEnvironment() throws Exception {
    publish("reply 1");
    assertEquals(Arrays.asList("PriceBean reply 1"), reports(1));
    // PriceBean sends "reply 1 seen" to ReplyQueue through the resources of its environment.
    assertEquals("reply 1 seen", receive("jms/ReplyQueue"));
  }

  @Test
  public void shutdownStopsDelivery() throws Exception {
    // the server stops the EJB service first
    m_app.m_service.stopService();
    // Stopping the service closes the beans' consumers at the broker.
    assertEquals("the consumers closed", 0, orders().getConsumers().size());
    send("jms/OrderQueue", "order 5");
    // No bean receives the order within half a second, and it stays on the queue for a plain
    // receiver.
    assertNull(Deliveries.next(500));
    assertEquals("order 5", receive("jms/OrderQueue"));
  }
}
