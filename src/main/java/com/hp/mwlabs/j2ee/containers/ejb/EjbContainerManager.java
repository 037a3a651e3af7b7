/*
 * Deploys, redeploys and shuts down the EJBs of an application. deploy first registers every jar
 * with the application class loader. It then goes through each jar: it builds one home per bean
 * descriptor, records CMP mapping XML, and collects the jars that declare message-driven beans.
 * The MDB manager processes and starts those jars before deployBeans starts each home and records
 * it in DeployedBeanRepository. A home is built by loading a generated class named from the bean
 * class and bean type, then wiring in descriptors, a naming context, security, configuration and,
 * when the home has a delegator, a transport reference and metadata. init must run first, since it
 * supplies the configuration repository and creates the MDB manager.
 */
package com.hp.mwlabs.j2ee.containers.ejb;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.as.services.ejb.ConfigurationRepositoryManager;
import com.hp.mwlabs.j2ee.containers.deployment.ProprietaryEJBReferenceGroup;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.DeploymentDescriptor;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.DeploymentDescriptorCommon;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.DeploymentInfo;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.ProprietaryEJBDescriptor;
import com.hp.mwlabs.j2ee.containers.ejb.mdb.IMdbConstants;
import com.hp.mwlabs.j2ee.containers.ejb.mdb.MDBManager;
import com.hp.mwlabs.j2ee.containers.ejb.persistence.vxml.VXMLMappingRepository;
import com.hp.mwlabs.j2ee.containers.ejb.security.CurrentSubjectManager;
import com.hp.mwlabs.j2ee.containers.ejb.services.TransportManager;
import com.hp.mwlabs.j2ee.containers.ejb.services.TransportReferenceGenerator;
import com.hp.mwlabs.j2ee.containers.ejb.util.XMLJarExtractor;
import com.hp.mwlabs.j2ee.containers.naming.java.J2EEContextFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.naming.NamingException;

public class EjbContainerManager implements IEjbServerConstants, IMdbConstants {
	
	/**
	 * Supplies per-jar defaults and per-type fallback configurations; it stays null until init
	 * runs.
	 */
	protected EjbConfigurationRepository m_ejbConfigurationRepository = null;
	/**
	 * Created in init from the same repository; deploy, redeployMessageDrivenBeans and shutdown
	 * all use it.
	 */
	private MDBManager m_mdb = null;
	public static final String CLASS = EjbContainerManager.class.getName();
	/**
	 * Prefix of the jar entry read for each bean's CMP mapping; the bean's EJB name is appended
	 * directly to it.
	 */
	public static String MAP_ENTRY = "META-INF/map.xml";

	private Logger m_logger =
		LogChannelFactory.getChannel("ejbContainer").getLogger();
	
