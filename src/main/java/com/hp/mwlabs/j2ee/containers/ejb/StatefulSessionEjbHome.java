/*
 * Manages the life cycle of stateful session beans for one home. Before an EJB object is created,
 * it enforces the configured remote limit. When passivation is enabled and the object count has
 * reached the threshold, it also asks the passivation manager to passivate an instance. Creation
 * registers the bean with the session manager and caches it in EjbObjectHolder under the returned
 * session key, and only then runs ejbCreate, undoing both registrations if ejbCreate fails.
 * Dispatch looks beans up in that local cache first and falls back to the session manager, and
 * purging always clears the cache entry.
 */
package com.hp.mwlabs.j2ee.containers.ejb;

import com.hp.mwlabs.j2ee.containers.ejb.services.EjbSessionException;
import com.hp.mwlabs.j2ee.containers.ejb.util.EjbLogUtil;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.security.auth.Subject;

public abstract class StatefulSessionEjbHome extends SessionEjbHome
{

    public void managePreEJBObjectCreationEvents() throws CreateException
    {			
        /** Enforce max remotes per configuration */
        if (m_maxRemotes > 0 && m_ejbObjectCounter >= m_maxRemotes)
            throw new CreateException("Number of remotes associated with home exceeds maximum specified.");

        PassivationManager pm = PassivationManagerFactory.getPassivationManager();

        if (passivationEnabled()) 
        {
            // With a threshold of 50, passivation is attempted on every create once 50 or more
            // objects are counted, not only at the crossing; this method never changes the object
            // counter itself.
            if (m_ejbObjectCounter >= getConfiguration().getIntProperty("passivationThreshold"))
            {
                // passivate something
                EjbLogUtil.getEjbLogger().debug("passivating");
                boolean wasPassivated = pm.attemptToPassivateInstance(getApplication(), getEjbName(), getEjbClassLoader());
                // When no instance could be passivated, the active-instance count is raised by one
                // instead.
                if (!wasPassivated)
                    m_numberOfActiveInstances++;
            }	
        }

        return;
    }

    protected void managePostEJBObjectCreationEvents (EjbBean bean) {
        return;
    }

    /**
     * This method is used for 'stateful' beans only to create a new
     * session bean and add it to a specific SessionManager.
     * It also handles any errors that may result from a bean which is deployed incorrectly.
     * @param user The security subject
     * @param methodParamTypes The parameters types for creates
     * @param methodParams The parameters for create
     * @exception CreateException Thrown on error
     */
    protected void doSessionEjbCreate(Subject user, String methodParamTypes[], Object methodParams[], EjbBean ejbObject) throws CreateException {

        // Registration comes first so the bean already has a session key and a cache entry when
        // ejbCreate runs; the failure path below relies on that key to undo both.
        addToSession(ejbObject);

        try
        {
            invokeEjbCreate((SessionBean) ejbObject.getBeanInstance(),
                    methodParamTypes, methodParams);
        }
        catch (Exception e)
        {
            try
            {	
                // Undo the session registration; a failure here is only logged so the original
                // exception still reaches the caller.
                ServiceRepository.getSessionManager().removeFromSession(
                        ((StatefulSessionEjbBean) ejbObject).getObjectSessionKey(),
                        getEjbClassLoader());
            }
            catch (Exception ex)
            {
                // exception indicating problems in destroying bean
                EjbHome.m_logger.warn("failedToPurgeSession", ejbObject);
            }
            finally
            {
                // The cache entry is removed even when the session-manager removal above failed.
                EjbObjectHolder.instance().retrieve(((StatefulSessionEjbBean) ejbObject).getObjectSessionKey());
            }

            // A CreateException from ejbCreate passes through unchanged; any other exception is
            // wrapped in an unchecked EJBException.
            if (e instanceof CreateException)
                throw (CreateException)e;
            throw new EJBException(e);
        }
    }

