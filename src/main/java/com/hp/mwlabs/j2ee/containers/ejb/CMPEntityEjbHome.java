/*
 * Abstract entity home for container-managed persistence. It creates a persistence manager when it
 * is configured and hands that manager itself as both the callback Home and the bean MetaData.
 * When setConfiguration runs, it stores the concrete-class suffix and picks the manager class:
 * "toplink" and "vxml" map to built-in classes, and any other name falls back to a configured
 * class name. The manager calls back here for the class loader, proxies, entity contexts, the
 * transaction manager and per-key accessibility flags on cached entities. It also calls back for
 * class and field metadata, most of it read from the deployment descriptor. setConfiguration must
 * run before getBeanClassName(0) or getConcreteBeanClass, which use the manager directly.
 */
package com.hp.mwlabs.j2ee.containers.ejb;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.j2ee.containers.ejb.persistence.cmp.Home;
import com.hp.mw.j2ee.containers.ejb.persistence.cmp.MetaData;
import com.hp.mw.j2ee.containers.ejb.persistence.cmp.PersistenceException;
import com.hp.mw.j2ee.containers.ejb.persistence.cmp.PersistenceManager;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.DeploymentDescriptorCommon;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.EntityDescriptor;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.EnvEntry;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.ejb.EJBException;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.EntityContext;
import javax.transaction.TransactionManager;

public abstract class CMPEntityEjbHome extends EntityEjbHome implements Home, MetaData {
    /**
     * Created by initPersistenceManager; null until setConfiguration has run.
     */
    private PersistenceManager m_pm = null;
    /**
     * True once deploy() has been started and has not thrown.
     */
    private boolean m_pmDeployed = false;
    /**
     * Suffix read from the concreteBeanClassNameSuffix property in setConfiguration.
     */
    private String             m_CMPConcreteBeanClassNameExt = null;

    /**
     * Static and protected, so every instance and subclass shares one logger on the ejbContainer
     * channel.
     */
    protected static Logger    m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();

    private static final String CLASS = CMPEntityEjbHome.class.getName();

    /**
     * Matched case-insensitively against the persistenceManagerName property; each name selects
     * the class-name constant below it.
     */
    public static final String PERSISTENCE_MANAGER_NAME_TOPLINK = "toplink";
    public static final String PERSISTENCE_MANAGER_NAME_VXML    = "vxml";
    public static final String PERSISTENCE_MANAGER_CLASSNAME_TOPLINK = "com.hp.mwlabs.j2ee.containers.ejb.persistence.toplink.CMPPersistenceManager";
    public static final String PERSISTENCE_MANAGER_CLASSNAME_VXML    = "com.hp.mwlabs.j2ee.containers.ejb.persistence.vxml.CMPPersistenceManager";

    public CMPEntityEjbHome() throws RemoteException {
        super();
    }

    /**
     * Deploys the persistence manager on first access.
     *
     * @return the persistence manager
     */
    public PersistenceManager getPersistenceManager() {
        // The flag is set before deploy() runs and cleared again if deploy() throws, so a failed
        // deploy is retried on the next call. Returns null if no manager was created.
        if (!m_pmDeployed && m_pm != null) {
            try {
                m_pmDeployed = true;
                m_pm.deploy();
            }
            catch (Exception e) {
                m_logger.warn("exceptionRaised", e.getMessage());
                m_pmDeployed = false;
            }
        }
        return m_pm;
    }

    /**
     * @param configuration
     */
    public void setConfiguration(EjbConfiguration configuration) {
        // The superclass call comes first, and initPersistenceManager reads its properties back
        // through getConfiguration().
        super.setConfiguration(configuration);
        m_CMPConcreteBeanClassNameExt = configuration.getStringProperty("concreteBeanClassNameSuffix");

        // On return the manager exists and has been initialised, but it is only deployed later, by
        // getPersistenceManager.
        initPersistenceManager();
    }

