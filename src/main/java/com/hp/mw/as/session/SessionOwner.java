package com.hp.mw.as.session;

/**
 * The client a connection is opened for, told of its sessions' events when it is also a
 * <code>SessionEventListener</code>.
 */
public interface SessionOwner {
}
