package com.hp.mw.as.session;

/**
 * A session owner that supplies the stream adapters for writing its sessions out of memory and
 * reading them back. The in-memory session manager never does either.
 */
public interface SessionSerializationFilterProvider {
}
