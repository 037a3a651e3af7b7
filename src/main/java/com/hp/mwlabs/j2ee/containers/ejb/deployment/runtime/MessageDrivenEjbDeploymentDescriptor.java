package com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.common.xml.DomUtils;
import com.hp.mwlabs.j2ee.containers.ejb.mdb.IMdbConstants;
import com.hp.mwlabs.j2ee.containers.ejb.transaction.MessageTransactionAttribute;
import com.hp.mwlabs.j2ee.containers.ejb.transaction.Tx_MessageDriven_BeanManaged;
import com.hp.mwlabs.j2ee.containers.ejb.transaction.Tx_MessageDriven_NotSupported;
import com.hp.mwlabs.j2ee.containers.ejb.transaction.Tx_MessageDriven_Required;

import java.util.Enumeration;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class is a container-side representation of the Message Driven Bean
 * deployment descriptor.
 */
public class MessageDrivenEjbDeploymentDescriptor extends DeploymentDescriptorCommon implements IMdbConstants {

	/**
	 * Default acknowledgement mode. Only "Dups-ok-acknowledge" changes it to 3, and these are the
	 * two values getAckSemantics returns.
	 */
	private int m_ackSemantics = 1;

	private boolean m_isTopic;

	private String m_typeName;

	private boolean m_transactedSession = true;

	private String m_transactionType;

	/**
	 * Kept when the bean manages its own transactions? No. Bean-managed types set BEAN_MANAGED,
	 * and every unmapped attribute falls back to this value.
	 */
	private int m_txAttributeType = CONTAINER_REQUIRED;

	private boolean m_hasSelector = false;
	private String m_selector = null;

	private boolean m_isDurable = false;

	/**
	 * Constructor for message driven bean descriptor.
	 * @param node DOM node for the Message Driven Bean's DD element.
	 * @throws CannotCreateDescriptorException
	 */
	public MessageDrivenEjbDeploymentDescriptor(Node node, AssemblyDescriptor assemblyDesc)
		throws CannotCreateDescriptorException {
		initialize(node, assemblyDesc);
	}

	/**
	 * Tell our ejb type, which is the message driven type.
	 */
	public int getEjbType() {
		// 3 is the value ProprietaryEJBDescriptor.newDescriptor maps to ProprietaryMDBDescriptor.
		return 3;
	}

	/**
	 * Get transction type which is either Container or Bean managed.
	 */
	public String getTransactionType() {
		return m_transactionType;
	}

	/**
	 * Should sessions be transacted?
	 * @return true if session should be transacted, false otherwise.
	 */
	public boolean getTransactedSession() {
		return m_transactedSession;
	}

	/**
	 * Ack semantics.
	 * @return AUTO_ACK or DUPS_OK_ACK
	 */
	public int getAckSemantics() {
		return m_ackSemantics;
	}

	/** 
	 * @return If this is MDB that listens on topic
	 */
	public boolean isTopic() {
		return m_isTopic;
	}

	/**
	 * @return Full class name for MDB
	 */
	public String getTypeName() {
		return m_typeName;
	}

	/**
	 * @return true if MDB has message selector
	 */
	public boolean hasSelector() {
		return m_hasSelector;
	}

	/**
	 * @return String code of MDB's message selector
	 */
	public String getSelector() {
		return m_selector;
	}

	/**
	 * If MDB is a durable topic subscriber
	 * @return true if durable, false if not or not topic
	 */
	public boolean isDurable() {
		return m_isDurable;
	}

	/**
	 * Setup our proper message transaction attribute
	 */
	public MessageTransactionAttribute getTransactionAttribute() {
		// Each call returns a new attribute object. Values outside the three constants behave like
		// Required.
		switch (m_txAttributeType) {
			case CONTAINER_REQUIRED:
				return new Tx_MessageDriven_Required();

			case CONTAINER_NOT_SUPPORTED:
				return new Tx_MessageDriven_NotSupported();

			case BEAN_MANAGED:
				return new Tx_MessageDriven_BeanManaged();

			default:
				return new Tx_MessageDriven_Required();
		}
	}

