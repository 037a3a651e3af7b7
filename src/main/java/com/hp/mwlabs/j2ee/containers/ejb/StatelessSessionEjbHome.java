/*
 * Home for stateless session beans that keeps a pool of container objects and gives clients shared
 * references rather than a new object per create. start builds the pool, whose object manager
 * calls createContainerImplementation for each instance, and stop shuts the pool down, so start
 * must run before any acquire, release or stop. Each new instance gets the remote delegator and
 * its context, then one no-argument ejbCreate, which runs outside any caller transaction and
 * inside this home's naming context. Client create calls only check access and return the shared
 * reference, and a failed acquire marks the current transaction rollback-only.
 */
package com.hp.mwlabs.j2ee.containers.ejb;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.common.util.objectpool.ObjectPoolException;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.DeploymentDescriptorCommon;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.transaction.Transaction;

public abstract class StatelessSessionEjbHome extends SessionEjbHome
{

    /**
     * Given to every container object this home creates and returned by getRemoteDelegator.
     */
    protected EJBObject m_remoteDelegator = null;
    /**
     * Returned unchanged by every local create.
     */
    protected EJBLocalObject m_localObjectDelegator = null;
    /**
     * Null until start runs.
     */
    protected ContainerImplObjectPoolService m_pool;

    protected String m_remoteImplClassName = null;
    protected String m_beanInstanceClassName = null;

    protected static Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();
    private static final String CLASS = StatelessSessionEjbHome.class.getName();

    // initializes the pool 
    public void start() 
    {
        try
        {
            m_pool = new ContainerImplObjectPoolService(new StatelessSessionObjectManager(this),this);
        }
        catch (EjbContainerException e)
        {
            m_logger.warn("cannotInitPool", e);
            // A pool that cannot be built stops the home from starting; the cause is only logged.
            throw new EjbContainerSystemException("Cannot initialize pool for home " + this);
        }
    }

    /**
     * @see com.hp.mwlabs.j2ee.containers.ejb.EjbHome#onBeforeRemove(EjbBean)
     */
    public boolean onBeforeRemove(EjbBean ejbObject)
    {
        m_logger.enter("StatelessSessionEjbHome", "onBeforeRemove");
        // to ensure that there is no reference left over for the dying bean
        SessionEjbContext sessionContext = ((SessionEjbBean)ejbObject).getSessionEjbContext();
        // Transaction methods on the context are made unavailable before the superclass removal
        // proceeds.
        sessionContext.setTxMethodsAccessible(false);

        return super.onBeforeRemove(ejbObject);
    }


    public EJBObject getRemoteForClient() 
    {
        return m_referenceGenerator.getReference(this); 
    }


    protected EJBLocalObject getLocalForClient() 
    {
        return m_localObjectDelegator;
    }

    public void returnPooledContainerImplementation(StatelessSessionEjbBean bean)
    {
        try
        {
            // A failed release is only logged; the caller sees no error.
            m_pool.release(bean);
        }
        catch (ObjectPoolException e)
        {
            m_logger.warn("cannotReturnBean", e);
        }
    }

    public StatelessSessionEjbBean getPooledContainerImplementation() throws RemoteException
    {
        try
        {
            return (StatelessSessionEjbBean) m_pool.acquire();
        }
        catch (ObjectPoolException e)
        {
            m_logger.warn("cannotGetBean", e.toString());
            try
            {
                // The caller's transaction, if any, is marked rollback-only so work around the
                // failed call cannot commit; a failure to do so is only logged before the
                // RemoteException is thrown.
                Transaction tx = ServiceRepository.getTransactionManager().getTransaction();
                if (tx != null)
                {
                    tx.setRollbackOnly();
                }
            }
            catch (Exception e2)
            {
                m_logger.warn("exceptionRaised", e2.toString());
            }
            throw new RemoteException("Could not acquire container implementation");
        }

    }

    public StatelessSessionEjbBean createContainerImplementation() throws CreateException
    {
        try
        {
            StatelessSessionEjbBean ejbObject = (StatelessSessionEjbBean)createEJBObject(m_beanInstanceClassName,m_remoteImplClassName);
            // Every pooled object shares the one remote delegator.
            ejbObject.setDelegator(m_remoteDelegator);

            Transaction tx = null;

            try
            {
                // ejbCreate runs with this home's naming context set; the finally below unsets it
                // and resumes any suspended transaction on every path.
                ServiceRepository.getJndiContextManager().setContext(this);

                ejbObject.createContext();

                // invoke the no-argument ejbCreate on the bean instance
                Object bean = ejbObject.getBeanInstance();
                Class clazz = bean.getClass();
                Class[] classes = new Class[0];
                Method method = null;

                try
                {
                    // getMethod finds only a public ejbCreate taking no arguments.
                    method = clazz.getMethod("ejbCreate", classes);
                }
                catch (NoSuchMethodException ne)
                {
                    m_logger.warn("cannotCreate");
                    throw new EjbContainerSystemException("ejbCreate with no arguments missing in bean instance class definition.");
                }
                Object[] args = new Object[0];

                try
                {
                    // The caller's transaction is suspended so ejbCreate runs without one; tx
                    // stays null when there was none or suspension threw, and then nothing is
                    // resumed.
                    tx = ServiceRepository.getTransactionManager().suspend();
                    method.invoke(bean,args);
                }
                catch (InvocationTargetException ite)
                {
                    throw new EjbContainerSystemException("StatelessSessionEjbHome.createContainerImplementation: Unable to invoke ejbCreate method on bean instance.");
                }
                catch (IllegalAccessException iae)
                {
                    throw new EjbContainerSystemException("StatelessSessionEjbHome.createContainerImplementation: Unable to invoke ejbCreate method on bean instance.");
                }
            }
            finally
            {
                ServiceRepository.getJndiContextManager().unsetContext(this);

                if (tx != null)
                {
                    ServiceRepository.getTransactionManager().resume(tx);
                }
            }

            return ejbObject;

        }
        catch (Exception e)
        {
            m_logger.warn("createFailed", e);
            // Failures reaching here are logged and rethrown as a CreateException that carries
            // only the original message.
            throw new CreateException(e.getMessage());
        }
    }

    public EJBObject getRemoteDelegator()
    {
        return m_remoteDelegator;
    }

    /* (non-Javadoc)
     * @see com.hp.mwlabs.j2ee.containers.ejb.EjbHome#stop()
     */
    void stop()
    {
        // Requires start to have run, since the pool is created there.
        m_pool.stopPool();
    }


    /**
     * @see javax.ejb.EJBHome#create()
     */
    public EJBObject remoteCreate() throws RemoteException
    {
        try {
            // Access is checked against the remote home interface; the finally clears the caller
            // context for this EJB name whether the check passes or throws.
            checkAccess("create", new String[0], IEjbServerConstants.REMOTE_HOME_INTF);
            return getRemoteForClient();
        } finally {
            getCurrentSubjectManager().removeCurrentContext(((DeploymentDescriptorCommon) m_dd).getEjbName());
        }
    }


    /**
     * @see javax.ejb.EJBLocalHome#create()
     */
    public EJBLocalObject localCreate() 
    {
        try {
            checkAccess("create", new String[0], IEjbServerConstants.LOCAL_HOME_INTF);
            return getLocalForClient();
        } catch (RemoteException e) {
            // A denied local create surfaces as an unchecked EJBException because this
            // local-interface method declares no checked exceptions.
            throw new EJBException("Access Denied");
        } finally {
            getCurrentSubjectManager().removeCurrentContext(((DeploymentDescriptorCommon) m_dd).getEjbName());
        }
    }
}