    private void initPersistenceManager() {
        // A null persistenceManagerName falls back to the persistenceManagerClassname property.
        String thirdPartyNameStr = getConfiguration().getStringProperty("persistenceManagerName");
        getConfiguration().getStringProperty("persistenceManagerVersion");
        String pmStr;

        // Comparing against the constant means a null name matches neither built-in name; for
        // example "TopLink" selects the toplink class.
        if (PERSISTENCE_MANAGER_NAME_TOPLINK.equalsIgnoreCase(thirdPartyNameStr))
            pmStr = PERSISTENCE_MANAGER_CLASSNAME_TOPLINK;
        else
        if (PERSISTENCE_MANAGER_NAME_VXML.equalsIgnoreCase(thirdPartyNameStr))
            pmStr = PERSISTENCE_MANAGER_CLASSNAME_VXML;
        else
            pmStr = getConfiguration().getStringProperty("persistenceManagerClassname");

        try {
            // Any failure, such as a missing class, no public no-arg constructor, or init throwing,
            // is logged and thrown, so the bean is not deployed without a working manager.
            m_pm = (PersistenceManager) Class.forName(pmStr, true, getEjbClassLoader()).newInstance();
            // The manager receives this home as its Home and, through getMetaData, as its
            // MetaData.
            m_pm.init(this);
        }
        catch (Exception e) {
            m_logger.warn("pmInitError", e.toString());
            // The original exception is kept as the cause.
            throw new EJBException(e.toString(), e);
        }
    }

    /**
     * @return
     */
    public String getCMPConcreteBeanClassNameExt() {
        // Null until setConfiguration has run.
        return m_CMPConcreteBeanClassNameExt;
    }

    /*
     * @see com.hp.mwlabs.j2ee.containers.ejb.EjbHome#getBeanClassName(int)
     */
    public String getBeanClassName(int type) {
        // Type 0 asks the persistence manager for the concrete bean class name; any other type is
        // resolved by the deployment descriptor.
        if (type == 0)
            return m_pm.getConcreteBeanClassName();
        else
            return m_dd.getClassName(type);
    }

    /*
     * @see com.hp.mwlabs.j2ee.containers.ejb.EjbHome#getProxyDelegatorClassName()
     */
    public abstract String getProxyDelegatorClassName();
    /**
     * Subclasses name the local and remote delegator classes that getLocalImplClass and
     * getRemoteImplClass load.
     */
    public abstract String getLocalProxyDelegatorClassName();



    /*
     * @see com.hp.mw.j2ee.containers.ejb.persistence.cmp.Home#getClassLoader()
     */
    public ClassLoader getClassLoader() {
        // Every Class.forName lookup in this class uses this same loader.
        return getEjbClassLoader();
    }

    /*
     * @see com.hp.mw.j2ee.containers.ejb.persistence.cmp.Home#getEJBObject(java.lang.Object)
     */
    public EJBObject getEJBObject(Object pk) throws PersistenceException {
        try {
            // A RemoteException from the proxy lookup becomes a PersistenceException; only its
            // text is kept.
            return getRemoteProxyDelegator(pk);
        }
        catch (RemoteException e) {
            throw new PersistenceException(e.toString());
        }
    }

    /**
     * @see Home#getEJBLocalObject(Object)
     */
    public EJBLocalObject getEJBLocalObject(Object pk) throws PersistenceException {
        try {
            // The local path converts EJBException instead, again keeping only its text.
            return getLocalProxyDelegator(pk);
        }
        catch (EJBException e) {
            throw new PersistenceException(e.toString());
        }
    }


    /*
     * @see com.hp.mw.j2ee.containers.ejb.persistence.cmp.Home#getTransactionManager()
     */
    public TransactionManager getTransactionManager() {
        return ServiceRepository.getTransactionManager();
    }

    /*
     * @see com.hp.mw.j2ee.containers.ejb.persistence.cmp.Home#allocateEntityContext()
     */
    public EntityContext allocateEntityContext() throws PersistenceException {
        try {
            // Contexts come from the home's own createContext; a RemoteException is turned into a
            // PersistenceException.
            return createContext();
        }
        catch (RemoteException e) {
            throw new PersistenceException(e.toString());
        }
    }

    /*
     * @see com.hp.mw.j2ee.containers.ejb.persistence.cmp.Home#isAccessible(java.lang.Object)
     */
    public boolean isAccessible(Object pk) {
        // Looks up the cached instance by primary key; a key that is not cached reports false.
        EntityEjbBean entity = (EntityEjbBean)cacheGet(pk);

        if (entity != null)
            return entity.getAccessible();
        else
            return false;
    }

    /*
     * @see com.hp.mw.j2ee.containers.ejb.persistence.cmp.Home#setAccessible(java.lang.Object, boolean)
     */
    public void setAccessible(Object pk, boolean accessible) {
        EntityEjbBean entity = (EntityEjbBean)cacheGet(pk);

        // Does nothing for a key that is not cached.
        if (entity != null)
            entity.setAccessible(accessible);
    }

