package com.hp.mwlabs.common.util.objectpool;

import java.util.Set;

/**
 * <code>ObjectSelector</code> chooses, among several usable entries of a pool, the one to hand
 * out. It returns one of the <code>ObjectPoolEntryImpl</code>s of the set, and throws when none
 * suits.
 */
public interface ObjectSelector {
  Object selectObject(Set entries, ObjectRequest request) throws ObjectPoolException;
}