    private void addToSession(EjbBean ejbObject) throws CreateException {
        String sessionKey = null;
        try
        {
            // The session manager issues the key; the idle timeout comes from the sessionTimeout
            // configuration property.
            sessionKey = ServiceRepository.getSessionManager().addToSession((StatefulSessionEjbBean) ejbObject,
                    getConfiguration().getLongProperty("sessionTimeout"));

        }
        catch (EjbSessionException e)
        {
            throw new CreateException("Could not add to session");
        }
        ((StatefulSessionEjbBean) ejbObject).setObjectSessionKey(sessionKey);

        // insert the bean into the local object cache using the session key
        EjbObjectHolder.instance().putByKey(sessionKey, ejbObject);
        return;
    }

    public EjbBean createEJBObject(String beanCls, String contCls) throws RemoteException, CreateException {
        // The session context is built right after the superclass creates the object, so the
        // returned object already carries it.
        EjbBean ejb = super.createEJBObject(beanCls, contCls);
        ((SessionEjbBean)ejb).createContext();
        return ejb;
    }

    public void setConfiguration(EjbConfiguration configuration) {
        // The superclass call comes first so passivationEnabled reads the newly set configuration
        // when deciding whether to register with the passivation manager.
        super.setConfiguration(configuration);
        boolean passivationEnabled = passivationEnabled();

        // add this bean to the passivation manager if it is enabled
        if (passivationEnabled) {
            PassivationManager pm = PassivationManagerFactory.getPassivationManager();
            pm.addHome(getApplication(), getEjbName());
        }
    }

    /**
     * Synchronized on this home so concurrent increments and decrements do not lose updates.
     */
    public synchronized void incrementActiveInstanceCount() {
        m_numberOfActiveInstances++;
    }

    public synchronized void decrementActiveInstanceCount() {
        m_numberOfActiveInstances--;
    }

    public boolean onAfterCreate(String mthSig, String[] methodParams, EjbBean bean) throws RemoteException, CreateException {
        super.onAfterCreate(mthSig, methodParams, bean);

        // A null bean skips passivation registration but the method still reports success.
        if (bean != null) {
            EjbLogUtil.getEjbLogger().debug("addingToPool");
            if (passivationEnabled())
                PassivationManagerFactory.getPassivationManager().addNewBean(getApplication(), getEjbName(),(StatefulSessionEjbBean)bean);
        }
        return true;
    }

    public StatefulSessionEjbBean getBeanContainerImplementationFromSession (String sessionKey) throws EjbSessionException {
        // Goes straight to the session manager, bypassing the local EjbObjectHolder cache.
        return ServiceRepository.getSessionManager().retrieveForDispatch(sessionKey, m_ejbClassLoader);
    }


    public StatefulSessionEjbBean getBeanContainerImplementationForDispatch (String sessionKey) throws EjbSessionException {
        EjbObjectHolder hash = EjbObjectHolder.instance();
        StatefulSessionEjbBean bean = null;
        // The cache check and the fallback load run under the holder's monitor, so two callers of
        // this method for the same key cannot both load and insert; a bean the session manager
        // cannot find is returned as null and not cached.
        synchronized (hash) {
            bean = (StatefulSessionEjbBean) hash.get(sessionKey);  
            if (bean == null) { 
                bean = ServiceRepository.getSessionManager().retrieveForDispatch(sessionKey, m_ejbClassLoader);
                if (bean != null) {
                    hash.putByKey(sessionKey,bean);
                }
            }
        }
        return bean;
    }


    public void purgeFromSession(StatefulSessionEjbBean bean) throws EjbSessionException {
        try {
            ServiceRepository.getSessionManager().removeFromSession(bean.getObjectSessionKey(), m_ejbClassLoader);
        } // assume that we will always purge from the cache ... in the case of an exception
        // safest thing to do as the local object may be in an inconsistent state otherwise
        finally {
            EjbObjectHolder.instance().retrieve(bean.getObjectSessionKey());
        }
    }

    public void updateSession(String sessionKey, StatefulSessionEjbBean bean) throws EjbSessionException {
        ServiceRepository.getSessionManager().updateAfterDispatch(sessionKey,bean); 
    }

    public boolean passivationEnabled () {
        // Read from the configuration on each call, so it follows whichever configuration was set
        // last.
        return getConfiguration().getBooleanProperty("passivationEnabled");
    } 

    public int getPassivationThreshhold () {
        return getConfiguration().getIntProperty("passivationThreshold");
    } 

    void stop () {

    }
}
