package com.hp.mwlabs.as.services.ejb;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.common.xml.DTDResolver;
import com.hp.mw.csf.ServiceContext;
import com.hp.mw.security.AccessProvider;
import com.hp.mw.services.orb.ORBService;
import com.hp.mw.xml.jaxp.JaxpServiceInt;
import com.hp.mwlabs.as.services.classloader.ApplicationClassLoaderManager;
import com.hp.mwlabs.as.services.ejb.config.ServiceDefault;
import com.hp.mwlabs.j2ee.containers.ejb.EjbContainerManager;
import com.hp.mwlabs.j2ee.containers.ejb.ServiceRepository;
import com.hp.mwlabs.j2ee.containers.ejb.services.EjbClassLoaderFactory;
import com.hp.mwlabs.j2ee.containers.ejb.services.ExecutorManager;
import com.hp.mwlabs.j2ee.containers.ejb.services.JmsManager;
import com.hp.mwlabs.j2ee.containers.ejb.services.JndiContextManager;
import com.hp.mwlabs.j2ee.containers.ejb.services.SessionManager;
import com.hp.mwlabs.j2ee.containers.ejb.services.TransportManager;
import com.hp.mwlabs.j2ee.containers.ejb.transport.corba.CorbaTransportManager;
import com.hp.mwlabs.j2ee.containers.ejb.transport.corba.DefaultPoaPolicyCreationStrategy;
import com.hp.mwlabs.j2ee.containers.ejb.transport.local.LocalTransportManager;
import com.hp.mwlabs.j2ee.corba.PoaPolicyCreationStrategy;

import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.omg.CORBA.ORB;

/**
 * Helper class for EjbContainer that acquires services & adds them to the
 * ServiceRepository
 * 
 */
public class ServiceRepositoryManager {
	/*
	 * A handle to the ejb container that owns this class.
	 */
	EjbContainerManager m_containerManager = null;

	/*
	 * The CSF context that services are acquired from
	 */
	ServiceContext m_context = null;

	/*
	 * A handle to the container configuration
	 */
	ServiceDefault m_serviceConfig = null;

	/*
	 * Handle to ORB if IIOP is the transport mechanism used by this container
	 */
	ORB m_orb = null;

	/*
	 * Logger
	 */
	protected static Logger m_logger = LogChannelFactory.getChannel(
			"ejbContainer").getLogger();

	/**
	 * Constructor. Saves the handle to the calling container
	 *
	 * param containerEjb - handle to calling container
	 */
	public ServiceRepositoryManager(EjbContainerManager containerEjb) {
		// Only stores the container. Nothing is acquired until acquireServices is called with a
		// context.
		m_containerManager = containerEjb;
	} // c'tor

	/**
	 * Acquire ejb service eg. transaction service, security service and
	 * transport mechanism. Add these services to the ServiceRepository.
	 *
	 * @throws ServiceRepositoryManagerException
	 *             if failure to acquire services
	 */
	public void acquireServices(ServiceContext context)
			throws ServiceRepositoryManagerException {
		// Initialise service context for this container
		m_context = context;

		// Read container config
		m_serviceConfig = ConfigurationRepositoryManager.getServiceDefault();

		// Acquire services and add them to the service repository for later use
		ServiceRepository.setJndiContextManager(acquireJndiContextManager());

		// Acquire transport manager
		ServiceRepository.setTransportManager(acquireTransportManager());

		// Acquire security service
		ServiceRepository.setSecurityManager(acquireSecurityManager());

		// Acquire JMS service
		ServiceRepository.setJmsManager(acquireJmsManager());

		// Acquire transaction service
		ServiceRepository.setTransactionManager(acquireTransactionManager());

		// Acquire user transaction
		ServiceRepository.setUserTransaction(acquireUserTransaction());

		// Acquire class loader
		ServiceRepository
				.setEjbClassLoaderFactory(acquireEjbClassLoaderFactory());

		// Acquire session manager
		ServiceRepository.setSessionManager(acquireSessionManager());

		// Acquire executor service
		ServiceRepository.setExecutorManager(acquireExecutorManager());

		// m_orb is filled in only by acquireTransportManager when IIOP is selected, so this must
		// stay after that call. With the local transport it is null.
		ServiceRepository.setORB(m_orb);

		// Acquire DocumentBuilder
		ServiceRepository.setDocumentBuilder(acquireDocumentBuilder());
	}

	/**
	 * Creates a JNDI context manager for EJB container internal use.
	 *
	 * @return the JndiContextManager
	 */
	protected JndiContextManager acquireJndiContextManager() {
		// A new manager is created on each call; no service lookup is involved.
		return new CsfJndiContextManager();
	}

