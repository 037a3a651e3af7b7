package com.hp.mwlabs.j2ee.containers.ejb.transaction;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.j2ee.containers.ejb.EjbBean;
import com.hp.mwlabs.j2ee.containers.ejb.EjbContext;
import com.hp.mwlabs.j2ee.containers.ejb.SessionEjbContext;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.DeploymentDescriptorCommon;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.SessionDescriptor;

import java.rmi.RemoteException;

import javax.ejb.SessionSynchronization;
import javax.transaction.Status;
import javax.transaction.SystemException;

/**
 * An interface to receive synchronous callbacks from JTS with respect to a transaction lifecycle. Based on these
 * callbacks, the implementing class forwards the transaction events to the associated session bean when it
 * implements {@link SessionSynchronization}.
 */
public class EjbSessionSynchronization extends EjbSynchronization
{

    /** The logger to use. */
    protected static Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();

    // resource lookups use the entity synchronization's class name
    private final static String CLASS = EjbEntitySynchronization.class.getName();
    
    /** The associated session context. */
    private SessionEjbContext m_sessionContext;
    
    /**
     * Creates an instance with a reset transaction state.
     */
    public EjbSessionSynchronization()
    {
        // reset leaves both the bean and the current transaction null, so this instance starts out
        // not in a transaction.
        reset();
    }
    
    /**
     * The argument is not stored and reset is not called. The session context must still be
     * supplied through setSessionContext.
     */
    public EjbSessionSynchronization(SessionSynchronization ss)
    {
        
    }

    /**
     * Initialize the associated session context.
     *  
     * @param context the SessionContext
     */
    public void setSessionContext(SessionEjbContext context)
    {
        // The other methods here cast and dereference this context, so it must be set before any
        // transaction callback arrives.
        m_sessionContext= context;
    }

    /**
     * Return the bean associated with this utility.
     * 
     * @return the bean, or {@code null} if it is not a stateful bean implementing {@link SessionSynchronization}.
     */
    public SessionSynchronization getSynchBean()
    {
        // The descriptor must be a SessionDescriptor. The result is non-null only for a stateful
        // bean whose instance implements SessionSynchronization.
        EjbBean ejbObject = ((EjbContext) m_sessionContext).hpmw_getEjbObject();
        SessionDescriptor sd = (SessionDescriptor)ejbObject.getDeploymentDescriptor();
        if (ejbObject.getBeanInstance() instanceof SessionSynchronization && sd.isStateful() )
        {
            return (SessionSynchronization) ((EjbContext)m_sessionContext).hpmw_getEjbObject().getBeanInstance();
        }
        return null;
    }

    /**
     * The current transaction is about to complete. Invokes beforeCompletion on the bean if it implements
     * {@link SessionSynchronization}.
     */
    public void beforeCompletion()
    {   
        m_logger.enter(CLASS, "beforeCompletion");
       
        // On a transaction marked rollback-only, the bean's beforeCompletion is skipped and no
        // context is set. If the status cannot be read, processing carries on as if it were not
        // marked.
        try
        {
        	// callbacks are not invoked when the transaction is marked for rollback
        	if(super.m_tm.getStatus() == Status.STATUS_MARKED_ROLLBACK)
        	{
        		m_logger.info("cantInvoke");
        		return;
        	}
        }
        catch(Exception e)
        {
        	m_logger.debug("cantgetTxStatus",e);
        }
        // The bean callback runs inside the bean's component Java context.
        setBeanContext();
        try
        {
        EjbBean saEjbBean = ((EjbContext) m_sessionContext).hpmw_getEjbObject();
        if (saEjbBean.getBeanInstance() instanceof SessionSynchronization)
        {
            try
            {
                ((SessionSynchronization)saEjbBean.getBeanInstance()).beforeCompletion();
            }
            catch(RemoteException e)
            {
                // A RemoteException from the bean is logged and the transaction is marked for
                // rollback.
                m_logger.debug("beforeCompletionError",e);
                try
                {
                    super.m_tm.setRollbackOnly();
                }
                catch(Exception se)
                {
                    m_logger.debug("beforeCompletionError",se);
                }
            }
        }
        }
        finally
        {
       unsetBeanContext();
        }
    }

