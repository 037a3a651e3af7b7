package com.hp.mwlabs.persistence.db.entityMap;

import com.hp.mw.common.xml.DomUtils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
This class contains information for one parameter that is read from an XML
Parameter element.  A Parameter element has a name and a javaClass, and its
value is the text of the element.
 */

public class AParameterDescriptor {
	protected String				m_name;               // required for a valid descriptor
	protected String				m_javaClass;          // required for a valid descriptor
	protected Element				m_paramEle;
	// if valid, then this descriptor may be used to construct a parameter
	protected boolean				m_valid;
	protected String				m_errorMessage;
	protected boolean               m_emptyValAsNull = false;

	/**
	Returns a vector of AParameterDescriptors.  Each of these may be a simple
	parameter, or a parameter that has some nested parameters.
	This is used to parse an XML Column or Parameter element.
	@param		an XML Column element (it really should have a parameter set)
	@return		a vector of AParameterDescriptors
	*/
	public static Vector getAParameterDescriptorsVector(org.w3c.dom.Element element){
		// Keeps every Parameter descendant in document order, duplicates included. Nested
		// Parameter elements are found by the descendant search itself and appear as entries of
		// their own, after their parent.
		Vector						descriptors = new Vector();
		NodeList					paramNodeList;
		AParameterDescriptor		desc;
		Vector						nested;					// nested, if any
		int							paramElemCount = 0;	// number of parameter elements
		Enumeration					enumeration;
		// select all Parameter elements below the element that is passed in as an argument
		paramNodeList = element.getElementsByTagName("Parameter");
		if (paramNodeList != null  &&  ((paramElemCount = paramNodeList.getLength()) > 0)) {	// if there are some
			for (int i=0; i<paramElemCount; i++) {
				desc = new AParameterDescriptor((org.w3c.dom.Element)paramNodeList.item(i));
				nested = desc.getNestedParameters();
				// getNestedParameters in this class always returns an empty vector, so each
				// descriptor is added as itself unless a subclass overrides it.
				if (nested == null   || nested.size() < 1) {
					// doesn't have nested vector so just add this one
					descriptors.addElement(desc);
				} else {
					// get the nested ones and add them to the vector
					enumeration = nested.elements();
					while (enumeration.hasMoreElements()) {
						desc = (AParameterDescriptor) enumeration.nextElement();
						descriptors.addElement(desc);
					}
				}
			}
			return descriptors;
		} else {
			return descriptors;
		}
	}


	/**
	 * Same traversal as getAParameterDescriptorsVector, but keyed by name. Repeated names, such as
	 * two "discriminator" parameters, keep only the last one.
	 */
	public static Hashtable getAParameterDescriptors(org.w3c.dom.Element element){
		Hashtable					descriptors = new Hashtable();
		NodeList					paramNodeList;
		AParameterDescriptor		desc;
		Vector						nested;					// nested, if any
		int							paramElemCount = 0;	// number of parameter elements
		Enumeration					enumeration;
		// select all Parameter elements below the element that is passed in as an argument
		paramNodeList = element.getElementsByTagName("Parameter");
		if (paramNodeList != null  &&  ((paramElemCount = paramNodeList.getLength()) > 0)) {	// if there are some
			for (int i=0; i<paramElemCount; i++) {
				desc = new AParameterDescriptor((org.w3c.dom.Element)paramNodeList.item(i));
				nested = desc.getNestedParameters();
				if (nested == null   || nested.size() < 1) {
					// doesn't have nested vector so just add this one
					descriptors.put(desc.getName(), desc);
				} else {
					// get the nested ones and add them to the hashtable
					enumeration = nested.elements();
					while (enumeration.hasMoreElements()) {
						desc = (AParameterDescriptor) enumeration.nextElement();
						descriptors.put(desc.getName(), desc);
					}
				}
			}
			return descriptors;
		} else {
			return descriptors;
		}
	}

	/**
	Constructor for an AParameterDescriptor from an XML Parameter element.
	The descriptor is valid only if the element has both a name and a
	javaClass attribute.
	*/

	public AParameterDescriptor(org.w3c.dom.Element element) {
		// The element is kept before any check, so getValuesVector works even on an invalid
		// descriptor.
		m_valid = false;
		m_paramEle = element;
		String				tagName = element.getTagName();
		if (tagName == null) {
			m_errorMessage = "The DOM element is not valid";
			return;
		}
		if (tagName.equals("Parameter")) {
			m_name = element.getAttribute("name");
			if (m_name == null  ||  m_name.length() == 0) {
				m_errorMessage = "Parameter name not supplied";
				return;
			}
			m_javaClass = element.getAttribute("javaClass");
			// Valid only when both name and javaClass are non-empty.
			if    ((m_javaClass != null) && (m_javaClass.length() >= 1)) {
				m_valid = true;
			} else {
				m_errorMessage = "Parameter javaClass name not supplied";
			}
			// Read even when javaClass is missing. Only a case-insensitive "true" turns it on; any
			// other value leaves it false.
			String nVal = element.getAttribute("emptyValAsNull");
			if    ((nVal != null) && (nVal.equalsIgnoreCase("true"))) {
				m_emptyValAsNull = true;
			}
		} else {
			m_errorMessage = "The DOM element is not a valid Parameter element";
		}
	}


	public String getName() {
		return m_name;
	}

	public String getJavaClass() {
		return m_javaClass;
	}

	public boolean getEmptyValAsNull() {
		return m_emptyValAsNull;
	}

	/**
	 * Always returns exactly one entry, the element's text content.
	 */
	public Vector getValuesVector() {
		Vector vVec = new Vector();
		String val = DomUtils.getTextFromTextNodes(m_paramEle);
		vVec.addElement(val);
		return vVec;
	}

	public Vector getNestedParameters() {
		Vector params = new Vector();
		return params;
	}

	public boolean isValid() {
		return m_valid;
	}

	public String getErrorMessage() {
		return m_errorMessage;
	}


}