	/**
	 * Fill our member variables with data from the deployment descriptor.
	 * @param node DOM node for the Message Driven Bean's DD element.
	 * @throws CannotCreateDescriptorException
	 */
	public void initialize(Node node, AssemblyDescriptor assemblyDesc) throws CannotCreateDescriptorException {

		// Order matters. handleTransactionAttribute reads m_transactionType set by
		// handleTransactionType, and handleDurability reads m_isTopic set by
		// handleDestinationType. Each missing required tag throws and stops the steps that follow.
		handleDestinationType(node);
		handleTypeName(node);
		handleEjbName(node);
		handleTransactionType(node);
		handleTransactionAttribute(assemblyDesc);
		handleAckSemantics(node);
		handleSelector(node);
		handleDurability(node);
		handleSecurity(node);

		// This will set all the jndi environment variables.
		setupJndiEnvironment(node);
	}

	/**
	 * @param node DOM node for the Message Driven Bean's DD element.
	 * @throws CannotCreateDescriptorException
	 */
	private void handleDestinationType(Node node) throws CannotCreateDescriptorException {
		// No trimming is applied, so surrounding whitespace makes the Topic comparison fail and
		// the bean is treated as a queue.
		String destinationType = DomUtils.getTextFromTagName(node, DESTINATION_TYPE);

		// This is really required, that is, it is specified in the deployment descriptor schema
		if (destinationType == null) {
			m_logger.info("jmsDestinationType");
			throw new CannotCreateDescriptorException(ResourceManager.getString(CLASS, "jmsDestinationType"));
		} else if (destinationType.equals("javax.jms.Topic")) {
			m_isTopic = true;
		}

		// Log some info.
		if (m_isTopic) {
			m_logger.info("topicDestinationType");
		} else {
			m_logger.info("queueDestinationType");
		}
	}

	/**
	 * Get our class name from the <ejb-class> tag in deployment descriptor.
	 *
	 * @param node DOM node for the Message Driven Bean's DD element.
	 * @throws CannotCreateDescriptorException
	 */
	private void handleTypeName(Node node) throws CannotCreateDescriptorException {
		m_typeName = DomUtils.getTextFromTagName(node, EJB_CLASS);

		// This is really required, that is, it is specified in the deployment descriptor schema
		if (m_typeName == null) {
			m_logger.info("missingEjbClass");
			throw new CannotCreateDescriptorException(ResourceManager.getString(CLASS, "missingEjbClass"));
		} else {
			m_logger.info("typeName", m_typeName);
		}
	}

	/**
	 * Get our EJB name from the deployment descriptor file.
	 * @param node DOM node for the Message Driven Bean's DD element.
	 * @throws CannotCreateDescriptorException
	 */
	private void handleEjbName(Node node) throws CannotCreateDescriptorException {
		String ejbName = null;
		ejbName = DomUtils.getTextFromTagName(node, EJB_NAME);

		if (ejbName == null) {
			// This is really required, that is, it is specified in the deployment descriptor schema
			m_logger.info("missingEjbName");
			throw new CannotCreateDescriptorException(ResourceManager.getString(CLASS, "missingEjbName"));

		}

		// Assign it to the ejb-name which is now in our parent's class, DeploymentDescriptorCommon
		setEjbName(ejbName);
		m_logger.info("ejbName", ejbName);
		ejbName = null;
	}

	/**
	 * Get the transaction type from the deployment descriptor.  If it is not
	 * there then this class has the default type, that is, the container.
	 * Assumes the DD is valid (i.e. if its not specified, its not in there).
	 * 
	 * @param node DOM node for the Message Driven Bean's DD element.
	 */
	private void handleTransactionType(Node node) {
		// Absent means container-managed. Any text other than exactly "Bean" is also handled as
		// container-managed by handleTransactionAttribute.
		m_transactionType = DomUtils.getTextFromTagName(node, TRANSACTION_TYPE);

		if (m_transactionType == null) {
			// There is a default, so the value is optional,
			//  but it is not specified in the DD, so use the default
			m_transactionType = VALUE_TRANSACTION_TYPE_CONTAINER;
		}

		// Log some info.
		m_logger.info("transType", m_transactionType);
	}

