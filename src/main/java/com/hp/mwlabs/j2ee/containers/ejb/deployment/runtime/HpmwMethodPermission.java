package com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime;

import com.hp.mw.common.xml.DomUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * A representation of the <method-permission> element located in the XML deployment
 *  descriptor file. 
 */

public class HpmwMethodPermission implements IDDConstants, Serializable {

	String m_description;
	/**
	 * The same list instance is handed to every PermissionMethod built from this element.
	 */
	ArrayList m_roleNames;
	Vector m_methods;

	/**
	 * The HpmwMethodPermission Constructor without an element.
	 */
	HpmwMethodPermission() {

		// Collections start empty so the getters never return null. The description stays null.
		m_roleNames = new ArrayList();
		m_methods = new Vector();

	}
	/**
	 * The HpmwMethodPermission Constructor. This constructor
	 *  will initialize the roleNames arrayList, and the methods vector. Initialize will
	 *  iterate through all of the child elements of <method-permission> and will store
	 *  the information in the member attributes of the HpmwMethodPermission class.
	 * @param methodPermission is the <method-permission> element.
	 */
	HpmwMethodPermission(Element methodPermission) {

		m_roleNames = new ArrayList();
		m_methods = new Vector();
		loadMethodPermission(methodPermission);

	}
	/**
	 * Iterates through all of the child elements
	 *  of <method-permission> and loads the data specified by these elements into
	 *  the member attributes of the HpmwMethodPermission class.
	 * @param methodPermission is the <method-permission> element.
	 */
	protected void loadMethodPermission(Element methodPermission) {

		// Role names are read before the methods on purpose. Each PermissionMethod keeps a
		// reference to m_roleNames, so the list must already be filled, or later edits show up
		// there.
		Enumeration eRoleNames = DomUtils.getChildrenWithTagName(methodPermission, ROLE_NAME);

		if (eRoleNames != null) {
			while (eRoleNames.hasMoreElements()) {

				m_roleNames.add(DomUtils.getNodeText((Element) eRoleNames.nextElement()));

			}
		}

		Enumeration eMethods = DomUtils.getChildrenWithTagName(methodPermission, METHOD);

		if (eMethods != null) {

			while (eMethods.hasMoreElements()) {

				// Every method gets the same role list, with no copy. A role added to
				// getRoleNames() later applies to all methods of this permission.
				PermissionMethod saMethod = new PermissionMethod((Element) eMethods.nextElement(), m_roleNames);

				m_methods.addElement(saMethod);

			}

		}

		m_description = DomUtils.getTextFromTagName(methodPermission, DESCRIPTION);

	}

	/**
	 * A get method used to retrieve the description associated with the <method-permission> element
	 * @return is a <description> associated with the <method-permission> element
	 */
	public String getDescription() {

		return m_description;

	}
	/**
	 * A get method used to retrieve the role names associated with the <method-permission> element
	 * @return is a ArrayList of <role-name> that are associated with the <method-permission> element
	 */
	public ArrayList getRoleNames() {

		// Returns the shared list, so changes reach every PermissionMethod in m_methods.
		return m_roleNames;

	}
	/**
	 * A get method used to retrieve the methods associated with the <method-permission> element
	 * @return is a Vector of <method> elements that are associated with the <method-permission> element
	 */
	public Vector getMethods() {

		return m_methods;

	}

}
