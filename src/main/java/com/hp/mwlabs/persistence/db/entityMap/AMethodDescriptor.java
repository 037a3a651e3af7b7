package com.hp.mwlabs.persistence.db.entityMap;

import com.hp.mw.common.xml.DomUtils;

import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
The class contains information that identifies an object Method in an object
Descriptor.  The class is read-only.

<xmp>
<Method name="getPassword" type="Method" />
<Method name="getAndUpdateNextVal" type="Method" />
<Method name="getCountModel" type="FunctionProcedure">
  <Parameter jdbcType="VARCHAR" name="ownerId">
    <string>owner</string>
  </Parameter>
  <Parameter jdbcClass="string" name="tableName">
    <string>CIM_LogicalElement</string>
    <string>CIM_PhysicalElement</string>
  </Parameter>
  <Parameter javaClass="Collection" name="Models" >
	 <Parameter name="collectionClass" javaClass="com.abc.couldtherebrackets" />
	 <Parameter name="modelClass" javaClass="com.hp.model1" />
	 <Parameter name="discriminator" javaClass="TEXT" >CIM_ComputerSystem</Parameter>
	 <Parameter name="discriminator" javaClass="TEXT" >CIM_NetworkElement</Parameter>
  </Parameter>
</Method>
</xmp>

<p>The AMethodDescriptor produces both a hashtable and a vector of
AParameterDescriptor objects.
 */



public class AMethodDescriptor {
	/**
	 * Tag name matched both when collecting Method elements and when validating one.
	 */
	public final static String METHOD_TAGNAME = "Method";

	protected String	m_name;
	protected String	m_type;
	protected String	m_filter;
	protected String	m_filterClause;
	protected String	m_orderByClause;
	protected Hashtable	m_params = new Hashtable();
	protected Vector	m_paramsVector = new Vector();
	protected boolean	m_valid = false;
	protected String	m_errorMessage;

	/**
	Returns a hash table of AMethodDescriptors derived from an XML element.
	The keys of the hashtable are the method names. This is used to parse an
	XML Descriptor element to create a hashtable of AMethodDescriptor objects.
	@param		an Element (we expect it will be an object descriptor)
	@return		hashtable of AMethodDescriptors
	*/

	public static Hashtable getAMethodDescriptors(org.w3c.dom.Element element){
		// Keyed by method name. A later Method with the same name replaces an earlier one. Invalid
		// descriptors are stored too, so callers should check isValid.
		Hashtable					descriptors = new Hashtable();
		NodeList					methodNodeList;
		AMethodDescriptor			desc;
		int							methodCount = 0; // number of method elements

		// select all Method elements below the element that is passed in as an argument
		methodNodeList = element.getElementsByTagName(METHOD_TAGNAME);
		if (methodNodeList != null  &&  ((methodCount = methodNodeList.getLength()) > 0)) {	// if there are some
			for (int i=0; i<methodCount; i++) {
				desc = new AMethodDescriptor((org.w3c.dom.Element)methodNodeList.item(i));
				descriptors.put(desc.getName(), desc);
			}
			return descriptors;
		} else {
			// Never null; an element with no Method descendants yields an empty table.
			return descriptors;
		}
	}

	/**
	 * On a non-Method tag the descriptor stays invalid with no error message. On a missing name it
	 * stays invalid with one. Optional parts default to type "Method" and "" for the filter and
	 * both clauses.
	 */
	public AMethodDescriptor(org.w3c.dom.Element element) {
		String					tagName = element.getTagName();
		if (tagName == null)  return;
		if (tagName.equals(METHOD_TAGNAME)) {
			m_name = element.getAttribute("name");
			if (m_name == null  ||  m_name.length() == 0) {
				m_errorMessage = "Method name not supplied";
				return;
			}
			m_type = element.getAttribute("type");
			if (m_type == null  ||  m_type.length() < 1) {
				m_type = "Method";
			}
			m_filter = element.getAttribute("filter");
			if (m_filter == null  ||  m_filter.length() < 1) {
				m_filter = "";
			}
			// The table and the vector are built by separate passes over the same element. The
			// table drops repeated names; the vector keeps them.
			m_params = AParameterDescriptor.getAParameterDescriptors(element);
			m_paramsVector = AParameterDescriptor.getAParameterDescriptorsVector(element);
			// Only the first FilterClause child is read. Any others are ignored.
			Element fClauseEle = DomUtils.getFirstChildElementByTagName(element,"FilterClause");
			if (fClauseEle != null) {
				m_filterClause = DomUtils.getTextFromTextNodes(fClauseEle);
			} else {
				m_filterClause = "";
			}
			Element oClauseEle = DomUtils.getFirstChildElementByTagName(element,"OrderByClause");
			if (oClauseEle != null) {
				m_orderByClause = DomUtils.getTextFromTextNodes(oClauseEle);
			} else {
				m_orderByClause = "";
			}
			// Set only after every field has been filled.
			m_valid = true;
		}
	}

	// note that this is a hashtable not a vector
	public Hashtable getParameters() {
		return m_params;
	}

	// the vector containing the AParameterDescriptors
	public Vector getParametersVector() {
		return m_paramsVector;
	}

	// the method name
	public String getName() {
		return m_name;
	}

	// the method type
	public String getType() {
		return m_type;
	}

	// the method filter
	public String getFilter() {
		return m_filter;
	}

	// the method filterClause
	public String getFilterClause() {
		return m_filterClause;
	}

	// the method OrderByClause
	public String getOrderByClause() {
		return m_orderByClause;
	}

	public boolean isValid() {
		return m_valid;
	}

	public String getErrorMessage() {
		return m_errorMessage;
	}
}