	/**
	 * Each call replaces the repository and creates a fresh MDB manager.
	 */
	public synchronized void init(EjbConfigurationRepository configurationRepository)
	{
		m_ejbConfigurationRepository = configurationRepository;
		m_mdb = new MDBManager(configurationRepository);
	}
	
	
	/**
	 * Deploys all the beans within the passed in archive
	 */
	public synchronized boolean deploy(List allJarsInApp)
	{
		// Every element of allJarsInApp is cast to DeploymentInfo, both here and in
		// registerAllJarsWithApplicationClassloader.
		Iterator iter = allJarsInApp.iterator();
		Vector beansToDeploy = new Vector();
		ArrayList messageBeansToDeploy = new ArrayList();
		DeploymentInfo deploymentInfo = null; //keep a reference around for the error message

		// 1st / register JARs with the application class loader
		try {
			// Every jar is registered before the loop below creates any home, so a failure here
			// returns false with nothing built.
			registerAllJarsWithApplicationClassloader(allJarsInApp);
		}
		catch (EjbContainerException e)
		{
			m_logger.error("couldNotConfigureClassloader", e);
			return false;
		}

		//Deploy them all
		try {
			// Homes are only created in this loop; none is started until deployBeans runs after
			// it, so a failure part way leaves no home started or registered.
			while(iter.hasNext()) {
				deploymentInfo = (DeploymentInfo)iter.next();
							
				deploymentInfo.setConfigurationDefaults(m_ejbConfigurationRepository);
				Collection beansInJar = createBeansInJar(deploymentInfo);
				addBeansToDeploy(beansToDeploy, beansInJar);
				
				processEjbJarForCmp(deploymentInfo.getJarFile(), beansInJar);
				
				// Only jars declaring message-driven beans go to the MDB manager, as one batch
				// after all jars are scanned.
				if (deploymentInfo.getStandardDescriptor().hasMessageDrivenBeans())
				{
					messageBeansToDeploy.add(deploymentInfo);
				}
			}
			
			if (messageBeansToDeploy.size() > 0)
			{
				m_mdb.processMessageBeansInApplication(messageBeansToDeploy);				
								
				// MDBs are started before the session and entity homes in deployBeans.
				m_mdb.startAll();
			}
			deployBeans(beansToDeploy);
		} catch(Throwable e) {
			e.printStackTrace();
			// Any failure, errors included, is reported against the last jar reached in the loop
			// and turns into a false result.
			m_logger.error("cannotDeployJar",deploymentInfo.getURI(),e.toString());
			return false;
		}
		
		return true;
	}

	// Registers all EJB Jars into the Application ClassLoader... 
	private void registerAllJarsWithApplicationClassloader(List jars) throws EjbContainerException
	{
		Iterator iter = jars.iterator();
		DeploymentInfo deploymentInfo = null;
		
		while(iter.hasNext()) {
			deploymentInfo = (DeploymentInfo)iter.next();

			deploymentInfo.getApplicationClassLoader();
			ApplicationClassLoader.registerEjbJar(deploymentInfo.getJarFile());
		}		
	}
	
	private void addBeansToDeploy(Vector beansToDeploy, Collection beans)
	{
		Iterator iter = beans.iterator();
		
		while (iter.hasNext())
		{
			beansToDeploy.add(iter.next());
		}
	}
	
	private void deployBeans(Vector beansToDeploy)
	{
		BeanToDeploy beanToDeploy = null;
		Iterator iter = beansToDeploy.iterator();
		
		while(iter.hasNext()) {
			beanToDeploy = (BeanToDeploy)iter.next();

			// Each home is started, then registered under its application and EJB name, and only
			// then logged as deployed.
			beanToDeploy.getEjbHome().start();
			
			DeployedBeanRepository.put(
				beanToDeploy.getDeploymentInfo().getApplication(), 
			   	beanToDeploy.getEjbHome().getEjbName(), 
			   	beanToDeploy.getEjbHome());
      		
    		m_logger.info("deployedBean",beanToDeploy.getDeploymentInfo().getApplication(),beanToDeploy.getEjbHome().getEjbName());
		}					
	}

	/**
	 * Redeploys all the MDB's within the passed in archive
	 */
	public boolean redeployMessageDrivenBeans(List jars)
	{
		Iterator iter = jars.iterator();
		ArrayList messageBeansToDeploy = new ArrayList();
		DeploymentInfo deploymentInfo = null; //keep a reference around for the error message

		try {
			while(iter.hasNext()) {
				deploymentInfo = (DeploymentInfo)iter.next();
			
				// Unlike deploy, this path neither registers jars with the class loader nor
				// creates homes; only jars with message-driven beans are reprocessed by the MDB
				// manager.
				if (deploymentInfo.getStandardDescriptor().hasMessageDrivenBeans())
				{
					// Defaults are applied only to the jars that will be reprocessed.
					deploymentInfo.setConfigurationDefaults(m_ejbConfigurationRepository);
					messageBeansToDeploy.add(deploymentInfo);
				}
			}

			if (messageBeansToDeploy.size() > 0)
			{
				m_mdb.processMessageBeansInApplication(messageBeansToDeploy);								
				m_mdb.startAll();
			}
			
		} catch(Throwable e) {
			// The failure is logged against the last jar visited and reported as false.
			m_logger.error("cannotRedeployMdb",deploymentInfo.getURI(),e.toString());
			return false;
		}
		
		return true;
	}


