/*
 * Starts one server for the whole class with container security turned on and user bob given the
 * role clerk, deploys the sample, and checks what each caller may do. The caller's identity is
 * whatever ServerSubject holds on the test thread when a home or bean is called. forgetCaller
 * clears it after each test, so an identity set in one test never reaches the next.
 */
package com.hp.mwlabs.j2ee.containers.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.mwlabs.j2ee.security.ServerSubject;

import java.rmi.RemoteException;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sample.Clerk;
import sample.ClerkHome;

/**
 * The sample application with container security on: a caller with no identity is the default
 * user, guest; bob is a clerk.
 */
public class SecurityTest {
  @ClassRule
  public static TemporaryFolder m_dir = new TemporaryFolder();

  private static SampleApplication m_app;

  @BeforeClass
  public static void deploy() throws Exception {
    // Both edits are plain text replacements on the shipped server.xml, so they take effect only
    // if these exact strings appear there; the constructor also turns on passivation past two
    // beans.
    m_app = new SampleApplication(m_dir.getRoot(), 0, config -> config
        .replace("<container-security enabled=\"false\"", "<container-security enabled=\"true\"")
        .replace("</access-provider>", "<user name=\"bob\" roles=\"clerk\"/></access-provider>"));
    assertTrue(m_app.deploy());
  }

  @AfterClass
  public static void stopServer() {
    m_app.m_kernel.stop();
  }

  @After
  public void forgetCaller() {
    // Leaves the thread with no identity, which the server treats as the guest user.
    ServerSubject.setSubject(null);
  }

  private static ClerkHome home(String ejbName) {
    return (ClerkHome) m_app.home("javax.ejb.EJBHome", ejbName);
  }

  @Test
  public void callersPassByTheirRolesAndRunAsBeansCallAsTheirs() throws Exception {
    // With no subject the caller is guest, and the Clerk home refuses it; the refusal reaches the
    // client as a RemoteException.
    try {
      home("Clerk").create();
      fail();
    } catch (RemoteException e) {
    }
    ServerSubject.setSubject("bob");
    Clerk clerk = home("Clerk").create();
    assertEquals("bob", clerk.callerName());
    assertTrue(clerk.callerInRole("staff"));
    assertFalse(clerk.callerInRole("clerk"));
    ServerSubject.setSubject(null);
    // Access is checked on every call, not only at create, so an existing Clerk reference refuses
    // once the identity is cleared.
    try {
      clerk.callerName();
      fail();
    } catch (RemoteException e) {
    }
    // the Auditor runs as clerk: open to guests, it calls the Clerk bean as clerk
    Clerk auditor = home("Auditor").create();
    assertEquals("guest", auditor.callerName());
    assertEquals("clerk", auditor.clerkCallerName());
  }
}
