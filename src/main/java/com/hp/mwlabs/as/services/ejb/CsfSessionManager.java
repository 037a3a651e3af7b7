/*
 * Stores stateful session beans in a CSF session manager through one connection opened at
 * construction, identified by a generated instance key and configured by an EJB-specific client
 * profile. Each operation first records a class loader for the current thread on the session
 * owner, whose stream adapters use it to resolve EJB stubs while session data is serialized or
 * deserialized. Beans enter through addToSession, are taken with retrieveForDispatch, are handed
 * back with updateAfterDispatch, and leave through removeFromSession. Idle expiry comes back
 * through the owner, which removes the bean, and session manager failures are rethrown as
 * EjbSessionException carrying only the message.
 */
package com.hp.mwlabs.as.services.ejb;

import com.hp.mw.as.session.SessionEvent;
import com.hp.mw.as.session.SessionEventListener;
import com.hp.mw.as.session.SessionInfo;
import com.hp.mw.as.session.SessionManagerConnection;
import com.hp.mw.as.session.SessionManagerException;
import com.hp.mw.as.session.SessionOwner;
import com.hp.mw.as.session.SessionSerializationFilterProvider;
import com.hp.mw.as.session.config.ClientProfile;
import com.hp.mw.as.session.config.DefaultClientProfile;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.common.io.ObjectInputStreamAdapter;
import com.hp.mwlabs.common.io.ObjectOutputStreamAdapter;
import com.hp.mwlabs.j2ee.containers.ejb.EjbClassLoader;
import com.hp.mwlabs.j2ee.containers.ejb.EjbObjectHolder;
import com.hp.mwlabs.j2ee.containers.ejb.ServiceRepository;
import com.hp.mwlabs.j2ee.containers.ejb.StatefulSessionEjbBean;
import com.hp.mwlabs.j2ee.containers.ejb.services.EjbSessionException;
import com.hp.mwlabs.j2ee.containers.ejb.services.SessionManager;
import com.hp.mwlabs.j2ee.containers.io.EJBStubReplacement;

import java.io.IOException;

public class CsfSessionManager implements SessionManager {
    
    private static Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();
    com.hp.mw.as.session.SessionManager m_sessionManager; // CSF Session Manager
    ClientProfile m_ejbProfile;  
    String m_ejbSessionManagerId;
    SessionManagerConnection m_connection;
    BeanSessionOwner m_beanOwner;
    
    static class EjbClientProfile extends DefaultClientProfile {

        private final CsfSessionManager owner;
        
        public EjbClientProfile(CsfSessionManager owner) {
            
            this.owner = owner;
            //set the ClientProfile & DefaultClientProfile attributes
            setName("ejbProfile");
            setDefaultSessionMaxIdle(-1L);
            setDefaultSessionLifetime(-1L);
            setDefaultSessionWeight(0.0);
            
            // session event notifications
            setNotifyOnExpire(true);
            // Expiry is the only notification switched on, and it reaches sessionIdleExpired
            // below; invalidation and extinction callbacks stay off.
            setNotifyOnExtinction(false);
            setNotifyOnInvalidation(false);
            setSuppressNotificationsOnLockedSessions(true);
            
            // out of band access to session
            setGetFindsExpiredSessions(false);

            // side effects of in band session accesses
            setAccessSessionOnCreate(true);
            setAccessSessionOnUpdate(true);
            setAccessSessionOnRead(false);
            setRemoveSessionOnExpiration(true);
            setRemoveSessionOnExtinction(true);
            
        }
        
    }
    
