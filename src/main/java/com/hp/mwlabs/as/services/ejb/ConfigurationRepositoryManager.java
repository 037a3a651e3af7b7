package com.hp.mwlabs.as.services.ejb;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.csf.Configuration;
import com.hp.mw.csf.ConfigurationException;
import com.hp.mw.csf.ConfigurationManager;
import com.hp.mw.csf.ServiceContext;
import com.hp.mw.jmx.modelmbean.ExtendedModelMBean;
import com.hp.mwlabs.as.services.ejb.config.EntityDefault;
import com.hp.mwlabs.as.services.ejb.config.MessageConfig;
import com.hp.mwlabs.as.services.ejb.config.ServiceDefault;
import com.hp.mwlabs.as.services.ejb.config.StatefulSessionDefault;
import com.hp.mwlabs.as.services.ejb.config.StatelessSessionDefault;
import com.hp.mwlabs.as.util.TempDirectoryManager;
import com.hp.mwlabs.j2ee.containers.ejb.ConfigurationRepository;
import com.hp.mwlabs.j2ee.containers.ejb.EjbConfigurationRepository;

import java.util.Hashtable;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.w3c.dom.Document;

/**
 * Provides access to the configuration used by the EJB container
 * */
public final class ConfigurationRepositoryManager
{
    /**
     * The root element of the configuration document
     * */
    public static final String ROOT_ELEMENT = "ejb-service";


    /**
     * This field is never reassigned, so it also serves as the lock in getServiceDefault.
     */
    private static ServiceDefault m_serviceDefault = new ServiceDefault();
    /**
     * These stay null until initializeConfigurationRepository runs; before then,
     * getConfigurationManager and getServiceConfiguration throw NullPointerException.
     */
    private static EjbConfigurationRepository m_configurationRepository = null;
    private static ConfigurationManager m_configurationManager = null;
    private static ServiceContext m_serviceContext = null;

    /**
     * The class has only static members and is never instantiated.
     */
    private ConfigurationRepositoryManager()
    {
    }


    /**
     * Initialize the configuration repository from the service context and register
     * the configuration MBeans.  Call this before any other methods.
     */
    static synchronized void initializeConfigurationRepository(
        EjbConfigurationRepository configurationRepository,
        ServiceContext serviceContext)
        throws ConfigurationException
    {
        // These are stored before the steps that can throw, so a ConfigurationException from
        // cloneConfiguration leaves them set while the defaults and MBeans stay uninitialised.
        m_configurationRepository = configurationRepository;
        m_serviceContext = serviceContext;

        // set the temp directory used by routines that copy / backup files
        ConfigurationRepository.setTempDirectory(TempDirectoryManager.getTempDirPath());

        // The service default is initialised from one cloneConfiguration result, and the container
        // defaults from a second call.
        m_serviceDefault.init(
            serviceContext.cloneConfiguration().getDocument(),
            configurationRepository.getServiceDefault());

        // needs to be done first to allow MBeans to be set up
        initializeContainerDefaultConfiguration(
            serviceContext.cloneConfiguration().getDocument(),
            configurationRepository);

        // Registration failures are only logged, so initialisation returns normally even if no
        // MBean is registered.
        setupMBeans(serviceContext);
    }

    private static void initializeContainerDefaultConfiguration(
        Document serviceConfig,
        EjbConfigurationRepository configurationRepository)
    {
        // All four defaults read the same document, each paired with the matching object from the
        // repository.
        new StatelessSessionDefault().init(
            serviceConfig,
            configurationRepository.getStatelessSessionDefault());
        new StatefulSessionDefault().init(serviceConfig,
            configurationRepository.getStatefulSessionDefault());
        new EntityDefault().init(serviceConfig,
            configurationRepository.getEntityDefault());
        new MessageConfig().init(serviceConfig,
            configurationRepository.getMessageConfiguration());

    }



    /**
     * get a read only representation of the ServiceDefault
     */
    public static ServiceDefault getServiceDefault()
    {
        // Anything that writes to m_serviceDefault must hold this same lock for the clone to see a
        // consistent state.
        synchronized (m_serviceDefault)
        {
            // return a copy of the object as it can be modified concurrently
            return (ServiceDefault)m_serviceDefault.clone();
        }
    }