	/**
	 * Needs m_serviceConfig and m_context, so it must run after acquireServices has set both. Any
	 * failure while obtaining the ORB is reported as ServiceRepositoryManagerException.
	 */
	protected TransportManager acquireTransportManager()
			throws ServiceRepositoryManagerException {
		TransportManager tmngr = null;
		// transport type 0 selects IIOP
		if (m_serviceConfig.getTransportType() != 0) {
			// The local transport needs no ORB, so m_orb stays null.
			tmngr = new LocalTransportManager();
		} else {
			// Acquire ORB service
			try {
				ORBService orbService = (ORBService) m_context
						.acquireService(ORBService.class, -1, null);
				// Kept in m_orb so that acquireServices can publish it to the ServiceRepository.
				m_orb = orbService.getORBReference();

				boolean supportLbb = m_serviceConfig.getSupportLbb();
				tmngr = new CorbaTransportManager(
						m_orb, getPoaPolicyStrategy(orbService.getORBClassName(),
								supportLbb));
			} catch (Throwable t) {
				t.printStackTrace();
				// Every Throwable becomes this checked exception, including errors and the
				// NullPointerException from a null orbService.
				throw new ServiceRepositoryManagerException(
						"Could not setup transport manager for IIOP: " + t);
			}

		}

		return tmngr;
	}

	/**
	 * Returns the PoaPolicyCreationStrategy that will be used to construct the
	 * persistent POA.
	 * 
	 * @param orbClassName
	 *            the orb class name
	 * @param useLbb
	 *            whether LBB is being used
	 * @return the appropriate PoaPolicyCreationStrategy
	 */
	private PoaPolicyCreationStrategy getPoaPolicyStrategy(String orbClassName,
			boolean useLbb) {
		// With LBB off, the default strategy is always returned and no ORB class name is set.
		if (useLbb == false) {
			return new DefaultPoaPolicyCreationStrategy();
		}

		// we've turned on lbb, determine the appropriate policies based
		// on the orb we happen to be talking with...
		PoaPolicyCreationStrategy.setORBClassName(orbClassName);
		// Called after setORBClassName, so the strategy is chosen for the ORB in use.
		return PoaPolicyCreationStrategy.getStrategy();
	}

	/**
	 * Get the security service allowing access to the j2ee system
	 *
	 * @return the security manager
	 * @exception - ServiceRepositoryManagerException
	 */

	private com.hp.mwlabs.j2ee.containers.ejb.services.SecurityManager acquireSecurityManager()
			throws ServiceRepositoryManagerException {
		com.hp.mwlabs.j2ee.containers.ejb.services.SecurityManager securityManager = null;

		AccessProvider csfSecurityProvider = null;

		// Initialise security service
		try {
			// The provider is looked up by name and registered with the context's access manager
			// before it is wrapped. A failure in either step keeps only the exception's text.
			csfSecurityProvider = (AccessProvider) m_context
					.acquireService("access-provider");
			m_context.getAccessManager().register(csfSecurityProvider);
		} catch (Exception ex) {
			throw new ServiceRepositoryManagerException(ex.toString());
		}

		securityManager = new CsfSecurityManager(csfSecurityProvider);

		return securityManager;
	}

	/**
	 * Acquire the JMS service
	 *
	 * @return JMSManager
	 */
	private JmsManager acquireJmsManager() {
		return new CsfJmsManager(m_context);
	}

	/**
	 * Acquire a transaction manager
	 *
	 * @return the transaction manager
	 * @exception - ServiceRepositoryManagerException
	 */
	private TransactionManager acquireTransactionManager()
			throws ServiceRepositoryManagerException {
		TransactionManager tmngr;

		try {
			tmngr = (TransactionManager) m_context
					.acquireService(TransactionManager.class, -1, null);
		} catch (Throwable ex) {
			// Any Throwable from the lookup aborts acquisition; only its text is kept in the
			// message.
			throw new ServiceRepositoryManagerException(
					"Could not get transaction manager reference: " + ex);
		}

		return tmngr;
	}

	/**
	 * Acquire a user transaction
	 *
	 * @return the user transaction
	 * @exception - ServiceRepositoryManagerException
	 */
	private UserTransaction acquireUserTransaction()
			throws ServiceRepositoryManagerException {
		UserTransaction ut;

		try {
			ut = (UserTransaction) m_context
					.acquireService(UserTransaction.class, -1, null);
		} catch (Throwable ex) {
			// As for the transaction manager, any Throwable is wrapped and acquisition stops.
			throw new ServiceRepositoryManagerException(
					"Could not get user transaction reference: " + ex);
		}

		return ut;
	}

