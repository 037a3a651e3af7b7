/*
 * Container object for one stateless session bean instance on the server, which hands identity
 * checks, client references and naming to its home. Local identity is judged by EJB name alone, so
 * two local objects of the same bean are identical, while remote identity is left to the home's
 * transport reference generator. A flag raised only while processRemove runs ejbRemove lets the
 * context refuse caller-principal requests during removal. Each method call sets the component
 * naming context before the call and resets the session synchronization after it.
 */
package com.hp.mwlabs.j2ee.containers.ejb;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.j2ee.containers.ejb.transaction.EjbSessionSynchronization;
import com.hp.mwlabs.j2ee.containers.ejb.transaction.EjbSynchronization;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
	Implementation class of stateless session beans on the server side. 
**/
public abstract class StatelessSessionEjbBean extends SessionEjbBean implements EjbNameProvider 
{
    protected static Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();
    private static final String CLASS = StatelessSessionEjbBean.class.getName();
    /**
     * True only while processRemove is inside ejbRemove; the context reads it through removing().
     */
    private boolean m_inRemove;

    /* (non-Javadoc)
     * @see javax.ejb.EJBObject#isIdentical(EJBObject)
     */
    public boolean isIdentical(EJBObject obj) throws RemoteException
    {
        m_logger.debug("isIdentical", obj);
        // Null is never identical; otherwise the comparison is left to the home's transport
        // reference generator.
        if (obj == null)
            return false;
        return m_home.getTransportReferenceGenerator().isIdentical(obj, this);
    }

    /* (non-Javadoc)
     * @see javax.ejb.EJBLocalObject#isIdentical(EJBLocalObject)
     */
    public boolean isIdentical(EJBLocalObject obj)
    {
        m_logger.debug("isIdentical", obj);
        if (obj == null)
            return false;

        try
        {
            // An object that is not an EjbNameProvider is not identical; a RemoteException from
            // reading its name becomes an unchecked EJBException because this local-interface
            // method declares no checked exceptions.
            EjbNameProvider enp = (EjbNameProvider)obj;
            return enp.hpmw_getEjbName().equals(hpmw_getEjbName()); 
        }
        catch (ClassCastException cce)
        {
            return false;
        }
        catch (RemoteException re)
        {
            throw new EJBException(re.toString());
        }
    }

    /**
     * @see com.hp.mwlabs.j2ee.containers.ejb.BaseEjbBean#onBeforeMethod(String,String[],int)
     */
    public SessionBean onBeforeMethod(String fullMethodSig, String signature[], int accessLevel) throws RemoteException
    {
        // The component naming context is set before the superclass hook runs.
        m_home.setComponentJavaContext();
        return super.onBeforeMethod(fullMethodSig, signature, accessLevel);
    }

    /**
     * @see com.hp.mwlabs.j2ee.containers.ejb.BaseEjbBean#onAfterMethod(String,String[],int)
     */
    public boolean onAfterMethod(String fullMethodSig, String signature[], int accessLevel) throws RemoteException
    {
        boolean returnValue = super.onAfterMethod(fullMethodSig, signature, accessLevel);
        // The synchronization is reset after the superclass hook, so state from this call does not
        // carry into the next call on the same pooled instance.
        if (m_context != null){
            // we have to reset the synchronization here
            ((EjbSynchronization)((SessionEjbContext)m_context).getSessionSynchronization()).reset();
        }
        return returnValue;
    }

    /**
     * method to request to actually process the remove method
     */
    protected void processRemove() 
    {
        try
        {
            m_inRemove = true;
            // Security checks are off while ejbRemove runs; the finally block restores them and
            // clears the flag even if ejbRemove throws.
            m_home.setComponentJavaContext();
            ((EjbContext)getSessionEjbContext()).allowSecurityChecks(false);
            ((SessionBean)m_eBean).ejbRemove();
        }
        catch (Exception e)
        {
            // Exceptions from ejbRemove are logged at debug level and not rethrown, so the
            // caller's removal sequence continues.
            m_logger.debug("removeException", e);
        }
        finally
        {
            m_inRemove = false;
            m_home.unsetComponentJavaContext();
            ((EjbContext)getSessionEjbContext()).allowSecurityChecks(true);
        }
    }

    public void discardBean()
    {
        // StatelessSessionObjectManager.checkObject refuses to hand out a pooled bean whose
        // isDiscarded reports true.
        m_discardedBean = true;
    }

    protected EjbSessionSynchronization createSessionSynchronization()
    {
        return new EjbSessionSynchronization();
    }

    public EJBObject getRemoteForClient() 
    {
        // References come from the home, so they identify the bean type rather than this
        // particular pooled instance.
        return ((StatelessSessionEjbHome)m_home).getRemoteForClient();
    }


    public EJBLocalObject getLocalForClient() 
    {
        return ((StatelessSessionEjbHome)m_home).getLocalForClient();
    }

    public String hpmw_getEjbName()
    {
        return m_home.getEjbName();
    }

    protected SessionEjbContext sessionContextFactory(EjbBean ejbObject, EjbHome home, EjbSessionSynchronization synch)
    {
        return new StatelessSessionEjbContext(ejbObject, home, synch);
    }
    
    protected void setSessionContext(SessionBean sessionBean) throws RemoteException
    {
        sessionBean.setSessionContext((SessionContext) m_context);
    }
    /**
     * boolean to test if we are in remove
     */
    boolean removing()
    {
        return m_inRemove;
    }

}
