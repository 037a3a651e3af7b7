package com.hp.mwlabs.j2ee.naming;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.naming.Context;
import javax.naming.Reference;

/**
 * <code>ReferenceResolver</code> keeps the registered resource providers and resolves a reference
 * through the first provider whose descriptor supports it.
 */
public class ReferenceResolver {
  private final Map m_providers = new LinkedHashMap();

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