    /*
     * @see com.hp.mw.j2ee.containers.ejb.persistence.cmp.Home#getMetaData()
     */
    public MetaData getMetaData() {
        // The home serves as its own MetaData.
        return this;
    }

    /*
     * @see com.hp.mw.j2ee.containers.ejb.persistence.cmp.MetaData#getBeanClassName()
     */
    public String getBeanClassName() {
        // Returns only the class name; getAbstractBeanClass loads the same name as a Class.
        return getDeploymentDescriptor().getEjbClass();
    }

    /*
     * @see com.hp.mw.j2ee.containers.ejb.persistence.cmp.MetaData#getAbstractBeanClass()
     */
    public Class getAbstractBeanClass() throws PersistenceException {
        m_logger.enter(CLASS, "getAbstractBeanClass");
        try {
            return Class.forName(getDeploymentDescriptor().getEjbClass(), true, getEjbClassLoader());
        } catch (ClassNotFoundException e) {
            throw new PersistenceException(e.toString());
        }
    }

    /*
     * @see com.hp.mw.j2ee.containers.ejb.persistence.cmp.MetaData#getBeanName()
     */
    public String getBeanName() {
        m_logger.enter(CLASS, "getBeanName");
        return ((DeploymentDescriptorCommon)getDeploymentDescriptor()).getEjbName();
    }

    /*
     * @see com.hp.mw.j2ee.containers.ejb.persistence.cmp.MetaData#getConcreteBeanClass()
     */
    public Class getConcreteBeanClass() throws PersistenceException {
        m_logger.enter(CLASS, "getConcreteBeanClass");
        try {
            // The concrete class name comes from the persistence manager, not the descriptor, so
            // the manager must already exist.
            String className = m_pm.getConcreteBeanClassName();

            Class clazz = Class.forName(className, true, getEjbClassLoader());
            return clazz;
        } catch (ClassNotFoundException e) {
            throw new PersistenceException(e.toString());
        }
    }

    /*
     * @see com.hp.mw.j2ee.containers.ejb.persistence.cmp.MetaData#getContainerManagedFieldNames()
     */
    public Collection getContainerManagedFieldNames() {
        m_logger.enter(CLASS, "getContainerManagedFieldNames");
        // Copies the descriptor's enumeration into a new Vector so the caller gets a Collection.
        Vector fields = new Vector();
        Object nextObject;

        Enumeration cmpFieldNames = ((EntityDescriptor)getDeploymentDescriptor()).getCmpFieldNames();

        while (cmpFieldNames.hasMoreElements()) {
            nextObject = cmpFieldNames.nextElement();
            fields.add(nextObject);
        }

        return fields;
    }

    /*
     * @see com.hp.mw.j2ee.containers.ejb.persistence.cmp.MetaData#getEnvironment()
     */
    public Map getEnvironment() {
        m_logger.enter(CLASS, "getEnvironment");
        HashMap env = new HashMap();

        Enumeration envEntries = ((DeploymentDescriptorCommon)getDeploymentDescriptor()).getEnvEntries();
        while (envEntries.hasMoreElements()) {
            Object nextObject = null;

            nextObject = ((EnvEntry)envEntries.nextElement()).getEnvEntryName();

            // Each entry's value is fetched again by its name; if two entries share a name, the
            // later put wins.
            env.put(nextObject, ((DeploymentDescriptorCommon)getDeploymentDescriptor()).getEnvEntry((String)nextObject).getEnvEntryValue());
        }

        return env;
    }

    /*
     * @see com.hp.mw.j2ee.containers.ejb.persistence.cmp.MetaData#getHomeImplClass()
     */
    public Class getHomeImplClass() throws PersistenceException {
        m_logger.enter(CLASS, "getHomeImplClass");
        // Returns null when no remote home delegator exists.
        if(m_delegator != null) {
            return m_delegator.getClass();
        } else {
            return null;
        }
    }

    /*
     * @see com.hp.mw.j2ee.containers.ejb.persistence.cmp.MetaData#getHomeInterfaceClass()
     */
    public Class getHomeInterfaceClass() throws PersistenceException {
        m_logger.enter(CLASS, "getHomeInterfaceClass");
        try {
            return Class.forName(getDeploymentDescriptor().getHome(), true, getEjbClassLoader());
        } catch (ClassNotFoundException e) {
            throw new PersistenceException(e.toString());
        }
    }

