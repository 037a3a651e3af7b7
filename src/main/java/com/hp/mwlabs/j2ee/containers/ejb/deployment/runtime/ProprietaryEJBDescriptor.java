package com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.common.xml.DomUtils;
import com.hp.mwlabs.common.util.SchemaTypeUtil;
import com.hp.mwlabs.j2ee.containers.deployment.ProprietaryEJBReferenceGroup;
import com.hp.mwlabs.j2ee.containers.ejb.EjbConfiguration;
import com.hp.mwlabs.j2ee.containers.ejb.EjbConfigurationRepository;

import java.io.IOException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A superclass representing the configuration options
 * provided in the deployment descriptor.
 * This class provides a place to centralize persistent
 * configuration options as opposed to control flow options.
 */
public class ProprietaryEJBDescriptor extends EjbConfiguration {

	// the EJB references.
	private ProprietaryEJBReferenceGroup m_ejbRefs;

	// The XML version of the bean descriptor element.
	private String m_xmlFragment;

	private static final String CLASS = ProprietaryEJBDescriptor.class.getName();
	private static Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();

	/**
	 * Convenience method to create a new descriptor according
	 * to the type specified in the given custom bean descriptor node.
	 */
	public static ProprietaryEJBDescriptor newDescriptor(
	    DeploymentDescriptorCommon    beanDescriptor, 
		Element enterpriseBeanNode, 
		EjbConfigurationRepository defaults) {
		// Type codes as mapped here: 0 is entity, 1 is stateful session, 2 is stateless session
		// and 3 is message-driven. Any other code throws.
		switch (beanDescriptor.getEjbType()) {
			case 0 :
				return new ProprietaryEntityDescriptor(enterpriseBeanNode, defaults);
			case 1 :
				return new ProprietaryStatefulSessionDescriptor(enterpriseBeanNode, defaults);
			case 2 :
				return new ProprietaryStatelessSessionDescriptor(enterpriseBeanNode, defaults);
			case 3 :
				return new ProprietaryMDBDescriptor(enterpriseBeanNode, defaults);
			default :
				throw new RuntimeException("Unknown bean type: " + beanDescriptor.getEjbType());
		}
	}

	/**
	 * Creates a descriptor starting from the defaults for the given ejb type.
	 */
	protected ProprietaryEJBDescriptor(int ejbType, Element enterpriseBeanNode, EjbConfigurationRepository defaults) {
		// Start from the defaults for this ejb type
		setDefault(defaults.getDefault(ejbType));
		
		// An empty attribute is treated like an absent one, and the default advertised name is
		// kept.
		String advertisedName = DomUtils.getAttributeValue(enterpriseBeanNode, "advertised-name");
		if (advertisedName != null && advertisedName.length() > 0)
			setProperty("advertisedName", advertisedName);

		// Only a direct <ejb-refs> child is used. Without it getEJBReferenceGroup returns null.
		Element ejbRefs = getNestedElement(enterpriseBeanNode, "ejb-refs");
		if (ejbRefs != null)
			m_ejbRefs = new ProprietaryEJBReferenceGroup(ejbRefs);

		// If serialising the element fails, the exception is swallowed and getXMLFragment returns
		// null.
		try {
			m_xmlFragment = DomUtils.writeElement(enterpriseBeanNode);
		} catch (IOException e) {
		}
	}

	/**
	 * @return reference to a group of ejb reference objects
	 */
	public ProprietaryEJBReferenceGroup getEJBReferenceGroup() {
		return m_ejbRefs;
	}

	/**
	 * @return the xml description for our bean descriptor fragment. 
	 */
	public String getXMLFragment() {
		return m_xmlFragment;
	}

	/**
	 * Gets the first child element of parent with the given tag name.
	 */
	protected Element getNestedElement(Node parent, String tagName) {
		return DomUtils.getFirstChildElementByTagName(parent, tagName);
	}
	/**
	 * Reads the pool settings from the attributes of the given element.
	 * @param node the element holding the pool attributes
	 */
	void setPooledAttributes(Node node) {

		try {
			// DOM getAttribute returns an empty string for a missing attribute, so SchemaTypeUtil
			// sees "" rather than null.
			int initialSize = SchemaTypeUtil.intValue(((Element) node).getAttribute("initial-size"));
			int poolCacheLimit = SchemaTypeUtil.intValue(((Element) node).getAttribute("cache-limit"));
			boolean usePoolReaper = SchemaTypeUtil.booleanValue(((Element) node).getAttribute("use-reaper"));
			boolean reapAsynch = SchemaTypeUtil.booleanValue(((Element) node).getAttribute("reap-asynch"));

			// All four values are parsed before any is stored. A failure in any one leaves every
			// pool property at its default.
			setProperty("poolInitialSize", initialSize);
			setProperty("poolCacheLimit", poolCacheLimit);
			setProperty("poolUseReaper", usePoolReaper);
			setProperty("poolReapAsync", reapAsynch);
		} catch (Exception ex) {

			// Also reached when node is not an Element, because the cast throws inside this try.
			m_logger.warn("invalidPoolSettings");
		}

	}
}