    /**
     * The container has completed the current transaction, either successfully by a commit or unsuccessfully by a
     * rollback. Invokes afterCompletion on the bean if it implements {@link SessionSynchronization}.
     * 
     * @param status
     *            {@link javax.transaction.Status Status} of the completion.
     */
    public void afterCompletion(int status)
    {
        m_logger.debug("completionStatus", String.valueOf(status));

        // reset runs before the bean callback, so the bean already counts as not in a transaction.
        // The finished transaction is kept for releaseTxConnections.
        reset();
       
        setBeanContext();
        try
        {
        EjbBean saEjbBean = ((EjbContext) m_sessionContext).hpmw_getEjbObject();
        if (saEjbBean.getBeanInstance() instanceof SessionSynchronization)
        {
            // The bean gets true only for STATUS_COMMITTED. Every other status, including an
            // unknown one, is passed as false.
            try
            {
                ((SessionSynchronization)saEjbBean.getBeanInstance()).afterCompletion(status == Status.STATUS_COMMITTED);
            }
            catch(RemoteException e)
            {
                m_logger.debug("beforeCompletionError",e);
            }
        }
        
        // Also clears the transaction recorded on the session context, so both views agree the
        // bean is unbound.
        if(m_sessionContext != null)
            m_sessionContext.setBeanTransaction(null);
        }
        finally
        {
      unsetBeanContext();
        }
    }

    /**
     * Associates the bean with the current transaction and registers this synchronization with it.
     * 
     * @exception RemoteException
     *                if there is no current transaction while the bean is in one, or if the bean is in a different
     *                transaction.
     */
    public void evaluateSynchState() throws RemoteException
    {
        m_logger.enter(CLASS, "evaluateSynchState");

        // Requires a SessionDescriptor. The cast fails for any other descriptor type.
        EjbBean ejbObject = ((EjbContext) m_sessionContext).hpmw_getEjbObject();
        
        SessionDescriptor dd = (SessionDescriptor)ejbObject.getDeploymentDescriptor();
        
        try
        {
            super.m_currentTx = super.m_tm.getTransaction();
        }
        catch (SystemException se)
        {
            m_logger.debug("cantGetTx", se);
        }

        // No current transaction is acceptable only when the bean is unbound. A bound bean called
        // outside its transaction gets a RemoteException.
        if (super.m_currentTx == null)
        {
            m_logger.info("txNull");
            if (super.m_beanTx != null)
            {
                m_logger.info("cantInitiateTx");
                throw new RemoteException(ResourceManager.getString(CLASS, "cantInitiateTx"));
            }
            return;
        }
        else
        {
            if (super.m_beanTx != null)
            {
                // A bean bound to another transaction is rejected. The same transaction is a
                // no-op, so afterBegin runs at most once per transaction.
                if (!super.m_beanTx.equals(super.m_currentTx))
                {
                    m_logger.info("beanInTx");
                    throw new RemoteException(ResourceManager.getString(CLASS, "beanInTx"));
                }
                return;
            }
            
            // Recorded before registering. A registration failure unbinds the bean, skips
            // afterBegin and is thrown to the caller.
            super.m_beanTx = super.m_currentTx;
  
            try
            {
                super.m_currentTx.registerSynchronization(this);
            }
            catch (Exception e)
            {
                m_logger.debug("regSyncError",e);
                super.m_beanTx = null;
                m_sessionContext.setBeanTransaction(null);
                throw new RemoteException(ResourceManager.getString(CLASS, "regSyncError"), e);
            }

           // if the bean implements SessionSynchronization then invoke the afterBegin()
            
            EjbBean saEjbBean = ((EjbContext) m_sessionContext).hpmw_getEjbObject();
            // afterBegin is invoked only after a successful registration. Any exception it throws
            // is logged and not passed on.
            if (saEjbBean.getBeanInstance() instanceof SessionSynchronization)
            {
                try
                {
                    ((SessionSynchronization)saEjbBean.getBeanInstance()).afterBegin();
                }
                catch(Exception e)
                {
                    m_logger.debug("afterBeginError",e);
                }
            }
       }
    }

    /**
     * Determines if the associated bean currently is in a tx.
     * 
     * @return {@code true} indicates that the bean is in a tx.
     */
    public boolean isInTransaction()
    {
        boolean inTransaction = (super.m_beanTx != null); 
        if(inTransaction){
         m_logger.info("inTx");
        }else {
          m_logger.info("notInTx");
        }
        return inTransaction;
    }
    
    /**
     * Each link is null-checked, so this is a no-op when the context, the ejb object or the ejb
     * name is missing.
     */
    private void setBeanContext()
    {
        EjbBean m_ejbObject = null;
        String ejbName = null;
        
        if (m_sessionContext != null)
        {
            m_ejbObject  = ((EjbContext) m_sessionContext).hpmw_getEjbObject();
            if(m_ejbObject != null)
            {
                ejbName = ((DeploymentDescriptorCommon) m_ejbObject.getDeploymentDescriptor()).getEjbName();
                if (ejbName != null)
                {
                    m_ejbObject.getHomeImplementation().setComponentJavaContext();
                }
            }
        }
    }
    
    private void unsetBeanContext()
    {
        EjbBean m_ejbObject = null;
        if (m_sessionContext != null)
        {
            m_ejbObject = ((EjbContext) m_sessionContext).hpmw_getEjbObject();
            m_ejbObject.getHomeImplementation().unsetComponentJavaContext();
        }
    }
    
    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so callers need no
     * throws clause.
     */
    static Class classForName(String className)
    {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
}
