package com.hp.mwlabs.as.services.ejb;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.common.xml.DomUtils;
import com.hp.mw.csf.Animatable;
import com.hp.mw.csf.Configuration;
import com.hp.mw.csf.Service;
import com.hp.mw.csf.ServiceContext;
import com.hp.mw.csf.ServiceException;
import com.hp.mw.csf.Target;
import com.hp.mw.jmx.modelmbean.ExtendedModelMBean;
import com.hp.mwlabs.as.partitions.j2ee.deployment.DeploymentTarget;
import com.hp.mwlabs.j2ee.Application;
import com.hp.mwlabs.j2ee.containers.ejb.DeployedBeanRepository;
import com.hp.mwlabs.j2ee.containers.ejb.DeploymentListener;
import com.hp.mwlabs.j2ee.containers.ejb.EjbConfigurationRepository;
import com.hp.mwlabs.j2ee.containers.ejb.EjbContainerException;
import com.hp.mwlabs.j2ee.containers.ejb.EjbContainerManager;
import com.hp.mwlabs.j2ee.containers.ejb.EjbHome;
import com.hp.mwlabs.j2ee.containers.ejb.EjbMarshaller;
import com.hp.mwlabs.j2ee.containers.ejb.ServiceRepository;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.DeploymentInfo;
import com.hp.mwlabs.j2ee.corba.naming.NameSpace;
import com.hp.mwlabs.j2ee.corba.naming.NameSpaceListener;
import com.hp.mwlabs.j2ee.naming.ReferenceResolver;
import com.hp.mwlabs.j2ee.naming.ResourceProvider;
import com.hp.mwlabs.j2ee.naming.ResourceProviderDescriptor;

import java.io.ByteArrayInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContext;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;
import org.omg.CosNaming.NamingContextHelper;
import org.omg.CosNaming.NamingContextPackage.AlreadyBound;
import org.omg.CosNaming.NamingContextPackage.CannotProceed;
import org.omg.CosNaming.NamingContextPackage.InvalidName;
import org.omg.CosNaming.NamingContextPackage.NotFound;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * EJB Service initialization, startup, shutdown. Configuration establishment.
 * Serves as administrative interface. Besides initialization, this class is
 * transparently just a shell class for the primary runtime class, the
 * EjbContainerManager.
 */
