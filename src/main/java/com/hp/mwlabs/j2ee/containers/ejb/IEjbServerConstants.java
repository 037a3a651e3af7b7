/*
 * Declares the shared string keys and integer codes of the EJB container. These cover descriptor
 * section names, property keys with paired defaults, transaction attribute codes, name suffixes
 * for generated classes, and indexes for a bean class and its interfaces. Implementing or naming
 * the interface gives access to them. Because they are compile-time constants, the Java compiler
 * copies their values into classes that use them, so a changed value reaches a class only after
 * that class is recompiled.
 */
package com.hp.mwlabs.j2ee.containers.ejb;

public interface IEjbServerConstants
{	
	// Sections in application descriptor file
	public static final String SECTION_DD = "SaDeploymentDescriptors";
	public static final String SECTION_EJBJAR = "SaEjbJars";
    public static final String SECTION_EJB_JNDI_NAMES = "EjbJndiNames";
		   			
	public static final String SECTION_DS = "DataSources";
	public static final String SECTION_RESOURCES = "Resources";
	public static final String SECTION_JNDI = "SaJNDI";
	
    /**
     * These two names repeat the descriptor and ejb-jar section names without the "Sa" prefix, so
     * the two sets can be looked up side by side without clashing.
     */
    public static final String SECTION_OTHER_DD  = "DeploymentDescriptors";
    public static final String SECTION_OTHER_EJBJAR = "EjbJars";
    
    public static final String OTHER_JNDI_SECTION = "JNDI";
    /**
     * Its value is distinct from the "SaJNDI" value of SECTION_JNDI, so the two sections never
     * collide.
     */
    public static final String REMOTE_CLUSTER_SECTION = "SaExtendedJNDI";

	public static final String SECTION_EJB = "ejb";
	
	// security service
	public static final String SECTION_STANDALONE_EJB_SECURITY_SERVICE = "Ejb Standalone Security Service";	
	
    // Whether ubs stubs are returned
    public static final String RETURN_UBS_STUBS  = "returnUbsStubs";
       
    /**
     * Paired with RETURN_UBS_STUBS above; both are plain keys, and neither carries a default here.
     */
    public static final String RETURN_RMI_STUBS  = "returnRMIStubs";

	// Security Constants
	public static final String EJB_SECURITY_SERVER = "EjbSecurityServer";
	/**
	 * Each of these five keys has a default two groups below, in the same order: login, role
	 * check, security context name, roles, user.
	 */
	public static final String EJB_SECURITY_SERVER_LOGIN_ACTIVATOR = "securityServerLoginActivator";
	public static final String EJB_SECURITY_SERVER_ROLECHECK_ACTIVATOR = "securityServerRolecheckActivator";
	public static final String EJB_SECURITY_SERVER_SECCONTEXT_ARG_NAME = "securityContextArgName";
	public static final String EJB_SECURITY_SERVER_ROLES_ARG_NAME = "rolesArgName";
	public static final String EJB_SECURITY_SERVER_USER_ARG_NAME = "userArgName";

	public static final String EJB_DEFAULT_SECURITY_SERVER_LOGIN = "loginform__Flogin_html";
	public static final String EJB_DEFAULT_SECURITY_SERVER_ROLE = "roleCheck__FroleCheck_html";
	public static final String EJB_DEFAULT_SECURITY_SERVER_SECCONTEXT_NAME = "securityContext";
	public static final String EJB_DEFAULT_SECURITY_SERVER_ROLES_ARG_NAME = "roles";
	public static final String EJB_DEFAULT_SECURITY_SERVER_USER_ARG_NAME = "user";

	// location of default ejb server class
	public static final String EJB_DEFAULT_SECURITY_SERVER = "/DefaultEjbSecurityServer.class";

	public static final String EJB_NAME_REFERENCES = "useReferences";
	public static final String EJB_NAME_EJBUSER = "ejbUser";
    /**
     * Unlike its neighbours, its value starts with a capital letter, and exact string matching is
     * case-sensitive.
     */
    public static final String EJB_SESSION_TIMEOUT = "SessionTimeout";	
	public static final String EJB_NAME_USERTRANSACTION = "userTransaction";
	public static final String EJB_NAME_SERVER = "ejbServer";
	public static final String EJB_ENABLE_SECURITY_MGR = "enableSecurityMgr";
	public static final String EJB_NAME_TM = "transactionManager";
	public static final String TM_TIMEOUT = "transactionManagerTimeout";
	public static final String NAME_DS    = "dataSourceName";
	public static final String EJB_STATELESS_CACHE_SIZE = "statelessBeanCacheSize";
	public static final String EJB_NAME_JNDIPREFIX = "jndiPrefix";
	// constant for ejb container manager
	public static final String EJB_DEFAULT_SERVER =
	    "com.hp.mwlabs.j2ee.containers.ejb.EjbContainerManager";
	/**
	 * The value ends in "::", so anything appended to it follows the separator directly.
	 */
	public static final String EJB_STATEFUL_SESSION_HANDLE = 
		"SA_EJB_STATEFUL_SESSION::";

