/*
 * Session context for a stateless bean that gets client references through the bean container
 * object set by hpmw_setEjbObject, not the one passed to the constructor. Until that setter is
 * called, getEJBObject and getEJBLocalObject throw IllegalStateException, and getCallerPrincipal
 * refuses calls while the bean is inside ejbRemove.
 */
package com.hp.mwlabs.j2ee.containers.ejb;

import com.hp.mwlabs.j2ee.containers.ejb.transaction.EjbSynchronization;

import java.security.Principal;

import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.SessionBean;

public class StatelessSessionEjbContext extends SessionEjbContext
{

    /**
     * Stays null after construction; only hpmw_setEjbObject assigns it.
     */
    protected EjbBean m_ejbObject = null;

    /**
     * Constructor for StatelessSessionEjbContext.
     * @param ejbObject		reference to corresponding EjbBean
     * @param home			reference to corresponding EjbHome
     * @param synch			synchronization for the session
     */
    public StatelessSessionEjbContext(EjbBean ejbObject, EjbHome home, EjbSynchronization synch)
    {
        super(ejbObject, home,synch);
    }

    /**
     * @see javax.ejb.SessionContext#getEJBObject()
     */
    public EJBObject getEJBObject() throws IllegalStateException
    {
        if(m_ejbObject == null)
        {
            throw new IllegalStateException("EJBObject is null");
        }
        return ((StatelessSessionEjbBean)m_ejbObject).getRemoteForClient();    
    }

    /**
     * @see javax.ejb.SessionContext#getEJBLocalObject()
     */
    public EJBLocalObject getEJBLocalObject() throws IllegalStateException 
    {
        if(m_ejbObject == null)
        {
            throw new IllegalStateException("EJBObject is null");
        }	
        return ((StatelessSessionEjbBean)m_ejbObject).getLocalForClient();
    }

    public void hpmw_setEjbObject(EjbBean ejbObject)
    {	
        m_ejbObject = ejbObject;
    }

    public EjbBean hpmw_getEjbObject()
    {
        return m_ejbObject;
    }

    /**
     * @see com.hp.mwlabs.j2ee.containers.ejb.EjbContext#getBeanInstance()
     */
    public SessionBean getBeanInstance()
    {
        return (SessionBean)(m_ejbObject.getBeanInstance());
    }


    /**
     * @see javax.ejb.EJBContext#getCallerPrincipal()
     */
    public Principal getCallerPrincipal()
    {
        // throw error if called in an illegal context
        if (m_ejbObject != null && ((StatelessSessionEjbBean)m_ejbObject).removing())
        {
            // Thrown only while processRemove is inside ejbRemove; with no bean object set, the
            // superclass decides.
            throw new IllegalStateException("Invalid call during remove");
        }
        return super.getCallerPrincipal();
    }
}
