package com.hp.mwlabs.j2ee.naming;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.naming.Context;
import javax.naming.Reference;

/**
 * <code>ReferenceResolver</code> keeps the registered resource providers and resolves a reference
 * through the first provider whose descriptor supports it. The server creates one; the last one
 * created is the one <code>java:</code> lookups resolve their references through.
 */
public class ReferenceResolver {
  private static volatile ReferenceResolver m_resolver;
  private final Map m_providers = new LinkedHashMap();

  public ReferenceResolver() {
    m_resolver = this;
  }

  /**
   * @return the server's resolver, or null before one is created
   */
  public static ReferenceResolver getResolver() {
    return m_resolver;
  }

  public synchronized void setResourceProvider(ResourceProviderDescriptor descriptor, Object provider) {
    m_providers.put(descriptor, provider);
  }

  public synchronized void removeResourceProvider(ResourceProviderDescriptor descriptor) {
    m_providers.remove(descriptor);
  }

  /**
   * @return the resource, or null when no provider supports the reference
   */
  public Object getResource(Reference reference, Context context) {
    Map.Entry[] providers;
    synchronized (this) {
      providers = (Map.Entry[]) m_providers.entrySet().toArray(new Map.Entry[0]);
    }
    for (int i = 0; i < providers.length; i++) {
      if (((ResourceProviderDescriptor) providers[i].getKey()).isResourceSupported(reference)) {
        return ((ResourceProvider) providers[i].getValue()).getResource(reference, context);
      }
    }
    return null;
  }
}
