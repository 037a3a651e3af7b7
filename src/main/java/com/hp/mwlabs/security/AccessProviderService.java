package com.hp.mwlabs.security;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.csf.Service;
import com.hp.mw.csf.ServiceContext;
import com.hp.mw.csf.ServiceException;
import com.hp.mw.security.AccessProvider;
import com.hp.mw.security.RoleCallback;

import java.io.Serializable;
import java.security.Principal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.security.auth.Subject;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The server's access provider, acquired by the name <code>access-provider</code>. Its users and
 * their roles come from its configuration:
 *
 * <pre>
 * &lt;access-provider&gt;
 *   &lt;user name="alice" roles="admin clerk"/&gt; ...
 * &lt;/access-provider&gt;
 * </pre>
 *
 * A subject holds a <code>User</code> principal that names it and a <code>Role</code> principal for
 * each role it has. Role checks read only the <code>Role</code> principals. The subject of a configured user
 * is handed out for the user's name as propagation token; nothing here checks passwords.
 */
public class AccessProviderService implements Service, AccessProvider {
  protected static Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();

  private ServiceContext m_context;
  /** User name to its role names (String[]). */
  private final Map m_userRoles = new HashMap();

  public void setServiceContext(ServiceContext context) {
    m_context = context;
  }

  public void initializeService() throws ServiceException {
    NodeList users = m_context.cloneConfiguration().getDocument().getElementsByTagName("user");
    for (int i = 0; i < users.getLength(); i++) {
      Element user = (Element) users.item(i);
      String roles = user.getAttribute("roles").trim();
      m_userRoles.put(user.getAttribute("name"), roles.length() == 0 ? new String[0] : roles.split("\\s+"));
    }
    m_logger.info("usersConfigured", String.valueOf(m_userRoles.size()));
  }

  public void destroyService() {
    m_userRoles.clear();
  }

  /**
   * A method whose callback gives no role list (<code>null</code>) is open to anyone; otherwise the
   * subject must hold one of the roles listed, so an empty list admits nobody.
   */
  public boolean isAccessAllowed(Object context, Object methodKey, RoleCallback callback, Subject subject, boolean flag) {
    String[] roles = callback.getRoles(methodKey);
    if (roles == null) {
      return true;
    }
    boolean allowed = isUserInRoles(subject, roles);
    if (!allowed) {
      m_logger.debug("accessRefused", methodKey, subject);
    }
    return allowed;
  }

  public boolean isUserInRoles(Subject subject, String[] roles) {
    for (int i = 0; i < roles.length; i++) {
      if (isUserInRole(subject, roles[i])) {
        return true;
      }
    }
    return false;
  }

  /**
   * @return true if the subject holds a <code>Role</code> principal of that name; a null subject
   *         holds no roles
   */
  public boolean isUserInRole(Subject subject, String role) {
    return subject != null && subject.getPrincipals(Role.class).contains(new Role(role));
  }

  /**
   * @return the subject's first principal that is not a <code>Role</code>, or null
   */
  public Principal getPrimaryPrincipal(Subject subject) {
    for (Iterator i = subject.getPrincipals().iterator(); i.hasNext();) {
      Principal principal = (Principal) i.next();
      if (!(principal instanceof Role)) {
        return principal;
      }
    }
    return null;
  }

  /**
   * @param token a configured user's name
   * @return that user's subject, holding the user's roles, or null for an unknown name
   */
  public Subject getSubjectForPropagationToken(String token) {
    String[] roles = (String[]) m_userRoles.get(token);
    if (roles == null) {
      m_logger.debug("unknownUser", token);
      return null;
    }
    return createSubject(token, roles);
  }

  /**
   * @return a subject named after the role and holding that role only
   */
  public Subject getSubjectForRole(String role, Object context) {
    return createSubject(role, new String[] {role});
  }

  private static Subject createSubject(String name, String[] roles) {
    Subject subject = new Subject();
    subject.getPrincipals().add(new User(name));
    for (int i = 0; i < roles.length; i++) {
      subject.getPrincipals().add(new Role(roles[i]));
    }
    return subject;
  }

  /**
   * A principal known by its name; equal to another of the same class and name.
   */
  private abstract static class NamedPrincipal implements Principal, Serializable {
    private final String m_name;

    NamedPrincipal(String name) {
      m_name = name;
    }

    public String getName() {
      return m_name;
    }

    public boolean equals(Object o) {
      return o != null && o.getClass() == getClass() && m_name.equals(((NamedPrincipal) o).m_name);
    }

    public int hashCode() {
      return m_name.hashCode();
    }

    public String toString() {
      return m_name;
    }
  }

  /**
   * The principal that names a subject.
   */
  private static final class User extends NamedPrincipal {
    User(String name) {
      super(name);
    }
  }

  /**
   * A role a subject holds.
   */
  private static final class Role extends NamedPrincipal {
    Role(String name) {
      super(name);
    }
  }
}
