/*
 * Deploys the sample application once for the class, on the local transport, and stops the kernel
 * after the last test. It then calls the session beans through the homes a client would get. Every
 * test shares that one server and its beans, so stateful beans and transactions a test leaves open
 * carry over to later tests. home and localHome differ only in the reference type they ask for:
 * remote EJBHome or EJBLocalHome.
 */
package com.hp.mwlabs.j2ee.containers.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.management.ManagementFactory;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.zip.ZipFile;

import javax.ejb.EJBException;
import javax.ejb.EJBMetaData;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.ejb.TransactionRequiredLocalException;
import javax.management.ObjectName;
import javax.transaction.Status;
import javax.transaction.TransactionRequiredException;
import javax.transaction.UserTransaction;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sample.Caller;
import sample.CallerHome;
import sample.Counter;
import sample.CounterHome;
import sample.CounterLocal;
import sample.CounterLocalHome;
import sample.EchoLocal;
import sample.EchoLocalHome;
import sample.Greeter;
import sample.GreeterHome;
import sample.GreeterLocal;
import sample.GreeterLocalHome;

/**
 * Session beans of the sample application, generated, deployed and called as a client calls them.
 */
public class SessionBeanTest {
  @ClassRule
  public static TemporaryFolder m_dir = new TemporaryFolder();

  private static SampleApplication m_app;

  @BeforeClass
  public static void deploy() throws Exception {
    // The one-argument constructor gives ORB port 0, which switches to the local transport, and
    // sets the stateful passivation threshold to 2, which the stateful test depends on.
    m_app = new SampleApplication(m_dir.getRoot());
    assertTrue(m_app.deploy());
  }

  @AfterClass
  public static void stopServer() {
    m_app.m_kernel.stop();
  }

  private static Object home(String ejbName) {
    return m_app.home("javax.ejb.EJBHome", ejbName);
  }

  private static Object localHome(String ejbName) {
    return m_app.home("javax.ejb.EJBLocalHome", ejbName);
  }

  @Test
  public void generatorWritesThePerBeanClassesIntoTheJar() throws Exception {
    try (ZipFile jar = new ZipFile(m_app.m_jar)) {
      // Per bean the generator is expected to write six classes: a home implementation, an
      // instance container and four delegators (home, local home, remote, local), named after the
      // bean class and its kind.
      for (String name : new String[] {"GreeterBeanStatelessHome_Impl", "GreeterBeanStatelessInstanceContainer_Impl",
          "GreeterBeanStatelessHome_DelegatorImpl", "GreeterBeanStatelessLocalHome_DelegatorImpl",
          "GreeterBeanStatelessRemote_DelegatorImpl", "GreeterBeanStatelessLocal_DelegatorImpl",
          "CounterBeanStatefulHome_Impl", "CounterBeanStatefulInstanceContainer_Impl",
          "CounterBeanStatefulHome_DelegatorImpl", "CounterBeanStatefulLocalHome_DelegatorImpl",
          "CounterBeanStatefulRemote_DelegatorImpl", "CounterBeanStatefulLocal_DelegatorImpl"}) {
        assertNotNull(name, jar.getEntry("sample/" + name + ".class"));
      }
    }
  }

  @Test
  public void redeploysListsAndHandsOutHomes() throws Exception {
    // The application is already deployed as id 1 from the class setup, so this checks that
    // deploying the same jar and id again still succeeds. The application is then listed as
    // "name:id".
    assertTrue(m_app.deploy());
    assertTrue(Arrays.asList(m_app.m_service.getDeployedApplications()).contains("sample:1"));
    assertTrue(home("Greeter") instanceof GreeterHome);
    assertTrue(localHome("Greeter") instanceof GreeterLocalHome);
  }

