package com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime;

import com.hp.mw.common.xml.DomUtils;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * A class which represents the attributes common across the <method> element, and 
 *  the <unchecked> element.
 */
public class HpmwMethod implements IDDConstants, Serializable {

	/**
	 * Holds the method-param texts in the order the enumeration returns them. It is null after
	 * loading a <method> that has no <method-params> child.
	 */
	Vector m_parameters;
	String m_methodInterface;
	String m_description;
	String m_ejbName;
	String m_methodName;

	/**
	 * The HpmwMethod Constructor used by the subclasses.
	 */
	HpmwMethod() {

		// Allocated here because loadMethod only appends, and PermissionMethod relies on this
		// constructor running before its own loadMethod call.
		m_parameters = new Vector();

	}
	/**
	 * The HpmwMethod Constructor which loads the given <method> element.
	 * @param method a <method> element from the XML deployment descriptor file.
	 */
	HpmwMethod(Element method) {

		// Must be set before loadMethod, which appends to this vector instead of creating it.
		m_parameters = new Vector();
		loadMethod(method);

	}
	/**
	 * Iterate through the <method> child elements. These elements will 
	 *  include a description, a method interface (i.e. remote, local, home, etc.)
	 *  the method name, and the parameters.
	 * @param method - a <method> element from the deployment descriptor xml file.
	 */
	protected void loadMethod(Element method) {

		// An absent <method-params> is kept apart from an empty one. Absent leaves m_parameters
		// null, while empty leaves it as a zero-length vector.
		Element methodParams = DomUtils.getFirstChildElementByTagName(method, METHOD_PARAMS);

		if (methodParams != null) {
			Enumeration eParameters = DomUtils.getChildrenWithTagName(methodParams, METHOD_PARAM);
			if (eParameters != null) {

				while (eParameters.hasMoreElements()) {

					Element parameter = (Element) eParameters.nextElement();
					m_parameters.addElement(DomUtils.getNodeText(parameter));

				}

			}

		} else {

			// Replaces the vector set by the constructor. Callers of getMethodParams must
			// therefore handle null.
			m_parameters = null;

		}

		m_description = DomUtils.getTextFromTagName(method, DESCRIPTION);
		m_ejbName = DomUtils.getTextFromTagName(method, EJB_NAME);
		m_methodInterface = DomUtils.getTextFromTagName(method, METHOD_INTF);
		m_methodName = DomUtils.getTextFromTagName(method, METHOD_NAME);

	}
	/**
	 * Gets the description of the <method> element.
	 * @return a description of the <method> element.
	 */
	public String getDescription() {

		return m_description;

	}
	/**
	 * Gets the name of the enterprise bean pertaining to this <method>.
	 * @return the name of the enterprise bean pertaining to this <method>. 
	 */
	public String getEjbName() {

		return m_ejbName;

	}
	/**
	 * Gets the method interface of the <method> element.
	 * @return a String method interface, as defined in the ejbJar DTD.
	 */
	public String getMethodInterface() {

		return m_methodInterface;

	}
	/**
	 * Determines if the method interface is equal to "Home"
	 * @return true if the method interface is equal to "Home".
	 */
	public boolean isMethodInterfaceHome() {

		boolean result = false;

		String type = getMethodInterface();

		if (type != null) {

			// Exact, case-sensitive match, so "LocalHome" and "home" both give false.
			result = type.equals(VALUE_METHOD_INTF_HOME);

		}

		return result;

	}
	/**
	 * Determines if the method interface is equal to "Remote"
	 * @return true if the method interface is equal to "Remote".
	 */
	public boolean isMethodInterfaceRemote() {

		boolean result = false;

		String type = getMethodInterface();

		if (type != null) {

			// Exact, case-sensitive match, so "Local" does not count as remote.
			result = type.equals(VALUE_METHOD_INTF_REMOTE);

		}

		return result;

	}
	/**
	 * Gets the method name pertaining to this <method> element.
	 * @return the method name pertaining to this <method> element.
	 */
	public String getMethodName() {

		return m_methodName;

	}
	/**
	 * Determines if the method name is specified to be all of the methods.
	 * @return true if the method name is equal to "*".
	 */
	public boolean isAllMethods() {

		boolean result = false;

		String type = getMethodName();
		if (type != null) {

			// Only the literal "*" counts as all methods. A name that merely contains "*" does
			// not.
			result = type.equals(VALUE_METHOD_NAME_ALL);

		}

		return result;

	}
	/**
	 * Determines if the <method> element has method parameters.
	 * @return true if the method name is defined, and parameters are defined. Defining a "*"
	 * for the method name should mean that parameters are not defined.		
	 */
	public boolean hasMethodParameters() {

		// False both when <method-params> was absent (null) and when it had no <method-param>
		// children.
		return (m_parameters != null && m_parameters.size() > 0);

	}
	/**
	 * Gets the parameters for the method name.
	 * @return a Vector of Strings representing the parameters for the method name.
	 */
	public Vector getMethodParams() {

		// Returns the internal vector itself, or null, so changes made by the caller show in this
		// object.
		return m_parameters;

	}

}