	/**
	 * Builds one BeanToDeploy per bean descriptor, in descriptor order; the first bean that fails
	 * stops the jar with an EjbContainerException.
	 */
	private Collection createBeansInJar(DeploymentInfo deploymentInfo) throws EjbContainerException
	{
        // Initialize the assembly descriptor before we go any further...
        deploymentInfo.mapAssemblyDescriptor();

		DeploymentDescriptor[] beans = deploymentInfo.getStandardDescriptor().getBeanDescriptors();

		
		Vector beansToDeploy = new Vector();
		
		for(int i =0; i < beans.length; i++)
		{
			beansToDeploy.add(createBean(beans[i], deploymentInfo));
		}

		return beansToDeploy;
	}

	private EjbMetaData newMetaData(DeploymentDescriptor componentDescriptor)
	{
		// Type 0 gets plain EjbMetaData, while types 1 and 2 share SessionEjbMetaData; any other
		// type reaches the throw below.
		switch (((DeploymentDescriptorCommon) componentDescriptor).getEjbType())
		{
		case 0:
			return new EjbMetaData();
			
		case 1:
		case 2:
			return new SessionEjbMetaData();	
			
		}
        
		throw new RuntimeException("newMetaData called for unknown bean type");
	}

	/**
	 * Derives the generated home class as the bean class plus a type suffix plus _Impl, e.g.
	 * pkg.Account of type 2 gives pkg.AccountStatelessHome_Impl and of type 0 gives
	 * pkg.AccountHome_Impl.
	 */
	private String getHomeClassName( DeploymentDescriptor componentDescriptor )
	{
		StringBuffer homeClassName = new StringBuffer(
			componentDescriptor.getEjbClass() );
		
		switch (((DeploymentDescriptorCommon) componentDescriptor).getEjbType())
		{
			case 0:
				homeClassName.append("Home");
				break;
			case 1:
				homeClassName.append("StatefulHome");
				break;
			case 2:
				homeClassName.append("StatelessHome");
				break;
			default:
				throw new RuntimeException(
					"getHomeClassName called for unknown bean type");
		}

		homeClassName.append("_Impl");
		
		return homeClassName.toString();
	}

