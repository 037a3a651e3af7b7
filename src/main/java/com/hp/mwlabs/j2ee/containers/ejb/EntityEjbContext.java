package com.hp.mwlabs.j2ee.containers.ejb;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.j2ee.containers.ejb.transaction.EjbSynchronization;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.EntityContext;
import javax.transaction.UserTransaction;

public class EntityEjbContext extends EjbContext implements EntityContext
{
    // This variable will receive the logger from the channel manager for
    // the ejb Container.
    protected static Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();

    /**
     * Private convenience string used to provide the classname with ResourceManager method calls.
     */
    private static final String CLASS = classForName("com.hp.mwlabs.j2ee.containers.ejb.EntityEjbContext").getName();

    /**
     * Set through hpmw_setEjbObject(). Any EjbBean that is not an EntityEjbBean fails there with a
     * ClassCastException.
     */
    protected EntityEjbBean m_ejbObject = null;

    public EntityEjbContext(EjbBean eb, EjbHome eh, EjbSynchronization synch)
    {
        super(eb, eh, synch);
    }

    /**
     * Return the EJBObject associated with this context.
     * If no EJBObject is defined, throw a IllegalStateException (as per the
     * specification).
     *
     * @return the EJBObject associated with the bean and this context.
     * @exception IllegalStateException - an unchecked runtime exception; may be thrown by
     * a method if the bean requests information from the context that is
     * unavailable or inappropriate.
     *
     */
    public EJBObject getEJBObject()
        throws IllegalStateException
    {
        m_logger.enter(CLASS,"getEJBObject");

        // Checked in order: no bean object, no primary key, entity marked removed. The first two
        // give objNotAccessible, the last objRemoved.
        if (m_ejbObject == null)
        {
            throw new IllegalStateException( ResourceManager.getString(CLASS, "objNotAccessible") );
        }

        Object theKey = null;

        // check if primary key has been set(Entity only)
        if ((theKey = m_ejbObject.hpmw_getPrimaryKey()) == null)
        {
            throw new IllegalStateException( ResourceManager.getString(CLASS, "objNotAccessible") );
        }

        // refuse access once the entity has been marked removed
        if (m_ejbObject.getEntitySynchronization().isMarkedRemoved() || m_ejbObject == null)
        {
            throw new IllegalStateException( ResourceManager.getString(CLASS, "objRemoved") );
        }
        else
        {
            // Get Home container object to populate proxy.
            EntityEjbHome eh = (EntityEjbHome)m_ejbObject.getHomeImplementation();
            try
            {
                // A RemoteException while building the proxy is reported to the bean as a
                // container system exception, not as a remote error.
                return eh.getRemoteForClient(theKey);
            }
            catch(RemoteException re)
            {
                // RMI-IIOP level has problems creating proxy.
                throw new EjbContainerSystemException( ResourceManager.getString(CLASS, "cantCreateProxy") );
            }
        }
    }

    public EJBLocalObject getEJBLocalObject()
		throws IllegalStateException
    {
        m_logger.enter(CLASS,"getEJBObject");

        // Same checks and order as getEJBObject(), but the proxy comes from getLocalForClient and
        // an EJBException is translated instead.
        if (m_ejbObject == null)
        {
            throw new IllegalStateException( ResourceManager.getString(CLASS, "objNotAccessible") );
        }

        Object theKey = null;

        // check if primary key has been set(Entity only)
        if ((theKey = m_ejbObject.hpmw_getPrimaryKey()) == null)
        {
            throw new IllegalStateException( ResourceManager.getString(CLASS, "objNotAccessible") );
        }

        // refuse access once the entity has been marked removed
        if (m_ejbObject.getEntitySynchronization().isMarkedRemoved() || m_ejbObject == null)
        {
            throw new IllegalStateException( ResourceManager.getString(CLASS, "objRemoved") );
        }
        else
        {
            // Get Home container object to populate proxy.
            EntityEjbHome eh = (EntityEjbHome)m_ejbObject.getHomeImplementation();

            		try {
					return eh.getLocalForClient(theKey);
				} catch (EJBException e) {
					//report a failure to create the local proxy
					//as a container error to the client.
					throw new EjbContainerSystemException( ResourceManager.getString(CLASS, "cantCreateProxy") );
				}

        }
    }

    /**
     * Return the primary key associated with the bean.
     * @exception IllegalStateException - an unchecked runtime exception; may be thrown by
     * a method if the bean requests information from the context that is
     * unavailable or inappropriate
     * @return the primary key of the bean.
     */
    public Object getPrimaryKey()
        throws IllegalStateException
    {
        m_logger.info("getPrimaryKeyInfo", m_ejbObject);
        // The two failures use different messages, distinguishing a context with no bean object
        // from a bean with no primary key yet.
        if (m_ejbObject == null)
            throw new IllegalStateException(ResourceManager.getString(CLASS, "noEJBObject"));

        EntityEjbBean theBean = m_ejbObject;
        Object pk = theBean.hpmw_getPrimaryKey();
        if (pk == null)
            throw new IllegalStateException(ResourceManager.getString(CLASS, "noPK"));

        return pk;
    }

    /**
     * The <code>getUserTransaction</code> method is included in the interface
     * for consistency with <code>javax.ejb.SessionContext</code>. Entity
     * beans may not use this method.
     *
     * @exception IllegalStateException Always: an entity bean may not use
     * getUserTransaction().
     * @return the UserTransaction interface.
     */

    public UserTransaction getUserTransaction()
        throws IllegalStateException
    {
        // Always throws, whatever the state of the context.
        throw new IllegalStateException(ResourceManager.getString(CLASS, "getUserTransactionNotAllowed"));
    }

    public void hpmw_setEjbObject(EjbBean eo)
    {
        m_ejbObject = (EntityEjbBean)eo;
    }

    public EjbBean hpmw_getEjbObject()
    {
        m_logger.info("getEjbObjectInfo", m_ejbObject);
        return m_ejbObject;
    }

    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException ex)
        {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