    /*
     * @see com.hp.mw.j2ee.containers.ejb.persistence.cmp.MetaData#getLocalHomeImplClass()
     */
    public Class getLocalHomeImplClass() throws PersistenceException {
        m_logger.enter(CLASS, "getLocalHomeImplClass");
        if(m_localDelegator != null) {
            return m_localDelegator.getClass();
        } else {
            return null;
        }
    }

    /*
     * @see com.hp.mw.j2ee.containers.ejb.persistence.cmp.MetaData#getLocalHomeInterfaceClass()
     */
    public Class getLocalHomeInterfaceClass() throws PersistenceException {
        m_logger.enter(CLASS, "getLocalHomeInterfaceClass");
        try {
            return Class.forName(getDeploymentDescriptor().getLocalHome(), true, getEjbClassLoader());
        } catch (ClassNotFoundException e) {
            throw new PersistenceException(e.toString());
        }
    }

    /*
     * @see com.hp.mw.j2ee.containers.ejb.persistence.cmp.MetaData#getLocalImplClass()
     */
    public Class getLocalImplClass() throws PersistenceException {
        m_logger.enter(CLASS, "getLocalImplClass");
        try {

            // Returns null when no local entity delegator exists; otherwise it loads the
            // subclass-named delegator class, and any failure becomes a PersistenceException.
            if(m_localEntityDelegator != null) {
                return Class.forName(getLocalProxyDelegatorClassName(), true, getEjbClassLoader());
            } else {
                return null;
            }
        } catch (Exception e) {
            throw new PersistenceException(e.toString());
        }
    }

    /*
     * @see com.hp.mw.j2ee.containers.ejb.persistence.cmp.MetaData#getLocalInterfaceClass()
     */
    public Class getLocalInterfaceClass() throws PersistenceException {
        m_logger.enter(CLASS, "getLocalInterfaceClass");
        try {
            return Class.forName(getDeploymentDescriptor().getLocal(), true, getEjbClassLoader());
        } catch (ClassNotFoundException e) {
            throw new PersistenceException(e.toString());
        }
    }

    /*
     * @see com.hp.mw.j2ee.containers.ejb.persistence.cmp.MetaData#getPrimaryKeyClass()
     */
    public Class getPrimaryKeyClass() throws PersistenceException {
        m_logger.enter(CLASS, "getPrimaryKeyClass");
        try {
            return Class.forName(((EntityDescriptor)getDeploymentDescriptor()).getPrimaryKeyClass(), true, getEjbClassLoader());
        } catch (ClassNotFoundException e) {
            throw new PersistenceException(e.toString());
        }
    }

    /*
     * @see com.hp.mw.j2ee.containers.ejb.persistence.cmp.MetaData#getPrimaryKeyFieldName()
     */
    public String getPrimaryKeyFieldName() {
        m_logger.enter(CLASS, "getPrimaryKeyFieldName");
        return ((EntityDescriptor)getDeploymentDescriptor()).getPrimaryKeyField();
    }

    /*
     * @see com.hp.mw.j2ee.containers.ejb.persistence.cmp.MetaData#getRemoteImplClass()
     */
    public Class getRemoteImplClass() throws PersistenceException {
        m_logger.enter(CLASS, "getRemoteImplClass");

        try {

            // Mirrors getLocalImplClass: null without a remote entity delegator, otherwise it
            // loads the subclass-named delegator class.
            if (m_remoteEntityDelegator != null)
                return Class.forName(getProxyDelegatorClassName(), true, getEjbClassLoader());
            else
                return null;
        }
        catch (Exception e) {
            throw new PersistenceException(e.toString());
        }
    }


    /*
     * @see com.hp.mw.j2ee.containers.ejb.persistence.cmp.MetaData#getRemoteInterfaceClass()
     */
    public Class getRemoteInterfaceClass() throws PersistenceException {
        m_logger.enter(CLASS, "getRemoteInterfaceClass");
        try {
            // Reads the remote interface name from m_dd directly rather than through
            // getDeploymentDescriptor().
            return Class.forName(m_dd.getRemote(), true, getEjbClassLoader());
        } catch (ClassNotFoundException e) {
            throw new PersistenceException(e.toString());
        }
    }

}
