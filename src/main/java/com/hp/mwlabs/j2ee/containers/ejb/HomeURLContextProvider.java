/*
 * Hands the naming layer the given java context as the adapter for the java URL scheme, and
 * returns null for any other scheme.
 */
package com.hp.mwlabs.j2ee.containers.ejb;

import com.hp.mwlabs.common.naming.spi.url.URLContextAdapter;
import com.hp.mwlabs.common.naming.spi.url.URLContextManager;
import com.hp.mwlabs.common.naming.spi.url.URLContextProvider;
import com.hp.mwlabs.j2ee.containers.naming.java.JavaContext;

/**
 *  URLContextProvider that supplies the java context as adapter for the "java" scheme
 */
public class HomeURLContextProvider implements URLContextProvider {

	JavaContext m_javaContext;

	/**
	 * @param context
	 */
	public HomeURLContextProvider(JavaContext context) {
		m_javaContext = context;
	}

	public URLContextAdapter getAdapter(URLContextManager manager) {
		URLContextAdapter adapter = null;

		// The match is case-sensitive, and the manager must report a non-null scheme.
		if (manager.getScheme().equals("java")) {
			adapter = m_javaContext;
		}

		return adapter;
	}
}
