/*
 * Starts a whole server from the shipped conf/server.xml once for the class, deploys generated
 * jars through EjbService and drives the EJB settings through the platform MBean server. Both
 * tests share the kernel and the MBean server, so a setting changed in one test stays changed for
 * the other. Stopping the kernel must also unregister the service's MBean.
 */
package com.hp.mwlabs.as.services.ejb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.mwlabs.as.services.ejb.config.StatefulSessionDefault;
import com.hp.mwlabs.csf.ServiceKernel;
import com.hp.mwlabs.j2ee.containers.ejb.EjbConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.management.ManagementFactory;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The EJB service in the server started from the shipped configuration.
 */
public class EjbContainerManagerServiceTest {
  @ClassRule
  public static TemporaryFolder m_dir = new TemporaryFolder();

  private static ServiceKernel m_kernel;
  private static EjbService m_service;
  private static MBeanServer m_mbeans = ManagementFactory.getPlatformMBeanServer();

  @BeforeClass
  public static void startServer() throws Exception {
    m_kernel = new ServiceKernel(new File("conf/server.xml"));
    m_kernel.start();
    m_service = (EjbService) m_kernel.acquireService(EjbService.class);
  }

  @AfterClass
  public static void stopServer() throws Exception {
    m_kernel.stop();
    assertFalse(m_mbeans.isRegistered(new ObjectName("hpas:name=ejb,type=as.ejb")));
  }

  /**
   * Writes the jar into the class's temporary folder; with a null descriptor no
   * META-INF/ejb-jar.xml is written, so the jar has no entries.
   */
  private static File jar(String name, String ejbJarXml) throws Exception {
    File jar = new File(m_dir.getRoot(), name);
    JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
    if (ejbJarXml != null) {
      out.putNextEntry(new ZipEntry("META-INF/ejb-jar.xml"));
      out.write(ejbJarXml.getBytes("UTF-8"));
    }
    out.close();
    return jar;
  }

  private static String deployment(File jar, String application) {
    // The jar is named by its file URI; getDeployedApplications later lists the application and
    // this id joined by a colon, as in empty:1.
    return "<deployment><jar uri='" + jar.toURI() + "' application='" + application + "' id='1'/></deployment>";
  }

  @Test
  public void deploysAndListsApplications() throws Exception {
    // Deploy reports failure by returning false, both for a jar that does not exist and for one
    // without ejb-jar.xml; only the jar with an empty enterprise-beans list deploys and is listed.
    assertFalse(m_service.deploy(deployment(new File(m_dir.getRoot(), "missing.jar"), "missing")));
    assertFalse(m_service.deploy(deployment(jar("plain.jar", null), "plain")));
    assertTrue(m_service.deploy(deployment(jar("empty.jar", "<ejb-jar><enterprise-beans/></ejb-jar>"), "empty")));
    assertArrayEquals(new String[] {"empty:1"}, m_service.getDeployedApplications());
    // The configuration the service reports includes its corba element.
    assertTrue(((EjbContainerManagerService) m_service).getConfigurationXML().contains("<corba "));
  }

  @Test
  public void configurationMBeansReadAndChangeTheSettings() throws Exception {
    assertTrue(m_mbeans.isRegistered(new ObjectName("hpas:name=ejb,type=as.ejb")));
    ObjectName stateless = new ObjectName("hpas:name=ejb.StatelessSessionSettings,type=as.ejb.StatelessSessionSettings");
    // The shipped stateless pool starts at zero; setting the attribute over JMX must reach the
    // repository's stateless defaults under the property poolInitialSize.
    assertEquals(0, m_mbeans.getAttribute(stateless, "InitialPoolSize"));
    m_mbeans.setAttribute(stateless, new Attribute("InitialPoolSize", 3));
    assertEquals(3, ConfigurationRepositoryManager.getEjbConfigurationRepository().getStatelessSessionDefault()
        .getIntProperty("poolInitialSize"));

    ObjectName stateful = new ObjectName("hpas:name=ejb.StatefulSessionSettings,type=as.ejb.StatefulSessionSettings");
    // The timeout goes in as an ISO-8601 duration and reads back in milliseconds: PT30S becomes
    // 30000.
    m_mbeans.invoke(stateful, "setSessionTimeout", new Object[] {"PT30S"}, new String[] {"java.lang.String"});
    assertEquals(30000L, m_mbeans.getAttribute(stateful, "SessionTimeout"));
    // the stored configuration reads back the same timeout
    EjbConfiguration reread = new EjbConfiguration();
    // A fresh StatefulSessionDefault parses the stored document, showing the timeout was written
    // to the configuration and not only held in memory.
    new StatefulSessionDefault().init(ConfigurationRepositoryManager.getServiceConfiguration().getDocument(), reread);
    assertEquals(30000L, reread.getLongProperty("sessionTimeout"));
    // The pool size set over JMX also lands in the stored document as initial-size on the first
    // pool element.
    assertTrue(ConfigurationRepositoryManager.getServiceConfiguration().getDocument().getElementsByTagName("pool")
        .item(0).getAttributes().getNamedItem("initial-size").getNodeValue().equals("3"));
  }
}
