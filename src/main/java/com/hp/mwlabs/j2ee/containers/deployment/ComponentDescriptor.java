package com.hp.mwlabs.j2ee.containers.deployment;

import java.util.Enumeration;

/**
 * The naming environment a component's deployment descriptor declares, from which its
 * <code>java:comp/env</code> context is built.
 */
public interface ComponentDescriptor {
  /**
   * @return the <code>EnvEntry</code>s
   */
  Enumeration getEnvEntries();

  /**
   * @return the <code>EjbReference</code>s of the ejb-ref elements
   */
  Enumeration getEjbRefs();

  /**
   * @return the <code>EjbReference</code>s of the ejb-local-ref elements
   */
  Enumeration getEjbLocalRefs();

  /**
   * @return the <code>ResourceRef</code>s
   */
  Enumeration getResourceRefs();

  /**
   * @return the <code>ResourceEnvRef</code>s
   */
  Enumeration getResourceEnvRefs();
}