    /**
     * get the ConfigurationManager used by this service
     *
     * @return ConfigurationManager - the ConfigurationManager used by this service
     */
    static synchronized ConfigurationManager getConfigurationManager()
    {
        // This is synchronized on the class, like initializeConfigurationRepository, so it sees
        // the context stored there.
        return m_serviceContext.getConfigurationManager();
    }

    /**
     * get the Configuration used by this service
     *
     * @return Configuration - the Configuration used by this service
     */
    static synchronized Configuration getServiceConfiguration()
        throws ConfigurationException
    {
        return m_serviceContext.cloneConfiguration();
    }

    /**
     * get the EjbConfigurationRepository used by this service to initialize the configuration management and
     * to get customized versions of deployment descriptor defaults.
     *
     * @return EjbConfigurationRepository - the configuration repository for this process
     */
    static EjbConfigurationRepository getEjbConfigurationRepository()
    {
        // This is not synchronized and returns null before initialisation.
        return m_configurationRepository;
    }

    private static void setupMBeans(ServiceContext serviceContext)
    {
        // Each setup catches its own Throwable, so a failure in one does not stop the others.
        setupStatefulConfigurationMBean(serviceContext);
        setupStatelessConfigurationMBean(serviceContext);
        setupEntityConfigurationMBean(serviceContext);
    }

    private static void setupStatefulConfigurationMBean(
        ServiceContext serviceContext)
    {
        Object mbean = null;
        ObjectName objectName = null;
        // The ObjectName uses the embeddor name as its domain plus name and type properties; for
        // example, a full name "svc" gives name=svc.StatefulSessionSettings.
        Hashtable compositeName = new Hashtable();

        try
        {
            // Register the MBean with MBeanServer with a name
            compositeName.put(
                "name",
                serviceContext.getFullName() + ".StatefulSessionSettings");
            compositeName.put("type", "as.ejb.StatefulSessionSettings");
            objectName = new ObjectName(
                serviceContext.getKernel().getEmbeddorName(),
                compositeName);

            // A repeated registration under the same ObjectName, or an agent that is not an
            // MBeanServer, ends up in the catch and is only logged.
            mbean = new ExtendedModelMBean(new StatefulConfigurationMBeanImpl());
            ((MBeanServer)serviceContext.getAgent()).registerMBean(
                mbean,
                objectName);
        }
        catch (Throwable t)
        {
            getLogger().error("statefulConfigurationMBeanSetupFailed", t);
        }
    }

    /**
     * This follows the same pattern as the stateful MBean, with EntitySettings in the name and
     * type.
     */
    private static void setupEntityConfigurationMBean(ServiceContext serviceContext)
    {
        Object mbean = null;
        ObjectName objectName = null;
        Hashtable compositeName = new Hashtable();

        try
        {
            // Register the MBean with MBeanServer with a name
            compositeName.put(
                "name",
                serviceContext.getFullName() + ".EntitySettings");
            compositeName.put("type", "as.ejb.EntitySettings");
            objectName = new ObjectName(
                serviceContext.getKernel().getEmbeddorName(),
                compositeName);

            mbean = new ExtendedModelMBean(new EntityConfigurationMBeanImpl());
            ((MBeanServer)serviceContext.getAgent()).registerMBean(
                mbean,
                objectName);
        }
        catch (Throwable t)
        {
            getLogger().error("entityConfigurationMBeanSetupFailed", t);
        }
    }

    /**
     * This follows the same pattern as the stateful MBean, with StatelessSessionSettings in the
     * name and type.
     */
    private static void setupStatelessConfigurationMBean(
        ServiceContext serviceContext)
    {
        Object mbean = null;
        ObjectName objectName = null;
        Hashtable compositeName = new Hashtable();

        try
        {
            // Register the MBean with MBeanServer with a name
            compositeName.put(
                "name",
                serviceContext.getFullName() + ".StatelessSessionSettings");
            compositeName.put("type", "as.ejb.StatelessSessionSettings");
            objectName = new ObjectName(
                serviceContext.getKernel().getEmbeddorName(),
                compositeName);

            mbean = new ExtendedModelMBean(new StatelessConfigurationMBeanImpl());
            ((MBeanServer)serviceContext.getAgent()).registerMBean(
                mbean,
                objectName);
        }
        catch (Throwable t)
        {
            getLogger().error("statelessConfigurationMBeanSetupFailed", t);
        }
    }

    private static Logger getLogger()
    {
        // The channel is looked up on every call rather than cached.
        return LogChannelFactory.getChannel("ejbContainer").getLogger();
    }


}
