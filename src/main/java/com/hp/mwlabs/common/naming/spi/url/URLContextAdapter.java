package com.hp.mwlabs.common.naming.spi.url;

import javax.naming.Context;

/**
 * The context a <code>URLContextProvider</code> hands to a <code>URLContextManager</code>. It is
 * given the full URL, scheme included.
 */
public interface URLContextAdapter extends Context {
}