    /**
     * Acts as session owner, event listener and serialization filter in one. The session manager
     * sees a constant owner name plus this manager's instance key, and gets the stream adapters
     * and class loader from here.
     */
    class BeanSessionOwner implements SessionOwner, 
        SessionEventListener, SessionSerializationFilterProvider {
        
        private Logger m_innerLogger = LogChannelFactory.getChannel().getLogger();
        
        /**
         * Holds the class loader per thread, so concurrent calls for beans with different class
         * loaders each resolve classes with their own. It is set before every connection call and
         * not cleared afterwards.
         */
        ThreadLocal m_loader = new ThreadLocal();
        
        private final ObjectOutputStreamAdapter OUTPUT_ADAPTER = new ObjectOutputStreamAdapter() {
            public Object replaceObject(Object o) throws IOException {
                try {
                    // Swaps the object for its EJBStubReplacement form via the ORB.
                    // ClassNotFoundException is rewrapped because replaceObject may only throw
                    // IOException.
                    return EJBStubReplacement.getReplacement(o, ServiceRepository.getORB());
                }
                catch (ClassNotFoundException e) {
                    throw new IOException(e.getMessage());
                }
            }
        };
        
        private final ObjectInputStreamAdapter INPUT_ADAPTER = new ObjectInputStreamAdapter() {
            public Object resolveObject(Object o) throws IOException {
                try {
                    // Resolves replacements with the loader stored for the current thread, so
                    // setOwnerClassLoader must run first on that thread or the loader passed is
                    // null.
                    return EJBStubReplacement.resolveReplacement(o, (ClassLoader)m_loader.get(), ServiceRepository.getORB());
                }
                catch (ClassNotFoundException e) {
                    throw new IOException("Could not load class due to " + e);
                }
            }
        };
        
        public BeanSessionOwner() { }
        
        public void setOwnerClassLoader(ClassLoader loader) {
            m_loader.set(loader);
        }
        
        public String getOwnerName() {
            return "EJB_SESSION_MANAGER_NAME";
        }
        
        /**
         * Returns the key generated in the constructor; the owner name itself is constant.
         */
        public String getOwnerInstanceId() {
            return m_ejbSessionManagerId;
        }
        
        /**
         * @return the class loader set for the current thread, used for subsequent
         * serialization or deserialization
         */
        public ClassLoader getOwnerClassLoader() {
            return (ClassLoader)m_loader.get();
        }
        
        /**
         * Called on idle expiry. The session id is the key used to fetch the bean from
         * EjbObjectHolder, and the bean is then removed. A removal exception is only logged, so it
         * doesn't propagate into the session manager's expiry handling.
         */
        public void sessionIdleExpired(SessionEvent event) {
            SessionInfo info = (SessionInfo)event.getSource();
            String sessionId = info.getId();
            StatefulSessionEjbBean bean = (StatefulSessionEjbBean)EjbObjectHolder.instance().retrieve(sessionId);
            try {
                bean.processRemove();
            } catch (Exception e) {
                m_innerLogger.warn("removeException", e);
            }
        }
        
        public void sessionInvalidated(SessionEvent event) {
            // do nothing
        }
        
        public void sessionPassivated(SessionEvent event) {
            // do nothing
        }
        
        public void sessionActivated(SessionEvent event) {
            // do nothing
        }
        
        
        
        /**
         * @return ObjectInputStreamAdapter
         */
        public ObjectInputStreamAdapter getOwnerInputAdapter() {
            return INPUT_ADAPTER;
        }
        
        /**
         * @return ObjectOutputStreamAdapter
         */
        public ObjectOutputStreamAdapter getOwnerOutputAdapter() {
            return OUTPUT_ADAPTER;
        }
        
    }
    
    public CsfSessionManager(com.hp.mw.as.session.SessionManager sessionManager) throws EjbSessionException {
        m_sessionManager = sessionManager;
        m_ejbSessionManagerId = m_sessionManager.generateKey("");
        m_ejbProfile = new EjbClientProfile(this);        
        m_beanOwner = new BeanSessionOwner();
        try {
            // Any failure while opening the connection, not only SessionManagerException, is
            // rewrapped as EjbSessionException with its message.
            m_connection = m_sessionManager.getConnection(m_beanOwner, m_ejbProfile);
        } catch (Exception e) {
            throw new EjbSessionException(e.getMessage());
        }
    }
    
    public String addToSession(StatefulSessionEjbBean bean, long timeout) throws EjbSessionException {
        String sessionKey = null;
        
        try {
            // The loader comes from the bean's home, so serializing the bean during the add uses
            // the bean's own classes.
            m_beanOwner.setOwnerClassLoader(getClassLoader(bean));
            SessionInfo info = m_connection.createSessionInfo(bean);
            // timeout becomes this session's maximum idle time and overrides the profile default.
            info.setMaxIdleTime(timeout);
            // addSession returns the stored info, and its id is the key callers pass to every
            // later call.
            info = m_connection.addSession(info);
            sessionKey = info.getId();
        }
        catch (SessionManagerException sme) {
            throw new EjbSessionException(sme.getMessage());
        }
        return sessionKey;
    }
    
    private EjbClassLoader getClassLoader(StatefulSessionEjbBean bean) {
        return bean.getHomeImplementation().getEjbClassLoader();
    }
    
    public StatefulSessionEjbBean retrieveForDispatch(String sessionKey, EjbClassLoader loader) throws EjbSessionException {
        StatefulSessionEjbBean bean = null;
        
        try {
            m_beanOwner.setOwnerClassLoader(loader);
            SessionInfo info = m_connection.acquireSession(sessionKey);
            // A null info from acquireSession makes this method return null instead of throwing.
            if ( info != null ) {
                bean = (StatefulSessionEjbBean)info.getSessionObject();
            }
        }
        catch (SessionManagerException sme) {
            throw new EjbSessionException(sme.getMessage());
        }
        return bean;
    }
    
    public void updateAfterDispatch(String sessionKey, StatefulSessionEjbBean bean) throws EjbSessionException {
        try {
            m_beanOwner.setOwnerClassLoader(getClassLoader(bean));
            // Builds a fresh info that carries the key and the possibly changed bean, then
            // releases it. This releases the session acquired in retrieveForDispatch under the
            // same key.
            SessionInfo info = m_connection.createSessionInfo(sessionKey, bean);
            m_connection.releaseSession(info);    
        } catch (SessionManagerException sme) {
            throw new EjbSessionException(sme.getMessage());
        }
    }


    public void removeFromSession(String sessionKey, ClassLoader loader) throws EjbSessionException {
        try {
            // The loader is recorded before invalidation like every other call, so any adapter use
            // during it resolves classes through this loader.
            m_beanOwner.setOwnerClassLoader(loader);
            m_connection.invalidateSession(sessionKey);
        }
        catch (SessionManagerException sme) {
            throw new EjbSessionException(sme.getMessage());
        }
    }
}
