/*
 * ReferenceResolver asks each registered descriptor in turn; the first that supports a reference
 * picks its provider.
 */
package com.hp.mwlabs.j2ee.naming;

import javax.naming.Reference;

/**
 * Describes which references a <code>ResourceProvider</code> resolves.
 */
public interface ResourceProviderDescriptor {
  boolean isResourceSupported(Reference reference);

  String getAttributeValueForResource(String name, String resourceType, String resourceName);
}
