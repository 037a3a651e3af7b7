/*
 * Static registry through which the container's shared services are installed and looked up: the
 * naming-context manager, transport, security, JMS, transaction manager, user transaction, class
 * loader factory, executor, session manager, ORB and XML document builder. Each service sits in a
 * private static field that starts as null, with a static setter that overwrites it and a getter
 * that returns it, without checks or locking. A getter returns null until its setter has run, so
 * setup must install services before the session home and context code reads them.
 */
package com.hp.mwlabs.j2ee.containers.ejb;

import com.hp.mwlabs.j2ee.containers.ejb.services.EjbClassLoaderFactory;
import com.hp.mwlabs.j2ee.containers.ejb.services.ExecutorManager;
import com.hp.mwlabs.j2ee.containers.ejb.services.JmsManager;
import com.hp.mwlabs.j2ee.containers.ejb.services.JndiContextManager;
import com.hp.mwlabs.j2ee.containers.ejb.services.SessionManager;
import com.hp.mwlabs.j2ee.containers.ejb.services.TransportManager;

import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;
import javax.xml.parsers.DocumentBuilder;

public class ServiceRepository {
	//
	// Accessible private members
	//
	// JNDI context manager
	private static JndiContextManager
		m_jndiContextManager = null;
		
	// Remote invocation protocol manager
	private static TransportManager
		m_transportManager = null;
		
	// Security manager
	private static com.hp.mwlabs.j2ee.containers.ejb.services.SecurityManager
		m_securityManager = null;
		
	// JMS Service
	private static JmsManager
		m_jmsService = null;
		
	// Transaction Manager
	private static TransactionManager
		m_transactionManager = null;
		
	// User Transaction
	private static UserTransaction
		m_userTransaction = null;
		
	// EJB Class Loader Factory
	private static EjbClassLoaderFactory
		m_classLoaderFactory = null;
		
	// The executor service
	private static ExecutorManager
		m_executor = null;
		
	// The session manager
	private static SessionManager
		m_sessionManager = null;
		
	// Application server ORB
	private static org.omg.CORBA.ORB
		m_orb = null;

	// DocumentBuilder
	private static DocumentBuilder
		m_documentBuilder = null;

	//
	// Get and set services
	//

	public static JndiContextManager getJndiContextManager() {
		return m_jndiContextManager;
	}
	/**
	 * Passing null clears the manager; SessionEjbHome.onAfterCreate then fails with a
	 * NullPointerException when it calls unsetContext.
	 */
	public static void setJndiContextManager(JndiContextManager m) {
		m_jndiContextManager = m;
	}
	public static TransportManager getTransportManager() {
		return m_transportManager;
	}
	public static void setTransportManager(TransportManager m) {
		m_transportManager = m;
	}
	public static com.hp.mwlabs.j2ee.containers.ejb.services.SecurityManager getSecurityManager() {
		return m_securityManager;
	}
	public static void setSecurityManager(com.hp.mwlabs.j2ee.containers.ejb.services.SecurityManager m) {
		m_securityManager = m;
	}
	/**
	 * The setter and getter differ in capitalisation, so readers must call getJMSManager.
	 */
	public static void setJmsManager(JmsManager m) {
		m_jmsService = m;
	}
	public static JmsManager getJMSManager() {
		return m_jmsService;
	}
	/**
	 * SessionEjbHome uses this manager to suspend and resume the caller's transaction around
	 * creation of bean-managed session beans, so it must be set before such a create.
	 */
	public static void setTransactionManager(TransactionManager tm) {
		m_transactionManager = tm;
	}
	public static TransactionManager getTransactionManager() {
		return m_transactionManager;
	}
	public static void setEjbClassLoaderFactory(EjbClassLoaderFactory m) {
		m_classLoaderFactory = m;
	}
	public static EjbClassLoaderFactory getEjbClassLoaderFactory() {
		return m_classLoaderFactory;
	}
	public static void setSessionManager(SessionManager m) {
		m_sessionManager = m;
	}
	public static SessionManager getSessionManager() {
		return m_sessionManager;
	}
	public static void setExecutorManager(ExecutorManager m) {
		m_executor = m;
	}
	public static ExecutorManager getExecutorManager() {
		return m_executor;
	}
	public static void setORB(org.omg.CORBA.ORB m) {
		m_orb = m;
	}
	public static org.omg.CORBA.ORB getORB() {
		return m_orb;
	}
	/**
	 * SessionEjbContext.getUserTransaction hands this single shared instance to every bean-managed
	 * session bean that asks for one.
	 */
	public static void setUserTransaction(UserTransaction ut) {
		m_userTransaction = ut;
	}
	public static UserTransaction getUserTransaction() {
		return m_userTransaction;
	}
	public static DocumentBuilder getDocumentBuilder() {
		return m_documentBuilder;
	}
	public static void setDocumentBuilder(DocumentBuilder dbuilder) {
		m_documentBuilder = dbuilder;
	}
}
