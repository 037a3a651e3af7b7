package com.hp.mwlabs.j2ee.naming;

import javax.naming.Context;
import javax.naming.Reference;

/**
 * A service that resolves the references its descriptor supports.
 */
public interface ResourceProvider {
  Object getResource(Reference reference, Context context);
}