  @Test
  public void statelessBeansAreCreatedAndCalled() throws Exception {
    Greeter greeter = ((GreeterHome) home("Greeter")).create();
    assertEquals("Hello, Ann", greeter.greet("Hello", "Ann"));
    assertEquals(6, greeter.sum(new int[] {1, 2, 3}));
    // The same bean failure reaches a remote client as a RemoteException and a local client as an
    // EJBException, with the bean's message kept in both.
    try {
      greeter.fail();
      fail();
    } catch (RemoteException e) {
      assertTrue(e.getMessage().contains("failed"));
    }
    GreeterLocal local = ((GreeterLocalHome) localHome("Greeter")).create();
    assertEquals(3, local.sum(new int[] {1, 2}));
    try {
      local.fail();
      fail();
    } catch (EJBException e) {
      assertTrue(e.getMessage().contains("failed"));
    }
  }

  @Test
  public void statefulBeansKeepStatePassivateAndTimeOut() throws Exception {
    CounterHome home = (CounterHome) home("Counter");
    Counter first = home.create(10);
    // The bean is created with 10, so adding 5 gives 15.
    assertEquals(15, first.add(5));
    CounterLocal local = ((CounterLocalHome) localHome("Counter")).create(1);
    assertEquals(3, local.add(2));
    // After remove, the local reference is dead and any call on it raises an EJBException.
    local.remove();
    try {
      local.add(1);
      fail();
    } catch (EJBException e) {
    }
    // past two live beans, each create passivates the least recently used one
    Counter second = home.create(20);
    Counter third = home.create(30);
    // first has been passivated by now; the call activates it again, and its state survives: 15 +
    // 1 = 16.
    assertEquals(16, first.add(1));
    assertEquals("1/1", first.history());
    // third was created with 30, so adding 2 gives 32.
    assertEquals(32, third.add(2));
    second.remove();
    third.remove();

    // The test expects the idle first bean to be timed out and removed within three seconds, after
    // which the remote call raises NoSuchObjectException.
    Thread.sleep(3000);
    try {
      first.add(1);
      fail();
    } catch (NoSuchObjectException e) {
    }
  }

  @Test
  public void transactionAttributesAndBeanManagedTransactions() throws Exception {
    Greeter greeter = ((GreeterHome) home("Greeter")).create();
    // Mandatory without a client transaction fails with the remote exception type here, and with
    // the local one through the local interface below.
    try {
      greeter.mandatory();
      fail();
    } catch (TransactionRequiredException e) {
    }
    try {
      ((GreeterLocalHome) localHome("Greeter")).create().mandatory();
      fail();
    } catch (TransactionRequiredLocalException e) {
    }
    // The transaction is begun on the test thread, and the bean calls that follow are expected to
    // run inside it.
    UserTransaction transaction = (UserTransaction) m_app.m_kernel.acquireService(UserTransaction.class);
    transaction.begin();
    greeter.mandatory();
    // rollbackNew rolls back a transaction of its own, so the client's transaction stays active;
    // rollbackJoined works in the client's transaction and only marks it for rollback.
    assertTrue(greeter.rollbackNew());
    assertEquals(Status.STATUS_ACTIVE, transaction.getStatus());
    assertTrue(greeter.rollbackJoined());
    assertEquals(Status.STATUS_MARKED_ROLLBACK, transaction.getStatus());
    // Ending the transaction here keeps it from lingering on the thread for later tests.
    transaction.rollback();

    Caller caller = ((CallerHome) home("Caller")).create();
    // The bean reports its own transaction as active from inside the call, while the test thread
    // still has none afterwards.
    assertEquals(Status.STATUS_ACTIVE, caller.beanManaged());
    assertEquals(Status.STATUS_NO_TRANSACTION, transaction.getStatus());
    // a stateless bean may not return with its transaction open: it is rolled back and taken off
    // the thread, so the next call runs as before
    try {
      caller.leaveTransactionOpen();
      fail();
    } catch (RemoteException e) {
    }
    assertEquals(Status.STATUS_NO_TRANSACTION, transaction.getStatus());
    // A bean-managed call still works after the rolled-back one, so the stateless instance was
    // left usable.
    assertEquals(Status.STATUS_ACTIVE, caller.beanManaged());
  }


