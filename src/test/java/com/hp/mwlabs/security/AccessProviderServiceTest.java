/*
 * Starts an AccessProviderService from a configuration element naming two users and their roles,
 * then checks role membership, method permissions and run-as subjects. The service context is a
 * dynamic proxy that answers only cloneConfiguration, returning an anonymous Configuration that
 * hands back the parsed document. The @Before method calls setServiceContext before
 * initializeService and runs before each test, so every test gets a freshly started provider.
 */
package com.hp.mwlabs.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.mw.csf.Configuration;
import com.hp.mw.csf.ServiceContext;
import com.hp.mw.security.RoleCallback;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.security.auth.Subject;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * Users and roles from the provider's configuration element, method permissions and run-as
 * subjects.
 */
public class AccessProviderServiceTest {
  /**
   * alice holds admin and clerk and bob only clerk, with several roles separated by a space in one
   * attribute.
   */
  private static final String CONFIGURATION = "<access-provider>"
      + "<user name=\"alice\" roles=\"admin clerk\"/><user name=\"bob\" roles=\"clerk\"/>"
      + "</access-provider>";

  private AccessProviderService m_provider;

  @Before
  public void startProvider() throws Exception {
    final Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new ByteArrayInputStream(CONFIGURATION.getBytes("UTF-8")));
    final Configuration configuration = new Configuration() {
      public Document getDocument() {
        return document;
      }
    };
    // Every context method other than cloneConfiguration returns null through this handler, so the
    // configuration is all the provider is given.
    ServiceContext context = (ServiceContext) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class[] {ServiceContext.class}, new InvocationHandler() {
          public Object invoke(Object proxy, Method method, Object[] args) {
            return method.getName().equals("cloneConfiguration") ? configuration : null;
          }
        });
    m_provider = new AccessProviderService();
    m_provider.setServiceContext(context);
    m_provider.initializeService();
  }

  @Test
  public void readsUsersAndTheirRolesFromTheConfiguration() {
    Subject alice = m_provider.getSubjectForPropagationToken("alice");
    assertEquals("alice", m_provider.getPrimaryPrincipal(alice).getName());
    assertTrue(m_provider.isUserInRole(alice, "clerk"));
    // isUserInRoles holds when any one listed role matches: alice lacks auditor but has admin.
    assertTrue(m_provider.isUserInRoles(alice, new String[] {"auditor", "admin"}));
    assertFalse(m_provider.isUserInRole(m_provider.getSubjectForPropagationToken("bob"), "admin"));
    // A user absent from the configuration yields no subject at all rather than an empty one.
    assertNull(m_provider.getSubjectForPropagationToken("mallory"));
  }

  @Test
  public void allowsASubjectHoldingAPermittedRoleAndRefusesOneWithout() {
    RoleCallback adminOnly = roles(new String[] {"admin"});
    // Only the subject differs between these two calls, so alice passes through her admin role and
    // bob fails for want of it.
    assertTrue(m_provider.isAccessAllowed(null, "key", adminOnly, m_provider.getSubjectForPropagationToken("alice"), false));
    assertFalse(m_provider.isAccessAllowed(null, "key", adminOnly, m_provider.getSubjectForPropagationToken("bob"), false));
    // An empty role list admits nobody, even alice, while a null list from the callback admits
    // anyone, even bob.
    assertFalse(m_provider.isAccessAllowed(null, "key", roles(new String[0]), m_provider.getSubjectForPropagationToken("alice"), false));
    assertTrue(m_provider.isAccessAllowed(null, "key", roles(null), m_provider.getSubjectForPropagationToken("bob"), false));
  }

  @Test
  public void givesASubjectHoldingTheRunAsRole() {
    // The run-as subject holds only the role asked for, so auditor is present and admin is not,
    // and one matching role among those the callback names is enough for access.
    Subject runAs = m_provider.getSubjectForRole("auditor", null);
    assertTrue(m_provider.isUserInRole(runAs, "auditor"));
    assertFalse(m_provider.isUserInRole(runAs, "admin"));
    assertTrue(m_provider.isAccessAllowed(null, "key", roles(new String[] {"admin", "auditor"}), runAs, false));
  }

  /**
   * The callback returns the same array, which may be null or empty, for every method key.
   */
  private static RoleCallback roles(final String[] roles) {
    return new RoleCallback() {
      public String[] getRoles(Object methodKey) {
        return roles;
      }
    };
  }
}