	private TransportReferenceGenerator getReferenceGenerator( DeploymentDescriptor componentDescriptor, EjbHome home, TransportManager transportManager)
		throws EjbContainerException
	{
		// The home is cast to the class matching the bean type (0 entity, 1 stateful session, 2
		// stateless session) so that the matching deployEjb overload is chosen.
		switch (((DeploymentDescriptorCommon) componentDescriptor).getEjbType())
		{
		case 0:
			return transportManager.deployEjb((EntityEjbHome)home);
		case 1:
			return transportManager.deployEjb((StatefulSessionEjbHome)home);
		case 2:
			return transportManager.deployEjb((StatelessSessionEjbHome)home);
		default:
			throw new RuntimeException("getReferenceGenerator called for unknown bean type");
		
		}
	}
	
	
	private BeanToDeploy createBean(DeploymentDescriptor componentDescriptor, DeploymentInfo deploymentInfo) throws EjbContainerException
    {
		try {    	   	
			// get home implementation
			EjbHome home = getHomeImplementation(componentDescriptor, deploymentInfo); //also calls setEjbClassLoader on home

			// The proprietary bean descriptor is looked up by EJB name and may be null;
			// getConfiguration and getEJBReferenceGroup both handle that case.
			home.setDeploymentDescriptor(componentDescriptor, deploymentInfo.getProprietaryDescriptor().getBeanDescriptor(((DeploymentDescriptorCommon) componentDescriptor).getEjbName()));

			// The naming context combines the standard descriptor, the bean's proprietary EJB
			// references (null if none), the application, and the shared UserTransaction and ORB;
			// a NamingException from it is rethrown as EjbContainerException.
			home.setDeploymentJavaContext(J2EEContextFactory.createContext(componentDescriptor, getEJBReferenceGroup(deploymentInfo, home), deploymentInfo.getApplication(),
                                          ServiceRepository.getUserTransaction(), ServiceRepository.getORB()));

			home.setCurrentSubjectManager(new CurrentSubjectManager(componentDescriptor));					
			
			EjbMetaData meta = null;
			
			// Without a proprietary descriptor, the repository default for the bean type is used.
			home.setConfiguration(getConfiguration (componentDescriptor, deploymentInfo.getProprietaryDescriptor().getBeanDescriptor(((DeploymentDescriptorCommon) componentDescriptor).getEjbName())));
			
            // The transport reference and metadata are set only when the home has a delegator;
            // otherwise the home receives null metadata.
            if (home.getDelegator() != null)
            {
                home.setTransportReferenceGenerator(getReferenceGenerator(componentDescriptor, home, ServiceRepository.getTransportManager()));
			
                meta = newMetaData(componentDescriptor);
				
				meta.initialize(componentDescriptor, home.getEjbClassLoader());
				meta.setEJBHome(home.getObjectReference());
			}
			home.setEJBMetaData(meta);
			
			return new BeanToDeploy(deploymentInfo, home);

		} catch (NamingException e) {
			// EjbContainerExceptions from the helpers propagate as thrown, while naming and
			// runtime failures are rewrapped keeping only their text.
			throw new EjbContainerException(
				"Cannot deploy: " + e);

		} catch (RuntimeException e) {
            e.printStackTrace();
        	m_logger.error("beanNotLoaded",e);

			throw new EjbContainerException(
				"Unexpected exception " + e);
		}
    }

	/**
	 * Returns null when the jar's proprietary descriptor has no entry for this bean's EJB name.
	 */
	private ProprietaryEJBReferenceGroup getEJBReferenceGroup(DeploymentInfo deploymentInfo, EjbHome home) throws EjbContainerException 
	{
		ProprietaryEJBDescriptor beanDescriptor = null;
		
		beanDescriptor = deploymentInfo.getProprietaryDescriptor().getBeanDescriptor(home.getEjbName());
		
		return (beanDescriptor == null) ? null : beanDescriptor.getEJBReferenceGroup();
	}
		
	/**
	 * Rejects a remote interface name that is null or only whitespace, e.g. "  ".
	 */
	private void validateRemoteClassName(DeploymentDescriptor componentDescriptor) 
		throws EjbContainerException
	{

		String remoteInterfaceClassName = componentDescriptor.getRemote();

		if (remoteInterfaceClassName == null  || remoteInterfaceClassName.trim().length() == 0) 
		{
			throw new EjbContainerException("EjbContainerManager.loadHomeInterfaceFromDD: Remote Interface Name is Empty");
		}
	}
	
	private EjbConfiguration getConfiguration(DeploymentDescriptor componentDescriptor, EjbConfiguration proprietaryDescriptor)
	{
		return ((proprietaryDescriptor != null) ? proprietaryDescriptor : 
												  m_ejbConfigurationRepository.getDefault(((DeploymentDescriptorCommon) componentDescriptor).getEjbType()));
	}
	
