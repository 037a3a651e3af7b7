/*
 * Lazily created process-wide singleton that keeps a set of session bean objects; instance() locks
 * a separate static mutex, while add, remove and getArray lock the holder itself.
 */
package com.hp.mwlabs.j2ee.containers.ejb;

import java.util.HashSet;

public class SessionEjbHolder {
	/**
	* Private constructor
	*/
	private SessionEjbHolder() {
	}

	/**
	* Return the singleton
	*/
	public static SessionEjbHolder instance() {
		synchronized(m_mutex) {
			if(m_holder == null) {
				m_holder = new SessionEjbHolder();
			}
		}
		return m_holder;
	}

	public synchronized void addSessionBean(SessionEjbBean sb) {
		m_ejbObjects.add(sb);
	}

	public synchronized void removeSessionBean(SessionEjbBean sb) {
		m_ejbObjects.remove(sb);
	}

	/**
	 * Returns a snapshot array, so callers can iterate without holding the lock.
	 */
	public synchronized Object[] getArray() {
		return m_ejbObjects.toArray();
	}

	//
	// Object properties
	//
	HashSet m_ejbObjects = new HashSet<>();
	
	//
	// Class properties
	//
	static SessionEjbHolder m_holder = null;
	static Object m_mutex = new Object();
}