	/**
	 * Get the transaction attribute from the assembly descriptor
	 * @param assemblyDesc the assembly descriptor holding the container transactions.
	 */
	private void handleTransactionAttribute(AssemblyDescriptor assemblyDesc) {
		// Needs m_transactionType to be non-null, which handleTransactionType guarantees when it
		// runs first.
		if (m_transactionType.equals(VALUE_TRANSACTION_TYPE_BEAN)) {
			m_txAttributeType = BEAN_MANAGED;

		} else {
			// Don't care about methods since we only have onMessage: the first container transaction
			// naming this bean gives the attribute. A null assembly descriptor throws
			// NullPointerException.
			String transAttribute = null;
			for (Enumeration e = assemblyDesc.containerTransactions(); transAttribute == null && e.hasMoreElements();) {
				ContainerTransaction conTransaction = (ContainerTransaction) e.nextElement();
				for (Enumeration methods = conTransaction.getMethods().elements(); methods.hasMoreElements();) {
					if (getEjbName().equals(((TransactionMethod) methods.nextElement()).getEjbName()))
						transAttribute = conTransaction.getTransactionAttribute();
				}
			}

			if (VALUE_TRANS_ATTRIBUTE_REQUIRED.equals(transAttribute)) {
				m_txAttributeType = CONTAINER_REQUIRED;
			} else if (VALUE_TRANS_ATTRIBUTE_NOTSUPPORTED.equals(transAttribute)) {
				m_txAttributeType = CONTAINER_NOT_SUPPORTED;
			} else { // unspecified attributes default to Required
				m_logger.info("unknownTransAttribute");
				m_txAttributeType = CONTAINER_REQUIRED;
			}

			m_logger.info("transAttribute", String.valueOf(m_txAttributeType));
		}
	}

	/**
	 * Get the acknowledgement mode from the DD, default is AUTO_ACKNOWLEDGE
	 * @param node DOM node for the Message Driven Bean's DD element.
	 */
	private void handleAckSemantics(Node node) {
		String ackSemantics = DomUtils.getTextFromTagName(node, ACKNOWLEDGE_MODE);

		// Any other or missing acknowledge-mode keeps the default of 1.
		if (ackSemantics != null && "Dups-ok-acknowledge".equals(ackSemantics)) {
			m_ackSemantics = 3;
		}

		m_logger.info("ackSemantics", Integer.toString(m_ackSemantics));
	}

	/**
	 * Get message selector if any
	 * If a message selector is present, it must match or the MDB is not triggered
	 * @param node DOM node for the Message Driven Bean's DD element.
	 */
	private void handleSelector(Node node) {
		m_selector = DomUtils.getTextFromTagName(node, MESSAGE_SELECTOR);

		if (m_selector != null) {
			// An empty selector string still counts as a selector. Only an absent tag leaves this
			// false.
			m_hasSelector = true;
		}
	}

	/**
	 * Get durability if topic listener
	 * @param node DOM node for the Message Driven Bean's DD element.
	 */
	private void handleDurability(Node node) {
		// Queues never read the durability tag, so m_isDurable stays false for them.
		if (isTopic()) {
			String durability = DomUtils.getTextFromTagName(node, SUBSCRIPTION_DURABILITY);

			if (durability != null && "Durable".equals(durability)) {
				m_isDurable = true;
			}
		}
	}

	/**
	 * @param node DOM node for the Message Driven Bean's DD element.
	 */
	private void handleSecurity(Node node) throws CannotCreateDescriptorException {
		String role = null;
		// getElementsByTagName searches all descendants, not only direct children. The first
		// <run-as> found in document order is the one used.
		NodeList nodeList = ((Element) node).getElementsByTagName(RUN_AS);
		int length = nodeList.getLength();
		// This descriptor requires a run-as role. Without <run-as> construction fails, after
		// run-as has been recorded as false.
		if (length == 0) {
			// no run as specified
			setRunAs(false);
			m_logger.error("missingRunAs");
			throw new CannotCreateDescriptorException(ResourceManager.getString(CLASS, "missingRunAs"));
		}

		// The role is read from the <run-as> element only, not from any other <role-name> in the
		// bean.
		role = DomUtils.getTextFromTagName(nodeList.item(0), ROLE_NAME);

		if (role == null) {
			// run as specified but no role
			m_logger.error("roleNameNull");
			throw new CannotCreateDescriptorException(ResourceManager.getString(CLASS, "roleNameNull"));
		}

		setRunAs(true);
		setRunAsRoleName(role);
		m_logger.info("foundRoleName", role);

		role = null;

	}

	// Constants.
	private static final int CONTAINER_REQUIRED = 0;
	private static final int CONTAINER_NOT_SUPPORTED = 1;
	private static final int BEAN_MANAGED = 3;

	private static final String MESSAGE_DRIVEN = "message-driven";
	/**
	 * Used as the resource bundle key for ResourceManager message lookups.
	 */
	private static final String CLASS = MessageDrivenEjbDeploymentDescriptor.class.getName();

	/**
	 * Static, so one logger is shared by all instances.
	 */
	private static Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();
}
