package com.hp.mw.security;

/**
 * Gives the roles that may call a method.
 */
public interface RoleCallback {
  String[] getRoles(Object methodKey);
}