	/**
	 * The eight codes run from 0 to 7 with no gaps, so each is distinct and all of them fit an
	 * array of length 8.
	 */
	public static final int TX_NOT_SUPPORTED = 0;
	public static final int TX_SUPPORTS      = 1;
	public static final int TX_REQUIRED      = 2;
	public static final int TX_REQUIRES_NEW  = 3;
	public static final int TX_MANDATORY     = 4;
	public static final int TX_NEVER           = 5;
	public static final int TX_BEAN_MANAGED = 6;
	public static final int TX_NULL = 7;

	// generated class suffixes
	public static final String IMPL_SUFFIX = "_Impl";
	/**
	 * Each suffix is appended to a name, for example "Account" + HOME_SUFFIX gives
	 * "AccountHome_Impl". HOME_SUFFIX is itself the ending of the stateful and stateless home
	 * suffixes. Likewise, HOME_DELEGATOR_SUFFIX ends the local-home delegator suffixes, so an
	 * endsWith test on the shorter suffix also matches the longer ones.
	 */
	public static final String INSTANCE_CONTAINER_SUFFIX = "InstanceContainer_Impl";
	public static final String REMOTE_DELEGATOR_SUFFIX = "Remote_DelegatorImpl";
	public static final String REMOTE_DELEGATOR_PROXY_SUFFIX = "Remote_DelegatorProxyImpl";
	public static final String LOCAL_DELEGATOR_SUFFIX = "Local_DelegatorImpl";
	public static final String LOCAL_DELEGATOR_PROXY_SUFFIX = "Local_DelegatorProxyImpl";
	public static final String HOME_SUFFIX = "Home_Impl";
	public static final String LOCAL_HOME_DELEGATOR_SUFFIX = "LocalHome_DelegatorImpl";
	public static final String HOME_DELEGATOR_SUFFIX = "Home_DelegatorImpl";

	// bean_class is an entityBean and has cmp fields
	public static final String CMP_WRAPPER_SUFFIX = "_CmpWrapper";

	// bean class is a stateful session bean
	public static final String STATEFUL_INSTANCE_CONTAINER_SUFFIX = "StatefulInstanceContainer_Impl";
	/**
	 * Each stateful suffix is "Stateful" followed by the matching generic suffix, for example
	 * "Stateful" + "Home_Impl".
	 */
	public static final String STATEFUL_REMOTE_DELEGATOR_SUFFIX = "StatefulRemote_DelegatorImpl";
	public static final String STATEFUL_LOCAL_DELEGATOR_SUFFIX = "StatefulLocal_DelegatorImpl";
	public static final String STATEFUL_HOME_SUFFIX = "StatefulHome_Impl";
	public static final String STATEFUL_LOCAL_HOME_DELEGATOR_SUFFIX = "StatefulLocalHome_DelegatorImpl";
	public static final String STATEFUL_HOME_DELEGATOR_SUFFIX = "StatefulHome_DelegatorImpl";

	// bean class is a stateless session bean
	public static final String STATELESS_INSTANCE_CONTAINER_SUFFIX = "StatelessInstanceContainer_Impl";
	/**
	 * Each stateless suffix is "Stateless" followed by the matching generic suffix, for example
	 * "Stateless" + "Home_DelegatorImpl".
	 */
	public static final String STATELESS_REMOTE_DELEGATOR_SUFFIX = "StatelessRemote_DelegatorImpl";
	public static final String STATELESS_LOCAL_DELEGATOR_SUFFIX = "StatelessLocal_DelegatorImpl";
	public static final String STATELESS_HOME_SUFFIX = "StatelessHome_Impl";
	public static final String STATELESS_LOCAL_HOME_DELEGATOR_SUFFIX = "StatelessLocalHome_DelegatorImpl";
	public static final String STATELESS_HOME_DELEGATOR_SUFFIX = "StatelessHome_DelegatorImpl";
	
	/**
	 * Unlike the other suffixes, this one has no "_Impl" ending.
	 */
	public static final String EJB_METADATA_SUFFIX = "MetaData";

	
	/**
	 * Five consecutive indexes from 0 to 4, one for the bean class and one for each of the four
	 * interface kinds.
	 */
	public static final int BEAN_CLASS = 0;
	public static final int REMOTE_INTF = 1;
	public static final int LOCAL_INTF = 2;
	public static final int REMOTE_HOME_INTF = 3;
	public static final int LOCAL_HOME_INTF = 4;
	
	
		
}