public class EjbContainerManagerService implements Service, Animatable, EjbService,
		ResourceProvider, DeploymentListener, Target, DeploymentTarget {

	/**
	 * Filled by setServiceContext before initializeService; every lifecycle method and MBean name
	 * below reads it.
	 */
	private ServiceContext m_context;
	private Configuration m_config;
	public static final String CLASS = EjbContainerManagerService.class.getName();

	/**
	 * Log channel "ejbContainer"; the message keys passed to it name the failure, not literal
	 * text.
	 */
	private Logger m_logger = LogChannelFactory
			.getChannel("ejbContainer").getLogger();

	/**
	 * Created in initializeService, initialised in startService with the configuration repository,
	 * shut down in stopService.
	 */
	EjbContainerManager m_containerManager;
	private EjbConfigurationRepository m_ejbConfigurationRepository;

	// One name space per application.
	private ArrayList m_nameSpaces = new ArrayList();

	// False is best. Only set to true if external name service binding fails.
	private boolean m_externalNameServiceFailed;

	// The external name context.
	private NamingContextExt m_externalNameContext;

	// Listeners of this object.
	private NameSpaceListener[] m_listeners = new NameSpaceListener[0];

	// Deployed applications.
	private HashSet m_deployedApplications = new HashSet();

	// The service object that holds all required runtime services
	ServiceRepositoryManager m_serviceRepositoryManager;

	// Cached class object of the reference resolver service.
	static Class referenceResolverClass;

	/**
	 * Simple configuration setup.
	 * 
	 * @param serviceContext
	 *            ServiceContext
	 */
	public void setServiceContext(ServiceContext serviceContext) {
		m_context = serviceContext;
	}

	/**
	 * Initialize service.
	 * 
	 * @throws ServiceException
	 */
	public void initializeService() throws ServiceException {
		
		// subscribe to deployment changes
		DeployedBeanRepository.registerDeploymentListener(this);
		
		/**
		 * Retrieve the container manager and the ejb configuration repository
		 */
		try {
			// Construction failures, Errors included, are logged and rethrown as a
			// ServiceException, so initialization stops before the configuration is read.
			m_containerManager = new EjbContainerManager();
			m_ejbConfigurationRepository = new EjbConfigurationRepository();
		} catch (Throwable t) {
			m_logger.error("initalizeError", t);
			throw new ServiceException(CLASS, "initializeError", t);
		}

		/**
		 * Obtain the configuration.
		 */
		m_config = m_context.cloneConfiguration();
		// The returned document is not kept; only the cloned configuration is stored.
		m_config.getDocument();

		/**
		 * Establish with the Configuration Manager the configuration
		 * information.
		 */
		try {
			// Runs before setParameterMarshallingSemantics, which reads the service defaults this
			// call sets up.
			ConfigurationRepositoryManager.initializeConfigurationRepository(
					m_ejbConfigurationRepository, m_context);
		} catch (Exception e) {
			m_logger.error("configError", e);
			throw new ServiceException(CLASS, "configError", e);
		}

		setParameterMarshallingSemantics();

		// register this service's MBean with the agent.
		setupServiceMBean();
		

	}

	/**
	 * Start up. Acquires the runtime services, sets up the container manager
	 * and offers this service to the reference resolver.
	 */
	public void startService() throws ServiceException {

		// Order matters: the container is initialised only after its runtime services are
		// acquired, and it is offered to the reference resolver last. A failure at any step skips
		// the later ones.
		try {
			acquireRequiredRuntimeServices();
			setupContainer();
			makeServiceAvailableToResolveReferences();
		} catch (Exception e) {
			throw new ServiceException(CLASS, "startServiceFailure", e);
		}
	}

	/**
	 * Sets up the required container manager service.
	 */
	private void setupContainer() {
		m_containerManager.init(m_ejbConfigurationRepository);
	}

	/**
	 * Acquires the required service objects.
	 * 
	 * @throws ServiceRepositoryManagerException
	 */
	private void acquireRequiredRuntimeServices()
			throws ServiceRepositoryManagerException {
		m_serviceRepositoryManager = new ServiceRepositoryManager(
				m_containerManager);
		m_serviceRepositoryManager.acquireServices(m_context);
	}

	/**
	 * Echo the stop to the container manager.
	 */
	public void stopService() {
		m_containerManager.shutdown();
	}

	/**
	 * Destroy.
	 * 
	 * @throws ServiceException
	 */
	public void destroyService() throws ServiceException {
		m_context.getAgent().unregisterMBeans();
	}

	/**
	 * Produce the EJB container's instance of the security manager.
	 * 
	 * @return SecurityManager
	 */
	public com.hp.mwlabs.j2ee.containers.ejb.services.SecurityManager getEjbSecurityManager() {
		return ServiceRepository.getSecurityManager();
	}

	/**
	 * Each <jar> element yields one DeploymentInfo built from its uri, application and id
	 * attributes. No <jar> elements gives an empty list.
	 */
	private List deploymentInfoFromXML(Document doc)
			throws EjbContainerException {
		NodeList nl = doc.getElementsByTagName("jar");
		List deploymentList = new LinkedList();
		int length = nl.getLength();
		Element e = null;
		String uri = null;
		String version = null;
		String applicationName = null;
		Application appObject = null;
		try {
			for (int i = 0; i < length; i++) {
				e = (Element) nl.item(i);
				uri = e.getAttribute("uri").trim();
				applicationName = trim(e.getAttribute("application"));
				version = trim(e.getAttribute("id"));
				appObject = new Application(applicationName, version);
				deploymentList
						.add(new com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.DeploymentInfo(
								uri, appObject));

			}
		} catch (EjbContainerException e1) {
			// Logs the uri and application of the entry that failed, then rethrows; entries built
			// before it are dropped.
			m_logger.critical("cannotDeployJar", uri, appObject, e1);
			throw e1;
		}
		return deploymentList;
	}

	/**
	 * Null-tolerant trim for attribute values.
	 */
	private String trim(String value) {
		return value == null ? value : value.trim();
	}

	/**
	 * Support for EJB specific name spacing.
	 * 
	 * @see com.hp.mwlabs.j2ee.corba.naming.NameSpaceContainer#getNameSpaces()
	 */
	public NameSpace[] getNameSpaces() {
		return (NameSpace[]) m_nameSpaces
				.toArray(new NameSpace[m_nameSpaces.size()]);
	}

	/**
	 * Want to know about changes in name space availability.
	 * 
	 * @see com.hp.mwlabs.j2ee.corba.naming.NameSpaceContainer#addNameSpaceListener(com.hp.mwlabs.j2ee.corba.naming.NameSpaceListener)
	 */
	public void addNameSpaceListener(NameSpaceListener listener) {
		// Copy-on-write: a new array replaces the old one, so updateNameSpaces can loop over
		// m_listeners without this lock. The lock only serialises concurrent adds.
		synchronized (m_nameSpaces) {
			NameSpaceListener[] more = new NameSpaceListener[m_listeners.length + 1];
			System.arraycopy(m_listeners, 0, more, 0, m_listeners.length);
			more[m_listeners.length] = listener;
			m_listeners = more;
		}
	}

	/**
	 * @see com.hp.mwlabs.j2ee.naming.ResourceProvider#getResourceProviderDescriptor(Configuration)
	 */
	public ResourceProviderDescriptor getResourceProviderDescriptor(
			Configuration serviceInstanceConfiguration) {
		return new EjbProviderDescriptor();
	}

	/**
	 * @see com.hp.mwlabs.j2ee.naming.ResourceProvider#getResource(javax.naming.Reference)
	 */
	public Object getResource(Reference reference) {
		return getResource(reference, null);
	}

	/**
	 * @see com.hp.mwlabs.j2ee.naming.ResourceProvider#getResource(javax.naming.Reference,
	 *      javax.naming.Context)
	 */
	public Object getResource(Reference reference, Context ctx) {
		return getClientFacingReference(reference.getClassName(),
				getEjbHome(reference));
	}

	/**
	 * Lookup by advertised name first; the EJB link name is used only when that finds nothing.
	 * Null if neither matches.
	 */
	private EjbHome getEjbHome(Reference reference) {
		EjbHome ejbHome = getByAdvertisedName(reference);
		if (ejbHome == null)
			ejbHome = getByLinkName(reference);
		return ejbHome;
	}

	private EjbHome getByAdvertisedName(Reference reference) {
		RefAddr advertisedName = reference
				.get("object.advertised.name");
		if (advertisedName == null)
			return null;
		return DeployedBeanRepository.getByAdvertisedName(
				getApplication(reference),
				(String) advertisedName.getContent());
	}

	private Application getApplication(Reference reference) {
		RefAddr refAddr = reference.get("j2ee.application.name");
		// A missing or empty application name maps to the default application "HPAS_DEFAULT" with
		// a null version. Otherwise the version comes from j2ee.application.id and may be null.
		return (refAddr == null || ((String) refAddr.getContent()).equals("")) ? new Application(
				"HPAS_DEFAULT", null) // Default application
				: new Application((String) (refAddr.getContent()), getID(reference));
	}

	private String getID(Reference reference) {
		if(reference.get("j2ee.application.id") != null)
			return (String) reference.get("j2ee.application.id").getContent();
		else
			return null;
	}

	private EjbHome getByLinkName(Reference reference) {
		RefAddr linkName = reference.get("ejb.reference.link");
		if (linkName == null)
			return null;
		return DeployedBeanRepository.getByEjbName(getApplication(reference),
				(String) linkName.getContent());
	}

	/**
	 * Null home gives null. A request for javax.ejb.EJBHome gets the IDL object reference; any
	 * other type, such as EJBLocalHome, gets the local home delegator.
	 */
	private Object getClientFacingReference(String requestedType, EjbHome home) {
		return home == null ? null
				: "javax.ejb.EJBHome".equals(requestedType) ? home
						.getObjectReference() // The reference to be returned is
												// the IDL reference
						: home.getLocalHomeDelegator(); // Local home stub
	}

	/**
	 * @see com.hp.mwlabs.j2ee.naming.ResourceProvider#initResource()
	 */
	public void initResource() {
	}

	/**
	 * @see com.hp.mwlabs.j2ee.naming.ResourceProvider#cleanupResource()
	 */
	public void cleanupResource() {
	}

	private void makeServiceAvailableToResolveReferences()
			throws ServiceException {
		ResourceProviderDescriptor descriptor = new EjbProviderDescriptor();
		ReferenceResolver refResolver = null;
		// The resolver class is loaded once and cached in a static field. Without a lock two
		// threads may both assign it, with the same class.
		refResolver = (ReferenceResolver) m_context.acquireService(
				referenceResolverClass == null ? referenceResolverClass = classForName("com.hp.mwlabs.j2ee.naming.ReferenceResolver")
				 : referenceResolverClass, -1, null);

		// With no resolver available this returns quietly, and EJB references are then not
		// resolved through this service.
		if (refResolver != null) {
			refResolver.setResourceProvider(descriptor, m_context
					.getContextProxy());
		}
	}

	/**
	 * Setup management.
	 */
	private void setupServiceMBean() {
		Object bean = null;
		ObjectName name = null;
		MBeanServer server;
		Hashtable properties = new Hashtable();
		try {
			properties.put("name", m_context.getFullName());
			properties.put("type", "as.ejb");
			name = new ObjectName(m_context.getKernel().getEmbeddorName(),
					properties);
			bean = new ExtendedModelMBean(this);
			server = (MBeanServer) m_context.getAgent();
			server.registerMBean(bean, name);
		} catch (Throwable t) {
			m_logger.error("serviceMBeanSetupFailed", t);
		}
	}

	private void tearDownMBean(ObjectName name)
			throws InstanceNotFoundException, MBeanRegistrationException {
		MBeanServer server = (MBeanServer) m_context.getAgent();
		server.unregisterMBean(name);
	}

	/**
	 * Called for each deployed bean: ensures the application's name space, binds the external name
	 * if enabled, then registers the home's MBean.
	 */
	public void beanDeployed(Application application, String beanName,
			EjbHome ejbHome) {
		Object bean = null;
		ObjectName name = null;
		Hashtable properties = new Hashtable();
		try {
			try {
				updateNameSpaces(application);
				registerExternalName(application.getApplicationName(), beanName,
						ejbHome);
				name = buildName(properties, application, beanName);
				registerMBean(name, ejbHome);
			} catch (InstanceAlreadyExistsException e) {
				tearDownMBean(name);
				registerMBean(name, ejbHome);
			}

		} catch (Throwable t) {
			m_logger.warn("mBeanSetupFailed", t);
		}

	}

	public void beanUndeployed(Application application, String beanName) {
		try {
			// Must build the same name as beanDeployed, or the MBean is not found.
			tearDownMBean(buildName(new Hashtable(), application, beanName));
		} catch (Throwable t) {
			m_logger.warn("undeployMBeanTearDownFailed", application, beanName, t);
		}

	}

	/**
	 * Example: full name "svc", application "app", version "1", bean "Foo" give name=svc.app.1.Foo
	 * and type=EJB. A null version shows as the text "null".
	 */
	private ObjectName buildName(Hashtable properties, Application application,
			String beanName) throws MalformedObjectNameException {
		properties.put("name", new StringBuffer().append(
				m_context.getFullName()).append(".").append(
				application.getApplicationName()).append(".").append(
				application.getVersion()).append(".").append(beanName)
				.toString());
		properties.put("type", "EJB");
		return new ObjectName(m_context.getKernel().getEmbeddorName(),
				properties);
	}

	private void registerMBean(ObjectName name, EjbHome ejbHome)
			throws MalformedObjectNameException, MBeanException,
			MalformedURLException, InstanceAlreadyExistsException,
			NotCompliantMBeanException {
		Object bean;
		MBeanServer server;
		// ClasspathURLStreamHandlerProvider gives java.net.URL the classpath: scheme. The model MBean
		// describes the home by reflection and does not read the descriptor, so none is shipped.
		bean = new ExtendedModelMBean(
				ejbHome,
				new java.net.URL(
						"classpath:///com/hp/mwlabs/j2ee/containers/ejb/EjbHome.mbean"));
		server = (MBeanServer) m_context.getAgent();
		server.registerMBean(bean, name);
	}

	/**
	 * One name space per application name. Versions of the same name share it, and listeners hear
	 * only of creation, never of a repeat.
	 */
	private void updateNameSpaces(Application application) throws Exception {
		ApplicationNameSpace nameSpace = null;
		String applicationName = application.getApplicationName();
		for (Iterator i = m_nameSpaces.iterator(); i.hasNext();) {
			nameSpace = (ApplicationNameSpace) i.next();
			if (applicationName.equals(nameSpace.getName())) {
				return; // Application already known to have a name space.
			}
		}

		nameSpace = new ApplicationNameSpace(application);
		m_nameSpaces.add(nameSpace);
		for (int i = 0; i < m_listeners.length; i++) {
			m_listeners[i].nameSpaceCreated(nameSpace);
		}
	}

	/**
	 * Does an afterthought binding of a name to a deployed entity within a
	 * specified external name space.
	 * 
	 * @param application
	 *            the application belonging to the component
	 * @param advertiseName
	 *            name to bind
	 * @param eh
	 *            the EjbHome representing the component
	 */
	private void registerExternalName(String application,
			String advertiseName, EjbHome eh) {

		// Binds "application/advertiseName" in the CORBA name service, creating missing parent
		// contexts. rebind replaces any earlier binding of that name.
		if (!ConfigurationRepositoryManager.getServiceDefault()
				.isRegisterWithExternalNameService()) {
			return; // External name service registration is not enabled.
		}

		if (m_externalNameServiceFailed) {
			return; // We failed previously.
		}

		if (eh.getDelegator() == null) {
			return; // Local interfaces only: no remote home to bind.
		}

		try {
			NameComponent[] components = getExternalNameContext().to_name(
					new StringBuffer().append(application).append('/').append(
							advertiseName).toString());
			NamingContext context = getContext(getPrefix(components));
			context.rebind(getLastElement(components),
					(org.omg.CORBA.Object) eh.getObjectReference());
			m_logger.warn("boundName", application, advertiseName);
		} catch (Exception e) {
			// One failure disables all later external bindings for the life of this service
			// instance.
			m_externalNameServiceFailed = true;
			e.printStackTrace();
			m_logger.error("cannotBindName", application, advertiseName, e);
		}
	}

	/**
	 * Drops the last component, e.g. [a, b, c] gives [a, b]. Needs at least one component.
	 */
	private NameComponent[] getPrefix(NameComponent[] components) {
		NameComponent[] prefix = new NameComponent[components.length - 1];
		System.arraycopy(components, 0, prefix, 0, prefix.length);
		return prefix;
	}

	private NameComponent[] getLastElement(NameComponent[] components) {
		NameComponent[] aNameComponent = new NameComponent[1];
		aNameComponent[0] = components[components.length - 1];
		return aNameComponent;
	}

	/**
	 * Resolves the path from the root context. A missing level is created after its parent is
	 * resolved or created in turn, recursively. An empty path is the root itself.
	 */
	private NamingContext getContext(NameComponent[] components)
			throws NotFound, CannotProceed, InvalidName, AlreadyBound,
			org.omg.CORBA.ORBPackage.InvalidName {
		if (components.length == 0) {
			return getExternalNameContext();
		}

		try {
			return NamingContextHelper.narrow(getExternalNameContext().resolve(
					components));
		} catch (NotFound nf) {
			NamingContext nc = getContext(getPrefix(components));
			return nc.bind_new_context(getLastElement(components));
		}
	}

	/**
	 * Resolved from the ORB on first use and cached; a failed resolve leaves the field null, so
	 * the next call tries again.
	 */
	private NamingContextExt getExternalNameContext()
			throws org.omg.CORBA.ORBPackage.InvalidName {
		if (m_externalNameContext == null) {
			m_externalNameContext = NamingContextExtHelper.narrow(ServiceRepository.getORB()
					.resolve_initial_references("NameService"));
		}
		return m_externalNameContext;
	}

	/**
	 * Converts a name to its string form in the external name service.
	 * 
	 * @param components
	 * @return the stringified name
	 * @throws InvalidName
	 * @throws org.omg.CORBA.ORBPackage.InvalidName
	 */
	private String toString(NameComponent[] components) throws InvalidName,
			org.omg.CORBA.ORBPackage.InvalidName {
		return getExternalNameContext().to_string(components);
	}

	private void setParameterMarshallingSemantics() {

		//
		// If we are running in a non-distributed configuration (and only then)
		// and
		// if forced parameter marshalling semantics is enabled, enable
		// forcedMarshalling.
		//
		if (notDistributed() && marshallingSemanticsRequired()) {
			EjbMarshaller.setForcedMarshalling(true);
		}
	}

	private boolean notDistributed() {
		return ConfigurationRepositoryManager.getServiceDefault()
				.getTransportType() != 0;
	}

	private boolean marshallingSemanticsRequired() {
		return ConfigurationRepositoryManager.getServiceDefault()
				.marshalParameters();
	}

	private static class ApplicationDeploymentException extends
			EjbContainerException {

		private final EjbContainerManagerService service;

		ApplicationDeploymentException(EjbContainerManagerService service,
				String message) {
			super(message);
			this.service = service;
		}
	}

	/**
	 * Deploys the given deployment XML; the MIME type table is ignored.
	 */
	public synchronized void deploy(String XML, String[][] metaInfo) {
		deploy(XML);
	}

	/**
	 * Undeploy is not supported.
	 */
	public void undeploy(String undeploymentXML) {
	}

	/**
	 * Undeploy is not supported. Always returns success.
	 */
	public boolean undeployArchives(String undeploymentXML) {
		return true;
	}

	/**
	 * @see com.hp.mwlabs.as.services.ejb.EjbService#deploy(java.lang.String)
	 */
	public synchronized boolean deploy(String deploymentXml) {
		byte[] xmlBytes = null;
		ByteArrayInputStream inputStream = null;
		DocumentBuilderFactory factory = null;
		DocumentBuilder builder = null;
		Document document = null;
		List deploymentInfoList = null;

		try {
			// Get the deployment descriptor in byte[] form.
			xmlBytes = deploymentXml.getBytes(); // Assumption: there is no
													// platform specific issues
			// Prepare to convert this deployment descriptor to a DOM.
			inputStream = new ByteArrayInputStream(xmlBytes);

			// Start the conversion from byte[] to DOM.
			factory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			builder = factory.newDocumentBuilder();
			document = builder.parse(inputStream);

			// Create deployment objects based on the contents of the
			// deployment descriptor.
			deploymentInfoList = this.deploymentInfoFromXML(document);

			// Initiate the deployment on the container.
			manageDeployment(deploymentInfoList);

			return true;
		} catch (Exception e) {
			m_logger.error("deployFailed", e);
			return false;
		}
	}

	/**
	 * Same as deploy(String).
	 */
	public boolean deployArchives(String XML) {
		return deploy(XML);
	}

	/**
	 * If the application is already deployed, redeploy, otherwise, do a new
	 * deploy
	 * 
	 * @param deploymentInfoList objects that contain information on the ejb
	 *            interfaces to be contained in the jar file that was sent for
	 *            deployment
	 */
	private void manageDeployment(List deploymentInfoList)
			throws ApplicationDeploymentException {
		// Only the first entry's application decides between deploy and redeploy. An empty list
		// throws here, and deploy(String) reports false.
		Application application = ((DeploymentInfo) deploymentInfoList.get(0))
				.getApplication();
		// Membership depends on Application's equality, so a new version of an application counts
		// as new.
		if (!m_deployedApplications.contains(application)) {
			// New Application
			deploy(deploymentInfoList, application);
		} else
			// Redeploy
			redeploy(deploymentInfoList, application);
	}

	/**
	 * Deploys a new application on the container and records it as deployed.
	 */
	private void deploy(List deploymentInfoList, Application application)
			throws ApplicationDeploymentException {
		// The application is recorded as deployed only after the container accepts the list.
		if (!m_containerManager.deploy(deploymentInfoList))
			throw new ApplicationDeploymentException(this,
					new StringBuffer()
							.append("Could not deploy Application ").append(
									application).toString());
		m_deployedApplications.add(application);
		updateApplicationInNameSpace(application);
	}

	/**
	 * Redeploys an already deployed application. For a named application the
	 * name space and external bindings are refreshed and the message driven
	 * beans are redeployed.
	 * 
	 * @param deploymentInfoList
	 *            : List of deploymentInfo Objects
	 */
	private void redeploy(List deploymentInfoList, Application application)
			throws ApplicationDeploymentException {

		// The default application is passed through the container deploy again, and its result is
		// ignored. A named application only refreshes naming and redeploys its message driven
		// beans.
		if (application.getApplicationName().equals("HPAS_DEFAULT")) {
			m_containerManager.deploy(deploymentInfoList);
		} else {
			updateApplicationInNameSpace(application);
			rebindToExternalNaming(application);

			m_containerManager
					.redeployMessageDrivenBeans(deploymentInfoList);
		}
	}

	/**
	 * Binds each home found by advertised name again, under its EJB name.
	 */
	private void rebindToExternalNaming(Application application) {
		EjbHome ejbHome = null;
		for (Iterator j = DeployedBeanRepository.advertisedNames(application)
				.iterator(); j.hasNext();) {
			ejbHome = DeployedBeanRepository.getByAdvertisedName(application,
					(String) j.next());
			if (ejbHome != null) {
				registerExternalName(application.getApplicationName(), ejbHome
						.getEjbName(), ejbHome);
			}
		}
	}

	private void updateApplicationInNameSpace(Application application) {
		String applicationName = application.getApplicationName();
		ApplicationNameSpace nameSpace = null;
		for (Iterator i = m_nameSpaces.iterator(); i.hasNext();) {
			nameSpace = (ApplicationNameSpace) i.next();
			if (applicationName.equals(nameSpace.getName())) {
				nameSpace.update(application);
			}
		}
	}

	/**
	 * Returns the service configuration as XML, or null if it cannot be
	 * written.
	 */
	public String getConfigurationXML() {
		try {
			return DomUtils.writeDocument(m_context.cloneConfiguration()
					.getDocument());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Public function that returns all the deployed applications
	 * 
	 * @return DeployedApplications
	 */
	public synchronized String[] getDeployedApplications() {
		// Snapshot taken under this object's lock; each entry is the Application's toString.
		ArrayList list = new ArrayList(m_deployedApplications); // Causes a copy of the HashSet contents.
		String[] s = new String[list.size()];
		Iterator i = list.iterator();
		int j = 0;
		while (i.hasNext()) {
			s[j] = i.next().toString();
			j++;
		}
		return s;
	}

	/**
	 * No deployable MIME types.
	 */
	public String[] getDeployableMimeTypes() {
		return new String[0];
	}

	/**
	 * This service's provider descriptor.
	 */
	private class EjbProviderDescriptor implements ResourceProviderDescriptor {

		/**
		 * A reference is supported only if it carries no corbaloc host name
		 * and its class type is javax.ejb.EJBHome or javax.ejb.EJBLocalHome.
		 */
		public boolean isResourceSupported(Reference reference) {
			// References that carry a corbaloc host name are left to other providers.
			if (reference.get("corbaloc.host.name") != null) {
				return false;
			}

			String className = reference.getClassName();

			return className.equals("javax.ejb.EJBHome")
					|| className.equals("javax.ejb.EJBLocalHome");
		}

		/**
		 * Nothing but null at the moment.
		 * 
		 * @see com.hp.mwlabs.j2ee.naming.ResourceProviderDescriptor#getAttributeValueForResource(java.lang.String,
		 *      java.lang.String, java.lang.String)
		 */
		public String getAttributeValueForResource(String name,
				String resourceType, String resourceName) {
			return null;
		}
	}

	//
	// Loads a class by name, reporting a missing class as NoClassDefFoundError.
	//
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