  @Test
  public void handlesMetaDataAndIdentity() throws Exception {
    CounterHome home = (CounterHome) home("Counter");
    Counter counter = home.create(1);
    ClassLoader loader = counter.getClass().getClassLoader();
    // copy serializes the handle and reads it back with the proxy's class loader, as a client
    // storing a handle would; the revived handle reaches the same stateful bean, which was created
    // with 1, so adding 2 gives 3.
    Counter again = (Counter) ((Handle) SampleApplication.copy(counter.getHandle(), loader)).getEJBObject();
    assertEquals(3, again.add(2));
    assertTrue(counter.isIdentical(again));
    // A second create with the same argument gives a distinct bean, so the identities differ.
    assertFalse(counter.isIdentical(home.create(1)));
    // A home handle revived the same way gives a working home: create(5) then add(0) gives 5.
    CounterHome homeAgain = (CounterHome) ((HomeHandle) SampleApplication.copy(home.getHomeHandle(), loader)).getEJBHome();
    assertEquals(5, homeAgain.create(5).add(0));
    EJBMetaData metaData = (EJBMetaData) SampleApplication.copy(home.getEJBMetaData(), loader);
    assertEquals(CounterHome.class.getName(), metaData.getHomeInterfaceClass().getName());
    assertEquals(Counter.class.getName(), metaData.getRemoteInterfaceClass().getName());
    assertTrue(metaData.isSession());
    assertFalse(metaData.isStatelessSession());
    // The home carried inside the copied metadata also works: create(7) then add(0) gives 7.
    assertEquals(7, ((CounterHome) metaData.getEJBHome()).create(7).add(0));
    Greeter greeter = ((GreeterHome) home("Greeter")).create();
    // For a stateless bean, the object revived from its handle counts as identical to the original
    // reference.
    assertTrue(greeter.isIdentical(((Handle) SampleApplication.copy(greeter.getHandle(), loader)).getEJBObject()));
    assertTrue(((GreeterHome) home("Greeter")).getEJBMetaData().isStatelessSession());
  }

  @Test
  public void beansFindTheirEnvironmentInJavaComp() throws Exception {
    Caller caller = ((CallerHome) home("Caller")).create();
    // the env entry greeting and the ejb-ref ejb/Greeter
    assertEquals("Welcome, Bob", caller.callGreeter("Bob"));
    assertEquals(Status.STATUS_ACTIVE, caller.lookUpUserTransaction());
  }

  @Test
  public void eachHomeIsAnMBean() throws Exception {
    // The MBean name is built from the application name, the deployment id and the bean name,
    // joined by dots.
    ObjectName name = new ObjectName("hpas:name=ejb.sample.1.Greeter,type=EJB");
    assertEquals("Greeter", ManagementFactory.getPlatformMBeanServer().getAttribute(name, "EjbName"));
  }

  @Test
  public void identityAndContextHoldAcrossKindsOfBean() throws Exception {
    Greeter greeter = ((GreeterHome) home("Greeter")).create();
    Counter counter = ((CounterHome) home("Counter")).create(1);
    // Beans of different kinds must never compare identical, checked in both directions.
    assertFalse(greeter.isIdentical(counter));
    assertFalse(counter.isIdentical(greeter));
    // a bean with local interfaces only reaches its transaction through its context
    EchoLocal echo = ((EchoLocalHome) localHome("Echo")).create();
    UserTransaction transaction = (UserTransaction) m_app.m_kernel.acquireService(UserTransaction.class);
    transaction.begin();
    // The rollback mark set through the bean's context lands on the client's transaction, which
    // shows the local call ran inside it.
    echo.markRollbackOnly();
    assertEquals(Status.STATUS_MARKED_ROLLBACK, transaction.getStatus());
    transaction.rollback();
  }
}
