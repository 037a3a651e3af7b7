package com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime;

/**
 *
 * This interface consists of string constants that represent
 * XML tags and attributes within the deployment descriptor file
 * of a jar file containing ejbs. These constants are used by 
 * the other classes in this package.
 */
public interface IDDConstants {

	/**
	 * Path of the descriptor entry inside an ejb-jar archive.
	 */
	public static final String DD_ENTRY_NAME = "META-INF/ejb-jar.xml";

	//from deployment descriptor file's "Assembly Descriptor" node.
	public static final String ASSEMBLY_DESCRIPTOR = "assembly-descriptor";
	public static final String SECURITY_ROLE = "security-role";
	public static final String METHOD_PERMISSION = "method-permission";
	public static final String CONTAINER_TRANSACTION = "container-transaction";

	//attributes which specify node types on a per node
	public static final String SESSION = "session";
	public static final String ENTITY = "entity";
	public static final String MESSAGE_DRIVEN = "message-driven";
	public static final String EJB_CLIENT_JAR = "ejb-client-jar";
	public static final String ENTERPRISE_BEANS = "enterprise-beans";

	/*
	 * The attributes related to the abstract schema EnterpriseBean 
	 * located at startup point of the ejb-jar.xml file.
	 */

	public static final String DESCRIPTION = "description"; //EnterpriseBean
	public static final String DISPLAY_NAME = "display-name"; //EnterpriseBean
	public static final String SMALL_ICON = "small-icon"; //EnterpriseBean
	public static final String LARGE_ICON = "large-icon"; //EnterpriseBean

	/*
	 * The xml attributes related to the abstract schema Bean 
	 * located at startup point of the ejb-jar.xml file.
	 */

	// From our Bean definition in ejb-jar.xml: 
	public static final String EJB_NAME = "ejb-name";
	public static final String HOME = "home";
	public static final String LOCAL_HOME = "local-home";
	public static final String REMOTE = "remote";
	public static final String LOCAL = "local";
	public static final String EJB_CLASS = "ejb-class";
	public static final String ENV_ENTRY = "env-entry";
	public static final String EJB_REF = "ejb-ref";
	public static final String EJB_LOCAL_REF = "ejb-local-ref";
	public static final String SECURITY_ROLE_REF = "security-role-ref";
	public static final String RESOURCE_REF = "resource-ref";
	public static final String RESOURCE_ENV_REF = "resource-env-ref";

	/* attributes 
	 *  which specify possible values of session-type
	 */
	public static final String SESSION_TYPE = "session-type";
	/**
	 * All VALUE_ constants are compared with String.equals, so descriptor text must match their
	 * case exactly.
	 */
	public static final String VALUE_STATEFUL = "Stateful";
	public static final String VALUE_STATELESS = "Stateless";

	// attributes 
	//  which specify possible values of trans-type 
	public static final String TRANSACTION_TYPE = "transaction-type";
	/**
	 * Same text as VALUE_PERSISTENCE_TYPE_BEAN. The two are told apart only by the tag they are
	 * read from.
	 */
	public static final String VALUE_TRANSACTION_TYPE_BEAN = "Bean";
	public static final String VALUE_TRANSACTION_TYPE_CONTAINER = "Container";

	/*
	 * The following attribute specifies the persistence type
	 */
	public static final String PERSISTENCE_TYPE = "persistence-type";
	/**
	 * Shares values with the transaction-type constants above. Only the enclosing tag gives their
	 * meaning.
	 */
	public static final String VALUE_PERSISTENCE_TYPE_BEAN = "Bean";
	public static final String VALUE_PERSISTENCE_TYPE_CONTAINER = "Container";

	/*
	 * The following attributes specify if the bean to be deployed is
	 * reentrant or not reentrant
	 */

	public static final String REENTRANT = "reentrant";
	/**
	 * Capitalised values. A lower-case "true" in the descriptor does not equal this constant.
	 */
	public static final String VALUE_REENTRANT_TRUE = "True";
	public static final String VALUE_REENTRANT_FALSE = "False";

	/*
	 * The following attributes specify the CMP fields and primary key
	 */

