package com.hp.mw.security;

/**
 * Checks callers' rights for the services that register it with the <code>AccessManager</code>.
 */
public interface AccessProvider {
}
