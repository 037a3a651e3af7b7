package com.hp.mwlabs.common.util.objectpool;

/**
 * <code>ObjectDescription</code> describes a pooled object: the object, the key requests must
 * equal to get it, and how many holders may share it at once (-1 for any number).
 */
public interface ObjectDescription {
  Object getObject();

  Object getKey();

  int getMaxUsers();
}