	public static final String CMP_FIELD = "cmp-field";
	public static final String PRIM_KEY_CLASS = "prim-key-class";
	public static final String PRIMKEY_FIELD = "primkey-field";

	/*
	 * Attributes which are part of EnvEntry node
	 */
	public static final String FIELD_NAME = "field-name";
	public static final String ENV_ENTRY_NAME = "env-entry-name";
	public static final String ENV_ENTRY_TYPE = "env-entry-type";
	public static final String ENV_ENTRY_VALUE = "env-entry-value";

	/*
	 * Attributes which are needed for accessing the key of a container
	 *  transaction. These attributes are part of the Method node
	 */

	public static final String METHOD_PARAMS = "method-params";
	/**
	 * Children of METHOD_PARAMS. HpmwMethod keeps only their text, in order, as parameter type
	 * names.
	 */
	public static final String METHOD_PARAM = "method-param";
	public static final String METHOD_INTF = "method-intf";
	/**
	 * Only Home and Remote have test methods in HpmwMethod. The local values are available only
	 * through a raw comparison.
	 */
	public static final String VALUE_METHOD_INTF_HOME = "Home";
	public static final String VALUE_METHOD_INTF_REMOTE = "Remote";
	public static final String VALUE_METHOD_INTF_LOCAL_HOME = "LocalHome";
	public static final String VALUE_METHOD_INTF_LOCAL = "Local";

	public static final String METHOD_NAME = "method-name";
	/**
	 * Wildcard method name matched by HpmwMethod.isAllMethods. A <method> using it is expected to
	 * have no parameters.
	 */
	public static final String VALUE_METHOD_NAME_ALL = "*";
	public static final String METHOD = "method";

	/**
	 * The message-driven descriptor maps only Required and NotSupported. Every other value listed
	 * below is treated as Required there.
	 */
	public static final String TRANS_ATTRIBUTE = "trans-attribute";

	/*
	 * Possible values of trans-attribute.
	 */

	public static final String VALUE_TRANS_ATTRIBUTE_NOTSUPPORTED = "NotSupported";
	public static final String VALUE_TRANS_ATTRIBUTE_SUPPORTED = "Supported";
	public static final String VALUE_TRANS_ATTRIBUTE_REQUIRED = "Required";
	public static final String VALUE_TRANS_ATTRIBUTE_REQUIRESNEW = "RequiresNew";
	public static final String VALUE_TRANS_ATTRIBUTE_MANDATORY = "Mandatory";
	public static final String VALUE_TRANS_ATTRIBUTE_NEVER = "Never";

	/*
	 * Attributes which are needed for role-ref
	 */
	public static final String ROLE_NAME = "role-name";
	public static final String ROLE_LINK = "role-link";

	/*
	 * Attributes which are needed for resource-ref
	 */
	public static final String RES_REF_NAME = "res-ref-name";
	public static final String RES_TYPE = "res-type";
	public static final String RES_AUTH = "res-auth";

	/*
	 * Attributes which are needed for resource-env-ref
	 */
	public static final String RES_ENV_REF_NAME = "resource-env-ref-name";
	public static final String RES_ENV_REF_TYPE = "resource-env-ref-type";

	/*
	 * Attributes which are needed for resource-ref's resource-auth
	 */
	public static final String VALUE_RES_AUTH_APPLICATION = "Application";
	public static final String VALUE_RES_AUTH_CONTAINER = "Container";

	/*
	 * Attributes which are needed for security-identity elements
	 */
	public static final String SECURITY_IDENTITY = "security-identity";
	public static final String USE_CALLER_IDENTITY = "use-caller-identity";
	public static final String RUN_AS = "run-as";
	/* 
	 * The following attributes are needed for the Message Driven Bean descriptor
	 */
	public static final String DESTINATION_TYPE = "destination-type";
	/**
	 * Read only for topic destinations. Only the exact text "Durable" turns durability on.
	 */
	public static final String SUBSCRIPTION_DURABILITY = "subscription-durability";
	/**
	 * Only the exact text "Dups-ok-acknowledge" changes the default mode.
	 */
	public static final String ACKNOWLEDGE_MODE = "acknowledge-mode";
	public static final String MESSAGE_SELECTOR = "message-selector";
}
