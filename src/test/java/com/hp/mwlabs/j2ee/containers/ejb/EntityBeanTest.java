/*
 * Deploys the sample application once for the whole class into a temporary folder, with its tables
 * created first, then drives the Account, Product and Part beans through remote and local homes.
 * Bean results are checked against rows read straight from the data source with value, so a test
 * sees what reached the tables. All tests share one server and database, and each uses its own
 * keys (a1, t1, h1, 10 and so on) so their rows do not collide. The kernel is stopped after the
 * last test.
 */
package com.hp.mwlabs.j2ee.containers.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.rmi.NoSuchObjectException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.ejb.ObjectNotFoundException;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;
import javax.transaction.UserTransaction;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sample.Account;
import sample.AccountHome;
import sample.AccountLocal;
import sample.AccountLocalHome;
import sample.Part;
import sample.PartHome;
import sample.Product;
import sample.ProductHome;
import sample.ProductLocal;
import sample.ProductLocalHome;

/**
 * Entity beans of the sample application (Account: bean-managed, Product: container-managed through
 * the VXML persistence manager, Part: container-managed through the TopLink manager and the ORM
 * product's stand-in), generated, deployed and called as a client calls them, on the server's H2 data
 * source <code>jdbc/DefaultDS</code>.
 */
public class EntityBeanTest {
  /**
   * The folder is given to SampleApplication and also holds the rebuilt jar; as a class rule it
   * lives for all tests and is deleted after them.
   */
  @ClassRule
  public static TemporaryFolder m_dir = new TemporaryFolder();

  private static SampleApplication m_app;
  private static DataSource m_dataSource;

  @BeforeClass
  public static void deploy() throws Exception {
    m_app = new SampleApplication(m_dir.getRoot());
    // The tables are made before deployment, and the returned data source is the one value
    // queries.
    m_dataSource = m_app.createTables();
    assertTrue(m_app.deploy());
  }

  @AfterClass
  public static void stopServer() {
    m_app.m_kernel.stop();
  }

  /** @return the first column of the first row the query selects, null if none */
  private static Object value(String sql, Object parameter) throws Exception {
    // try-with-resources closes the statement and then the connection; the ResultSet closes with
    // its statement.
    try (Connection connection = m_dataSource.getConnection();
        PreparedStatement select = connection.prepareStatement(sql)) {
      // The single parameter binds to the first placeholder, so each query passed here has exactly
      // one.
      select.setObject(1, parameter);
      ResultSet row = select.executeQuery();
      return row.next() ? row.getObject(1) : null;
    }
  }


  @Test
  public void beanManagedEntitiesAreCreatedFoundCalledAndRemoved() throws Exception {
    // The interface name chooses between the remote home and the local home of the same bean.
    AccountHome home = (AccountHome) m_app.home("javax.ejb.EJBHome", "Account");
    Account ann = home.create("a1", "Ann", 100);
    home.create("a2", "Ann", 5);
    home.create("b1", "Bob", 7);
    // The bean found by key is the same entity as ann: 100 + 50 = 150, seen through ann and in the
    // ACCOUNT row.
    assertEquals(150, home.findByPrimaryKey("a1").deposit(50));
    assertEquals(150, ann.getBalance());
    assertEquals(150, value("SELECT BALANCE FROM ACCOUNT WHERE ID = ?", "a1"));
    List keys = new ArrayList();
    for (Iterator i = home.findByOwner("Ann").iterator(); i.hasNext();) {
      keys.add(((Account) i.next()).getPrimaryKey());
    }
    // The finder returns a1 and then a2; b1 belongs to Bob and is left out.
    assertEquals(List.of("a1", "a2"), keys);
    assertEquals(2, home.countByOwner("Ann"));
    // The local home sees the same stored a2 with its balance of 5.
    assertEquals(5, ((AccountLocalHome) m_app.home("javax.ejb.EJBLocalHome", "Account")).findByPrimaryKey("a2").getBalance());
    ann.remove();
    try {
      // After remove, the finder throws ObjectNotFoundException and the old remote reference
      // throws NoSuchObjectException.
      home.findByPrimaryKey("a1");
      fail();
    } catch (ObjectNotFoundException e) {
    }
    try {
      ann.getBalance();
      fail();
    } catch (NoSuchObjectException e) {
    }
  }

  @Test
  public void containerManagedEntitiesAreStoredThroughTheVxmlManager() throws Exception {
    ProductHome home = (ProductHome) m_app.home("javax.ejb.EJBHome", "Product");
    // A fixed time that includes 123 ms checks that the date is stored and read back exactly.
    Date added = new Date(1700000000123L);
    Product hammer = home.create(1, "hammer", "tools", 12, added);
    assertEquals("hammer", value("SELECT NAME FROM PRODUCT WHERE ID = ?", 1));
    Product found = home.findByPrimaryKey(1);
    assertEquals(added, found.getAdded());
    // the null note is left out of the update
    found.setPrice(15);
    // The change made through the found reference is written to the PRODUCT row at once.
    assertEquals(15, value("SELECT PRICE FROM PRODUCT WHERE ID = ?", 1));
    home.create(2, "saw", "tools", 20, added);
    home.create(3, "glue", "supplies", 3, added);
    ProductLocalHome localHome = (ProductLocalHome) m_app.home("javax.ejb.EJBLocalHome", "Product");
    List prices = new ArrayList();
    for (Iterator i = localHome.findByCategory("tools").iterator(); i.hasNext();) {
      prices.add(((ProductLocal) i.next()).getPrice());
    }
    // hammer is now 15 and saw 20; glue is in supplies and is not returned.
    assertEquals(List.of(15, 20), prices);
    assertEquals(2, localHome.countInCategory("tools"));
    hammer.remove();
    // remove deletes the row, so the query finds none and value returns null.
    assertNull(value("SELECT ID FROM PRODUCT WHERE ID = ?", 1));
  }

