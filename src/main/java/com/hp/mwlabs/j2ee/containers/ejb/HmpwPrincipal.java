package com.hp.mwlabs.j2ee.containers.ejb;

import java.io.Serializable;
import java.security.Principal;

/**************************************************************************************************
 This class represents a "Principal" in a programmatic login.
 Principal is an item that can be assigned an identity such as:
    o a corporate identity (ID #, email address, ...)
    o a login ID

 This class does not store any other identifying credentials such as passwords.
 **************************************************************************************************/
public class HmpwPrincipal implements Principal, Serializable {

	// name of the principal
	private String m_name = null;

	/**
	 * equals, hashCode and toString read the name, and this constructor leaves it null.
	 */
	public HmpwPrincipal() {
	}

	public HmpwPrincipal(String nm) {
		m_name = nm;
	}

	/**
	 * Equality is by name against any Principal, so HmpwPrincipal("a") equals any other Principal
	 * named "a". hashCode uses the same name, which keeps equal objects hashing alike.
	 */
	public boolean equals(Object another) {

		if (this == another) {
			return true;

		} else if ((another instanceof Principal) && getName().equals(((Principal) another).getName())) {
			return true;
		}

		return false;
	}

	public String getName() {
		return m_name;
	}

	public int hashCode() {
		return getName().hashCode();
	}

	public String toString() {
		return getName();
	}
}
