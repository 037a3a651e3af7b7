package com.hp.mwlabs.j2ee.containers.ejb;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.j2ee.containers.ejb.persistence.cmp.Entity;
import com.hp.mw.j2ee.containers.ejb.persistence.cmp.PersistenceException;
import com.hp.mw.j2ee.containers.ejb.persistence.cmp.PersistenceManager;

import java.rmi.RemoteException;

import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.RemoveException;

/**
 * CMP implementation of an Entity bean.
 *
 *
 * @see  EntityEjbBean
 * 
 */
public class CMPEntityEjbBean extends EntityEjbBean implements Entity {

    // Local logger instance
    protected static Logger    m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();


    /**
     * cmpEntityEjbBeanClass has no initializer, so the class cached here during static
     * initialization is kept. CLASS is passed to ResourceManager.formatString along with each
     * message key below.
     */
    private static final String CLASS = (CMPEntityEjbBean.cmpEntityEjbBeanClass == null ?
        (CMPEntityEjbBean.cmpEntityEjbBeanClass = CMPEntityEjbBean.loadClassByName("com.hp.mwlabs.j2ee.containers.ejb.CMPEntityEjbBean")) : CMPEntityEjbBean.cmpEntityEjbBeanClass).getName();


    /**
     * Registers this bean with the persistence manager and then
     * loads it.
     */
    public void load() throws RemoteException {

        // This bean is handed to the persistence manager before super.load() runs. A
        // PersistenceException is logged and rethrown as RemoteException.
        try {
            
            // m_home must be a CMPEntityEjbHome, because every callback in this class casts it.
            PersistenceManager pm = ((CMPEntityEjbHome)m_home).getPersistenceManager();
            
            pm.setBean(this);

            super.load();

        } catch (PersistenceException e) {

            m_logger.warn("SetBeanError", e);

            throw new RemoteException(ResourceManager.formatString(CLASS, "LoadBeanError", e));

        }

    } // end of load()


    /**
     * Does data management and CMP-specific activate processing
     * on this bean.
     * 
     * @see          EntityEjbBean#beanActivate
     */
    protected void beanActivate() throws RemoteException {

        // Each callback follows the same rule: a PersistenceException is logged at warn level and
        // rethrown as a RemoteException whose message comes from ResourceManager under the
        // matching key.
        try {

            ((CMPEntityEjbHome)m_home).getPersistenceManager().activate(this);

        } catch (PersistenceException e) {

            m_logger.warn("activateBeanError", e);

            throw new RemoteException(ResourceManager.formatString(CLASS, "activateBeanError", e));

        } // end try

    } // end of beanActivate()


    /**
     * Does data management and CMP-specific passivate processing
     * on this bean.
     * 
     * @see          EntityEjbBean#beanPassivate
     */
    protected void beanPassivate() throws RemoteException {

        try {
        
            ((CMPEntityEjbHome)m_home).getPersistenceManager().passivate(this);
        
        } catch (PersistenceException e) {
        
            m_logger.warn("passivateBeanError", e);
        
            throw new RemoteException(ResourceManager.formatString(CLASS, "passivateBeanError", e));
        
        }

    } // end of beanPassivate()


    /**
     * Does data management and CMP-specific load processing
     * on this bean.
     * 
     * @see          EntityEjbBean#beanLoad
     */
    protected void beanLoad() throws RemoteException {

        try {
            
            PersistenceManager pm = ((CMPEntityEjbHome)m_home).getPersistenceManager();
            
            pm.load(this);

        } catch (PersistenceException e) {
        
            m_logger.warn("ejbLoadError", e);
        
            throw new RemoteException(ResourceManager.formatString(CLASS, "ejbLoadError", e));

        }

    } // end of beanLoad()


    /**
     * Does data management and CMP-specific store processing
     * on this bean.
     * 
     * @see          EntityEjbBean#beanStore
     */
    protected void beanStore() throws RemoteException {

        try {
            
            ((CMPEntityEjbHome)m_home).getPersistenceManager().store(this);

        } catch (PersistenceException e) {
        
            m_logger.warn("storeError", e);
        
            throw new RemoteException(ResourceManager.formatString(CLASS, "storeError", e));

        }

    } // end of beanStore()


    /**
     * Does data management and CMP-specific unset context processing
     * on this bean.
     * 
     * @see           EntityEjbBean#beanUnsetContext
     */
    protected void beanUnsetContext() throws RemoteException {

        try {
            
            ((CMPEntityEjbHome)m_home).getPersistenceManager().unsetContext(this);

        } catch (PersistenceException e) {
        
            // Log the problem
            m_logger.warn("removeUnsetContextError", e);
        
            // Convert and throw a RemoteException
            throw new RemoteException(ResourceManager.formatString(CLASS, "removeUnsetContextError", e));

        } // end catch(PersistenceException)

    } // end of beanUnsetContext()


    /**
     * Does data management and CMP-specific remove processing
     * on this bean.
     * 
     * @see          EntityEjbBean#beanRemove
     */
    protected void beanRemove() throws RemoveException, RemoteException {

        // Unlike the other callbacks, a failure here is rethrown without being logged first.
        try {

            ((CMPEntityEjbHome)m_home).getPersistenceManager().remove(this);

        } catch (PersistenceException e) {

            throw new RemoteException(ResourceManager.formatString(CLASS, "removeError", e));

        }

    } // end of beanRemove()


  /* Implementation of Entity interface */

    public void setPK(Object pk) throws PersistenceException {
        setPrimaryKey(pk);
    }


    /**
     * The Entity methods forward to the inherited EntityEjbBean accessors for key, bean and
     * context.
     */
    public Object getPK() {
        return hpmw_getPrimaryKey();
    }


    public EntityBean getEntityBean() {
        return (EntityBean)getEJBBean();
    }


    public void setEntityBean(EntityBean bean) throws PersistenceException {
        setEJBBean(bean);
    }


    public EntityContext getEntityContext() {
        return (EntityContext)getEjbContext();
    }


    /**
     * The passed context must be an EntityEjbContext, otherwise the cast fails. It is pointed at
     * this object before it is installed.
     */
    public void setEntityContext(EntityContext context) throws PersistenceException {

        EntityEjbContext currentContext = (EntityEjbContext)getEjbContext();
        EntityEjbContext contextFromBean = (EntityEjbContext)context;

        contextFromBean.hpmw_setEjbObject(this);

        // Only the RemoteException's toString() is kept. Its cause is not chained to the
        // PersistenceException.
        try {
            setContext(contextFromBean);
        } catch (RemoteException e) {
            throw new PersistenceException(e.toString());
        }

    } // end of setEntityContext()
    
    
    static Class cmpEntityEjbBeanClass;

    static Class loadClassByName(String className) {
        
        try {
        
            return Class.forName(className);
            
        } catch (ClassNotFoundException e) {
            
                throw new NoClassDefFoundError(e.getMessage());
        }
    
    } // end of loadClassByName()


} // end of class CMPEntityEjbBean
