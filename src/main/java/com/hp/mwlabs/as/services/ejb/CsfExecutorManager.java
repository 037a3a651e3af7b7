/*
 * Submits EJB container work to an Executor service that is acquired once from the service context
 * at construction. If that acquisition fails, only a warning is logged, and every later execute
 * call throws EjbContainerException; executor failures are rewrapped the same way.
 */
package com.hp.mwlabs.as.services.ejb;

import com.hp.mw.common.util.BasicExecutionContext;
import com.hp.mw.common.util.Executable;
import com.hp.mw.common.util.ExecutionContext;
import com.hp.mw.common.util.ExecutionException;
import com.hp.mw.common.util.Executor;
import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.csf.ServiceContext;
import com.hp.mw.csf.ServiceException;
import com.hp.mwlabs.j2ee.containers.ejb.EjbContainerException;
import com.hp.mwlabs.j2ee.containers.ejb.services.ExecutorManager;

/**
 * Runs EJB container work on the Executor service acquired from the service context.
 */
public class CsfExecutorManager  implements ExecutorManager
{
    private Executor m_executor = null;
    private Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();
    private static final String CLASS = CsfExecutorManager.class.getName();
    /**
     * The same empty BasicExecutionContext instance is passed with every submitted task.
     */
    private ExecutionContext emptyContext = new BasicExecutionContext();

    public CsfExecutorManager(ServiceContext context)
    {
        try
        {
            // A ServiceException here leaves m_executor null, and execute checks for that before
            // each submission.
            m_executor = (Executor) context.acquireService(Executor.class, -1, null);
        }
        catch (ServiceException sre)
        {
            m_logger.warn("unableToAcquireService");
        }
    }

    public void execute(Executable executable)
            throws EjbContainerException
    {
        if (m_executor == null)
        {
            throw new EjbContainerException(ResourceManager.getString(CLASS, "serviceNull"));
        }

        try
        {
            m_executor.execute(executable, emptyContext);
        }
        catch (ExecutionException ee)
        {
            // Only the ExecutionException's string form is kept in the formatted message.
            throw new EjbContainerException(ResourceManager.formatString(CLASS, "caughtException", ee.toString()));
        }
    }
}