  @Test
  public void containerManagedEntitiesAreKeptThroughTheTopLinkManager() throws Exception {
    PartHome home = (PartHome) m_app.home("javax.ejb.EJBHome", "Part");
    Part bolt = home.create(1, "bolt");
    // ejbPostCreate ran on the created entity and added one
    assertEquals(6, home.findByPrimaryKey(1).addStock(5));
    // The remote reference from create sees the same stock: 6 + 2 = 8.
    assertEquals(8, bolt.addStock(2));
    assertEquals("bolt", bolt.getName());
    bolt.remove();
    try {
      home.findByPrimaryKey(1);
      fail();
    } catch (ObjectNotFoundException e) {
    }
    // a bean whose persistence manager cannot be made is not deployed
    File jar = new File(m_dir.getRoot(), "nomanager.jar");
    // Copies every jar entry unchanged except the deployment descriptor, where the value "toplink"
    // becomes "none".
    try (ZipFile in = new ZipFile(m_app.m_jar); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar))) {
      for (ZipEntry entry : Collections.list(in.entries())) {
        byte[] bytes = in.getInputStream(entry).readAllBytes();
        out.putNextEntry(new ZipEntry(entry.getName()));
        out.write(entry.getName().equals("META-INF/hp-ejb-jar.xml")
            ? new String(bytes, "UTF-8").replace("\"toplink\"", "\"none\"").getBytes("UTF-8") : bytes);
      }
    }
    // Deploying that jar must fail, and deploy reports the failure by returning false.
    assertFalse(m_app.m_service.deploy("<deployment><jar uri='" + jar.toURI() + "' application='nomanager' id='1'/></deployment>"));
  }

  @Test
  public void changesOfARolledBackTransactionAreNotStored() throws Exception {
    Account account = ((AccountHome) m_app.home("javax.ejb.EJBHome", "Account")).create("t1", "Tom", 10);
    Product product = ((ProductHome) m_app.home("javax.ejb.EJBHome", "Product")).create(10, "nail", "parts", 1, new Date());
    // The UserTransaction is taken from the kernel as a service.
    UserTransaction transaction = (UserTransaction) m_app.m_kernel.acquireService(UserTransaction.class);
    transaction.begin();
    account.deposit(5);
    product.setPrice(9);
    ((AccountHome) m_app.home("javax.ejb.EJBHome", "Account")).create("t2", "Tina", 3);
    // Inside the transaction the deposit is visible: 10 + 5 = 15.
    assertEquals(15, account.getBalance());
    transaction.rollback();
    // The rollback undoes the creation of t2 along with the deposit and the price change.
    assertNull(value("SELECT ID FROM ACCOUNT WHERE ID = ?", "t2"));
    assertEquals(10, account.getBalance());
    assertEquals(1, product.getPrice());
    // Required: the transaction the container begins for the call rolls back
    product.setPriceAndRollback(7);
    // The price is still the 1 it was created with.
    assertEquals(1, product.getPrice());
  }

  @Test
  public void handlesAndIdentity() throws Exception {
    AccountHome home = (AccountHome) m_app.home("javax.ejb.EJBHome", "Account");
    Account account = home.create("h1", "Hal", 1);
    Account other = home.create("h2", "Hal", 2);
    ClassLoader loader = account.getClass().getClassLoader();
    // The handle passes through SampleApplication.copy with the bean's class loader, and the
    // EJBObject got back from it must still be identical to account.
    Handle handle = (Handle) SampleApplication.copy(account.getHandle(), loader);
    assertTrue(account.isIdentical(handle.getEJBObject()));
    assertFalse(account.isIdentical(other));
    AccountHome again = (AccountHome) ((HomeHandle) SampleApplication.copy(home.getHomeHandle(), loader)).getEJBHome();
    // A home got back from its copied handle finds the same entity.
    assertTrue(again.findByPrimaryKey("h1").isIdentical(account));
    AccountLocalHome localHome = (AccountLocalHome) m_app.home("javax.ejb.EJBLocalHome", "Account");
    AccountLocal local = localHome.findByPrimaryKey("h1");
    // Two separate finds of h1 give identical local objects; h1 and h2 do not.
    assertTrue(local.isIdentical(localHome.findByPrimaryKey("h1")));
    assertFalse(local.isIdentical(localHome.findByPrimaryKey("h2")));
  }

  @Test
  public void entityTransactionsLeaveNoJavaContextOnTheClientThread() throws Exception {
    ((AccountHome) m_app.home("javax.ejb.EJBHome", "Account")).create("j1", "Jo", 1).deposit(1);
    try {
      // After the entity calls return, the client thread has no java:comp/env, so the lookup
      // throws NamingException.
      new InitialContext().lookup("java:comp/env");
      fail();
    } catch (NamingException e) {
    }
  }
}