	private EjbHome getHomeImplementation(DeploymentDescriptor componentDescriptor, DeploymentInfo deploymentInfo)
		throws EjbContainerException
	{
		String homeClassName = getHomeClassName(componentDescriptor);
		
		try
		{
			// Each bean gets its own class loader from the factory, built from the application,
			// jar, bean class and type, with hot deployment set by hotDeploy.
			EjbClassLoader classLoader =
				ServiceRepository.getEjbClassLoaderFactory().
					createEjbClassLoader(
						deploymentInfo.getApplication(), 
						deploymentInfo.getJarFile(), 
						componentDescriptor.getEjbClass(),
						((DeploymentDescriptorCommon) componentDescriptor).getEjbType(),
                        hotDeploy(deploymentInfo.getApplication().getApplicationName()));

            // A loaded class that is not an EjbHome fails this cast and gets the invalid-home
            // message; any other failure, such as a missing class, gets the load message.
            EjbHome home = (EjbHome)classLoader.loadClass(homeClassName).newInstance();

			// The home keeps this loader, and createBean later passes it to the metadata
			// initialization.
			home.setEjbClassLoader(classLoader);
			home.setApplication(deploymentInfo.getApplication());
			return home;
		}
		catch (ClassCastException e)
		{
			throw new EjbContainerException(
				homeClassName + " is not a valid home class.");
		}
		catch (Exception e)
		{
			throw new EjbContainerException(
				"Could not load or instantiate class " + homeClassName);
		}
	}

    private boolean hotDeploy(String applicationName)
    {
       // True only when the service default supports hot redeployment and the application is named
       // HPAS_DEFAULT.
       return ( (ConfigurationRepositoryManager.getServiceDefault().supportsHotReDeployment())
        		// if the service supports hot deployment and this is the default application
                && "HPAS_DEFAULT".equals(applicationName) );
    }    

	
	/**
	 * Each cleanup step has its own catch, so a failure is logged as a warning and the later steps
	 * still run; if init never ran, the MDB step fails in this way.
	 */
	public void shutdown()
	{
		try {
			PassivationManagerFactory.releaseResources();
		} catch ( Throwable e) 
		{
			m_logger.warn("passivationShutdownException",e);
		}
		
		try {
			DeployedBeanRepository.flush();
		} catch ( Throwable e) 
		{
			m_logger.warn("deployedBeanFlushException",e);
		}
		
		try {
			m_mdb.stopAll();
		} catch ( Throwable e) 
		{
			m_logger.warn("mdbShutdownException",e);
		}

        try {
			EjbObjectHolder.flush();
		} catch ( Throwable e) 
		{
			m_logger.warn("sessionEjbCleanupException",e);
		}
	}
	

	/**
	 * For each bean in the jar, reads the entry named from MAP_ENTRY and the bean's EJB name;
	 * non-blank content is stored in VXMLMappingRepository under that EJB name, and beans without
	 * such an entry are skipped.
	 */
	private void processEjbJarForCmp(File ejbJarFile, Collection beansInJar) 
	{
		XMLJarExtractor jarUtil = new XMLJarExtractor(ejbJarFile);
		
		if (jarUtil != null)
		{
			Iterator iter = beansInJar.iterator();
			
			while (iter.hasNext())
			{
				BeanToDeploy beanToDeploy = (BeanToDeploy)iter.next();
				String name = beanToDeploy.getEjbHome().getEjbName();
				String mapXml = jarUtil.loadXmlFromJar(MAP_ENTRY + name);
				if (mapXml != null && mapXml.trim().length() != 0)
				{
					VXMLMappingRepository.put(name, mapXml);
				}
			}
		}
	}	
	
	/**
	 * Pairs a home that is created but not yet started with the jar it came from, until
	 * deployBeans starts and registers it.
	 */
	class BeanToDeploy
	{
		private DeploymentInfo m_deploymentInfo;
		private EjbHome 		 m_home;
		
		
		private BeanToDeploy(DeploymentInfo info, EjbHome home) 
		{
			m_deploymentInfo = info;
			m_home = home;
		}
		
		private DeploymentInfo getDeploymentInfo() 
		{
			return m_deploymentInfo;
		}

		private EjbHome getEjbHome() 
		{
			return m_home;
		}		
	}
    
}
