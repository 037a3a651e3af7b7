package com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime;

import java.io.Serializable;
import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * A special version of 'Method' alone represents ejb method to
 * which a permission will apply
 * It has all the properties of a regular method,
 * however, it always needs a role available.
 */
public class PermissionMethod extends HpmwMethod implements IDDConstants, Serializable {

	private ArrayList m_roles;

	/**
	 * The PermissionMethod Constructor hidden from outside
	 */
	private PermissionMethod() {
		// Gives the private no-argument form an empty role list, so m_roles is non-null there too.
		m_roles = new ArrayList();
	}

	/**
	 * The PermissionMethod Constructor.
	 * @param method is a <method> element from the DD file.
	 * @param roles is an ArrayList of roles that should be mapped
	 *  to this method.
	 */
	PermissionMethod(Element method, ArrayList roles) {

		// Keeps the caller's list, not a copy. Later changes to it change this method's roles.
		m_roles = roles;
		// The implicit HpmwMethod() super call has already allocated m_parameters, which
		// loadMethod appends to.
		loadMethod(method);

	}
	/**
	 * Gets a list of role Ids, used for permission set.
	 */
	public ArrayList getRoles() {

		return m_roles;

	}
}
