/*
 * Builds the java:comp naming context of one stateless bean from its descriptor and looks names up
 * in it the way bean code does, through new InitialContext(). The context comes from
 * J2EEContextFactory for application bank, id 1. A resource provider is registered with
 * ReferenceResolver for queue connection factories. A HomeURLContextProvider is set as a property
 * of a thread context layer, and java: URLs on that thread then resolve against the bean's
 * context. The layer is always popped, so the property does not stay on the thread. A second test
 * checks that null and empty application name and id compare equal.
 */
package com.hp.mwlabs.j2ee.containers.naming.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.hp.mw.common.lang.ThreadContextManager;
import com.hp.mwlabs.common.naming.spi.url.URLContextProvider;
import com.hp.mwlabs.j2ee.Application;
import com.hp.mwlabs.j2ee.containers.ejb.HomeURLContextProvider;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.EjbJarDeploymentDescriptor;
import com.hp.mwlabs.j2ee.naming.ReferenceResolver;
import com.hp.mwlabs.j2ee.naming.ResourceProvider;
import com.hp.mwlabs.j2ee.naming.ResourceProviderDescriptor;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Reference;
import javax.transaction.UserTransaction;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;

/**
 * A bean's <code>java:comp</code> built from its descriptor and reached through
 * <code>new InitialContext()</code> on a thread where the container set the bean's context.
 */
public class J2EEContextFactoryTest {
  /**
   * Teller declares one entry of each kind under test: an Integer env entry, an ejb-ref linked to
   * Account, and a Container-authorized resource-ref to a queue connection factory.
   */
  private static final String EJB_JAR = "<ejb-jar><enterprise-beans><session>"
      + "<ejb-name>Teller</ejb-name><home>x.TellerHome</home><remote>x.Teller</remote>"
      + "<ejb-class>x.TellerBean</ejb-class><session-type>Stateless</session-type>"
      + "<transaction-type>Container</transaction-type>"
      + "<env-entry><env-entry-name>limit</env-entry-name><env-entry-type>java.lang.Integer</env-entry-type>"
      + "<env-entry-value>42</env-entry-value></env-entry>"
      + "<ejb-ref><ejb-ref-name>ejb/Account</ejb-ref-name><ejb-ref-type>Entity</ejb-ref-type>"
      + "<home>x.AccountHome</home><remote>x.Account</remote><ejb-link>Account</ejb-link></ejb-ref>"
      + "<resource-ref><res-ref-name>jms/Orders</res-ref-name>"
      + "<res-type>javax.jms.QueueConnectionFactory</res-type><res-auth>Container</res-auth></resource-ref>"
      + "</session></enterprise-beans></ejb-jar>";

  @Test
  public void beanLooksUpItsEnvironmentThroughJavaURLs() throws Exception {
    EjbJarDeploymentDescriptor jar = new EjbJarDeploymentDescriptor(DocumentBuilderFactory.newInstance()
        .newDocumentBuilder().parse(new ByteArrayInputStream(EJB_JAR.getBytes("UTF-8"))));
    // Every method of the proxy returns null; only its identity matters, checked with assertSame
    // below.
    UserTransaction userTransaction = (UserTransaction) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class[] {UserTransaction.class}, (proxy, method, args) -> null);
    JavaContext context = J2EEContextFactory.createContext(jar.getBeanDescriptors()[0], null,
        new Application("bank", "1"), userTransaction, null);
    // The provider claims only references of the QueueConnectionFactory class and answers with the
    // resource name and authorization joined by a slash, so jms/Orders resolves to
    // "jms/Orders/Container".
    new ReferenceResolver().setResourceProvider(new ResourceProviderDescriptor() {
      public boolean isResourceSupported(Reference reference) {
        return reference.getClassName().equals("javax.jms.QueueConnectionFactory");
      }

      public String getAttributeValueForResource(String name, String resourceType, String resourceName) {
        return null;
      }
    }, new ResourceProvider() {
      public Object getResource(Reference reference, Context context) {
        return reference.get("resource.name").getContent() + "/" + reference.get("resource.authorization").getContent();
      }
    });

    // The layer is pushed and popped with the same owner object, and the pop sits in finally so it
    // runs even when an assertion fails.
    Object owner = new Object();
    ThreadContextManager.pushContextLayer(owner);
    try {
      ThreadContextManager.setContextProperty(URLContextProvider.PROPERTY_NAME, new HomeURLContextProvider(context));
      InitialContext initial = new InitialContext();

      // The env entry value is text in the descriptor but comes back converted to the declared
      // Integer type.
      assertEquals(Integer.valueOf(42), initial.lookup("java:comp/env/limit"));
      // An ejb-ref resolves to a Reference, not a home, carrying the application name, id and
      // link; these are the same addresses SampleApplication.home builds to get a home from the
      // EJB service.
      Reference account = (Reference) initial.lookup("java:comp/env/ejb/Account");
      assertEquals("javax.ejb.EJBHome", account.getClassName());
      assertEquals("bank", account.get("j2ee.application.name").getContent());
      assertEquals("1", account.get("j2ee.application.id").getContent());
      assertEquals("Account", account.get("ejb.reference.link").getContent());
      // Looking up the env context first and then a relative name reaches the same resource as the
      // full java: URL.
      assertEquals("jms/Orders/Container", ((Context) initial.lookup("java:comp/env")).lookup("jms/Orders"));
      assertSame(userTransaction, initial.lookup("java:comp/UserTransaction"));
    } finally {
      ThreadContextManager.popContextLayer(owner);
    }
  }

  @Test
  public void deploymentAndReferenceWithoutApplicationNameTheSameApplication() {
    // An application with no name or id counts as the same application as one with empty strings.
    assertEquals(new Application(null, null), new Application("", ""));
  }
}
