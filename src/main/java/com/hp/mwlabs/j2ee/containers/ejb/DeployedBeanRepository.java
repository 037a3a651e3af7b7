package com.hp.mwlabs.j2ee.containers.ejb;

import com.hp.mwlabs.j2ee.Application;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * This repository is used to lookup a bean home at runtime given the application and ejb name or the application and
 * advertised name. It provides secondary indicies into an ApplicationBeanRepository.
 *
 */
public class DeployedBeanRepository {
    private static final String DEFAULT_APPLICATION_NAME = "NameService";
    /**
     * Maps each Application to its ApplicationBeanRepository and is guarded by the class lock. The
     * listener list is guarded by its own monitor.
     */
    private static HashMap      m_repositories = new HashMap();
    private static ArrayList    m_deploymentListeners = new ArrayList();

    /**
     * Register a Deployment Listener.
     */
    public static void registerDeploymentListener(DeploymentListener listener) {
        synchronized (m_deploymentListeners) {
            m_deploymentListeners.add(listener);
        }
    }

    /**
     * @param application application to use
     * @param ejbName name to use for the ejb
     * @param ejbHome ejb home to associate with application and ejb name
     */
    public static void put(Application application, String ejbName, EjbHome ejbHome) {
        // The home is registered under both its ejb name and advertised name before listeners are
        // told, so a listener can already look it up.
        getApplicationRepository(application).put(ejbName, ejbHome.getAdvertisedName(), ejbHome);

        broadcastDeploymentToListeners(application, ejbName, ejbHome);
    }

    public static EjbHome getByEjbName(Application application, String ejbName) {
        return (EjbHome)getApplicationRepository(application).getByEjbName(ejbName);
    }

    /**
     * @param application application to find the bean in
     * @param advertisedName name of bean to find
     */
    public static EjbHome getByAdvertisedName(Application application, String advertisedName) {
        return (EjbHome)getApplicationRepository(application).getByAdvertisedName(advertisedName);
    }

    public static Set advertisedNames(Application application) {
        return getApplicationRepository(application).getAdvertisedNames();
    }

    /**
     * Returns the repository of the application, creating it on first use.
     */
    private static synchronized ApplicationBeanRepository getApplicationRepository(Application application) {
        // Creates the repository on first access, so an unknown application gets an empty
        // repository instead of a failure. Synchronization stops two threads creating two
        // repositories for one application.
        if (m_repositories.get(application) == null) {
            m_repositories.put(application, new ApplicationBeanRepository());
        }

        return (ApplicationBeanRepository)m_repositories.get(application);
    }

    private DeployedBeanRepository() {
    }

    /**
     * Notify all Deployment Listeners
     */
    private static void broadcastDeploymentToListeners(Application application, String ejbName, EjbHome ejbHome) {
        Collection      listeners;
        DeploymentListener  listener;

        synchronized (m_deploymentListeners) {
            // Listeners are copied under the lock and called outside it. A listener can therefore
            // register another listener without a ConcurrentModificationException, but the new one
            // misses the current event.
            listeners = (Collection)m_deploymentListeners.clone();
        }

        Iterator iter = listeners.iterator();
        for (;iter.hasNext();) {
            // Any Throwable, including Errors, is dropped so the remaining listeners still run.
            try {
                listener = (DeploymentListener)iter.next();
                listener.beanDeployed(application, ejbName, ejbHome);
            }
            catch (Throwable t) {
                // Catch everything.  If a Deployment Listener blows up, we don't want to care.
            }
        }
    }

    static synchronized void flush() {
        flushApplicationRepositories(m_repositories.values());
    }

    /**
     * Each repository is flushed and then removed through the values iterator, leaving the map
     * empty. Later lookups create fresh repositories.
     */
    private static void flushApplicationRepositories(Collection applicationRepositories) {
        Iterator iter = applicationRepositories.iterator();
        for (; iter.hasNext();) {
            ((ApplicationBeanRepository)iter.next()).flush();
            iter.remove();
        }
    }

    /**
     * Only notifies listeners. The bean's entries stay in its application repository.
     */
    static synchronized void beanRemoved(Application application, String ejbName) {

        Collection      listeners;
        DeploymentListener  listener;

        synchronized (m_deploymentListeners) {
            listeners = (Collection)m_deploymentListeners.clone();
        }

        Iterator iter = listeners.iterator();
        for (;iter.hasNext();) {
            try {
                listener = (DeploymentListener)iter.next();
                listener.beanUndeployed(application, ejbName);
            }
            catch (Throwable t) {
                // Catch everything.
            }
        }
    }

}
