package com.hp.mwlabs.j2ee.containers.naming.java;

import com.hp.mwlabs.common.naming.GenericBindings;
import com.hp.mwlabs.common.naming.GenericContext;
import com.hp.mwlabs.common.naming.spi.url.URLContextAdapter;
import com.hp.mwlabs.j2ee.naming.ReferenceResolver;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.Reference;

/**
 * <code>JavaContext</code> is a component's <code>java:</code> name space (built by
 * <code>J2EEContextFactory</code>), and each of its subcontexts. A name may start with the scheme,
 * as JNDI gives URL names to the URL context: <code>java:comp/env/x</code> is <code>comp/env/x</code>.
 * A lookup that finds a <code>javax.naming.Reference</code> returns what the server's
 * <code>ReferenceResolver</code> resolves it to, or the reference when no provider resolves it; one
 * that finds a subcontext returns a new context sharing its bindings.
 */
public class JavaContext extends GenericContext implements URLContextAdapter {
  private static final String SCHEME = "java:";

  JavaContext(String contextName, GenericBindings bindings, Hashtable environment) throws NamingException {
    super(contextName, bindings, environment);
  }

  protected Context createContext(String contextName, GenericBindings bindings, Hashtable environment)
      throws NamingException {
    return new JavaContext(contextName, bindings, environment);
  }

  public Object lookup(Name name) throws NamingException {
    Name relative = withoutScheme(name);
    Object result = super.lookup(relative);
    ReferenceResolver resolver = ReferenceResolver.getResolver();
    if (result instanceof JavaContext && !relative.isEmpty()) {
      // The caller gets a context of its own over the subcontext's bindings: closing it leaves the
      // component's name space as it is.
      result = new JavaContext(null, ((JavaContext) result).getBindings(), getEnvironment(false));
    } else if (result instanceof Reference && resolver != null) {
      Object resource = resolver.getResource((Reference) result, this);
      if (resource != null) {
        result = resource;
      }
    }
    return result;
  }

  private static Name withoutScheme(Name name) throws NamingException {
    if (name != null && !name.isEmpty() && name.get(0).startsWith(SCHEME)) {
      name = (Name) name.clone();
      String first = ((String) name.remove(0)).substring(SCHEME.length());
      if (first.length() > 0) {
        name.add(0, first);
      }
    }
    return name;
  }
}