	private EjbClassLoaderFactory acquireEjbClassLoaderFactory()
			throws ServiceRepositoryManagerException {
		ApplicationClassLoaderManager appCLM = null;

		try {
			appCLM = (ApplicationClassLoaderManager) m_context
					.acquireService(ApplicationClassLoaderManager.class, -1, null);
		} catch (Throwable ex) {
			throw new ServiceRepositoryManagerException(
					"Could not get application class loader manager: " + ex);
		}

		// The factory wraps the class loader manager. A failed lookup never reaches this line.
		return new CsfEjbClassLoaderFactory(appCLM);
	}

	/**
	 * Creates an ExecutorManager backed by the service context.
	 */
	private ExecutorManager acquireExecutorManager() {
		return new CsfExecutorManager(m_context);
	} // acquireExecutorManager

	private SessionManager acquireSessionManager()
			throws ServiceRepositoryManagerException {
		SessionManager manager;
		try {
			com.hp.mw.as.session.SessionManager smanager = (com.hp.mw.as.session.SessionManager) m_context
					.acquireService(com.hp.mw.as.session.SessionManager.class, -1, null);
			// A null result is turned into an exception so it is reported through the same catch
			// as a failed lookup.
			if (smanager == null) {
				throw new Exception();
			}
			manager = new CsfSessionManager(smanager);
		} catch (Throwable t) {
			// The message does not include the underlying cause.
			throw new ServiceRepositoryManagerException(
					"Could not get session manager");
		}

		return manager;
	}
	
	/**
	 * Acquire a XML parser that can load DOM's.
	 * First asks the JAXP service and, if that fails,
	 * falls back to a validating or a default JAXP parser
	 *
	 * @return a DOM parser
	 * @exception ServiceRepositoryManagerException on failure
	 */
	public DocumentBuilder acquireDocumentBuilder()
			throws ServiceRepositoryManagerException {
		// Order of attempts: the JAXP service's "J2EE_PARSER" builder with the DTD resolver first.
		// If that throws, the validating parser is tried. If that also fails, the default parser
		// is used.
		DocumentBuilder builder = null;
		try {
			JaxpServiceInt jaxpInt = (JaxpServiceInt) m_context
					.acquireService(JaxpServiceInt.class, -1, null);
			// A null service or a null builder throws nothing. Control then falls through to the
			// default parser, and the validating parser is never tried.
			if (jaxpInt != null) {
				builder = jaxpInt.getDocumentBuilderByName("J2EE_PARSER");
				if (builder != null) {
					builder.setEntityResolver(DTDResolver.getInstance());
					return builder;
				}
			}
		} catch (Exception e) {
			m_logger.warn("noJAXP", e.toString());
			// Any exception from the validating parser is dropped, so the default parser is tried
			// next.
			try {
				return getValidatingParser();
			} catch (Exception ve) {
			}
		}
		// Reached after the validating parser fails, and also when JAXP gave no builder without
		// throwing.
		m_logger.warn("validatingParserFailed");
		return getDefaultParser();
	}

	private DocumentBuilder getDefaultParser()
			throws ServiceRepositoryManagerException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			// Uses the factory's default settings, which are non-validating, and installs no
			// entity resolver.
			return factory.newDocumentBuilder();
		} catch (Exception e) {
			// This is the last fallback; its failure ends acquireServices.
			throw new ServiceRepositoryManagerException(
					"Could not set up XML parser");
		}
	}

	private DocumentBuilder getValidatingParser() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Validating and namespace-aware. Comments and element-content whitespace are kept in the
		// DOM.
		factory.setValidating(true);
		factory.setNamespaceAware(true);
		factory.setIgnoringComments(false);
		factory.setIgnoringElementContentWhitespace(false);

		// If the parser does not recognise this attribute, setAttribute throws
		// IllegalArgumentException. acquireDocumentBuilder catches it and falls back to the
		// default parser.
		factory.setAttribute(
				"http://apache.org/xml/features/allow-java-encodings", Boolean.TRUE);
		DocumentBuilder tmpParser = factory.newDocumentBuilder();
		// DTDs are resolved through DTDResolver, the same as for the builder from the JAXP
		// service.
		tmpParser.setEntityResolver(DTDResolver.getInstance());
		return tmpParser;
	}

} // ServiceRepositoryManager
