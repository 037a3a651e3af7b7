package com.hp.mwlabs.common.util.objectpool;

/**
 * <code>ObjectPoolEntry</code> is the pool's record of one pooled object. The pool's entries also
 * implement <code>ObjectDescription</code>, which gives the object itself.
 */
public interface ObjectPoolEntry {
}
