/*
 * Parses descriptor snippets with the JDK DOM parser and checks what the deployment descriptor
 * classes and the service defaults derive from them. The first test builds an ejb-jar with two
 * container-managed message-driven beans and reads back the acknowledge mode, the durability and
 * the transaction attribute of each. The second test feeds a message-driven-default element into
 * MessageConfig and reads the resulting properties from an EjbConfiguration. No server is started.
 */
package com.hp.mwlabs.j2ee.containers.ejb.mdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hp.mwlabs.as.services.ejb.config.MessageConfig;
import com.hp.mwlabs.j2ee.containers.ejb.EjbConfiguration;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.EjbJarDeploymentDescriptor;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.MessageDrivenEjbDeploymentDescriptor;
import com.hp.mwlabs.j2ee.containers.ejb.transaction.Tx_MessageDriven_NotSupported;
import com.hp.mwlabs.j2ee.containers.ejb.transaction.Tx_MessageDriven_Required;

import java.io.ByteArrayInputStream;

import javax.jms.Session;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * What a message-driven bean is set up with: its descriptor entries and the EJB service's defaults.
 */
public class MessageDrivenConfigurationTest {
  private static Document parse(String xml) throws Exception {
    // The string is encoded as UTF-8 bytes, so the parser sees the same document whatever the
    // platform's default charset is.
    return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
  }

  /**
   * Each bean is container-managed and runs as guest; destination is inserted as-is, so it may
   * hold acknowledge-mode as well as the message-driven-destination.
   */
  private static String bean(String name, String destination) {
    return "<message-driven><ejb-name>" + name + "</ejb-name><ejb-class>a." + name + "</ejb-class>"
        + "<transaction-type>Container</transaction-type>" + destination
        + "<security-identity><run-as><role-name>guest</role-name></run-as></security-identity></message-driven>";
  }

  @Test
  public void descriptorValuesOfEjb20AndTheTransactionAttributeOfTheBean() throws Exception {
    // Other's container-transaction comes before Audit's, so the assertions also check that each
    // attribute is tied to its named bean and not to its position.
    EjbJarDeploymentDescriptor jar = new EjbJarDeploymentDescriptor(parse("<ejb-jar><enterprise-beans>"
        + bean("Audit", "<acknowledge-mode>Dups-ok-acknowledge</acknowledge-mode><message-driven-destination>"
            + "<destination-type>javax.jms.Topic</destination-type><subscription-durability>Durable</subscription-durability>"
            + "</message-driven-destination>")
        + bean("Other", "<message-driven-destination><destination-type>javax.jms.Queue</destination-type>"
            + "</message-driven-destination>")
        + "</enterprise-beans><assembly-descriptor>"
        + "<container-transaction><method><ejb-name>Other</ejb-name><method-name>*</method-name></method>"
        + "<trans-attribute>NotSupported</trans-attribute></container-transaction>"
        + "<container-transaction><method><ejb-name>Audit</ejb-name><method-name>*</method-name></method>"
        + "<trans-attribute>Required</trans-attribute></container-transaction>"
        + "</assembly-descriptor></ejb-jar>"));
    MessageDrivenEjbDeploymentDescriptor audit = (MessageDrivenEjbDeploymentDescriptor) jar.getBeanDescriptor("Audit");
    // The descriptor text Dups-ok-acknowledge maps to the JMS constant, and the Durable
    // subscription makes the bean durable.
    assertEquals(Session.DUPS_OK_ACKNOWLEDGE, audit.getAckSemantics());
    assertTrue(audit.isDurable());
    assertTrue(audit.getTransactionAttribute() instanceof Tx_MessageDriven_Required);
    // The attribute's string form is the name used in the descriptor.
    assertEquals("Required", audit.getTransactionAttribute().toString());
    assertTrue(((MessageDrivenEjbDeploymentDescriptor) jar.getBeanDescriptor("Other")).getTransactionAttribute()
        instanceof Tx_MessageDriven_NotSupported);
  }

  @Test
  public void retriesAndPoolOfTheMessageDrivenDefaults() throws Exception {
    EjbConfiguration config = new EjbConfiguration();
    new MessageConfig().init(parse("<message-driven-default>"
        + "<connection-retry initial-attempts='2' secondary-attempts='1'/><concurrent-message-processing enabled='true'>"
        + "<pool cache-limit='7' idle-timeout='PT2M'/></concurrent-message-processing></message-driven-default>"), config);
    // cache-limit='7' comes back unchanged as the pool cache limit.
    assertEquals(7, config.getIntProperty("poolCacheLimit"));
    // The idle timeout is an ISO-8601 duration: PT2M is 2 minutes, stored as 120000 milliseconds.
    assertEquals(120000L, config.getLongProperty("poolIdleTimeout"));
    // The expected 3 matches initial-attempts 2 plus secondary-attempts 1.
    assertEquals(3, config.getIntProperty("maxAttempts"));
  }
}
