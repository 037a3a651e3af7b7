package com.hp.mw.csf;

import com.hp.mw.security.AccessProvider;

/**
 * Keeps the access providers that check callers' rights.
 */
public interface AccessManager {
  void register(AccessProvider provider);
}
