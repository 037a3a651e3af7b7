package com.hp.mwlabs.j2ee.containers.ejb.mdb.serversession;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.common.util.objectpool.DefaultObjectDescription;
import com.hp.mwlabs.common.util.objectpool.ObjectDescription;
import com.hp.mwlabs.common.util.objectpool.ObjectManager;
import com.hp.mwlabs.common.util.objectpool.ObjectPoolEntry;
import com.hp.mwlabs.common.util.objectpool.ObjectPoolException;
import com.hp.mwlabs.common.util.objectpool.ObjectPoolService;
import com.hp.mwlabs.common.util.objectpool.ObjectRequest;
import com.hp.mwlabs.j2ee.Application;
import com.hp.mwlabs.j2ee.containers.ejb.EjbClassLoader;
import com.hp.mwlabs.j2ee.containers.ejb.EjbConfiguration;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.MessageDrivenEjbDeploymentDescriptor;
import com.hp.mwlabs.j2ee.containers.ejb.mdb.MessageEjbBean;
import com.hp.mwlabs.j2ee.containers.ejb.services.ExecutorManager;

/**
 * This class implements a ObjectManager. It knows how to create, destroy,
 * and check for the health of a ServerSession object.
 */
public class ServerSessionPoolManager
    implements ObjectManager
{
    private ExecutorManager             m_executor         = null;
    private ObjectPoolService           m_pool             = null;
    private MessageDrivenEjbDeploymentDescriptor m_dd      = null;  
    private EjbClassLoader              m_classLoader      = null;	      
    private EjbConfiguration            m_config           = null;
    private Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();
	private Application m_application = null;
        
	/**
	 * Creates a manager for the server sessions of a message driven bean.
	 */
    public ServerSessionPoolManager(ExecutorManager executor,                                                MessageDrivenEjbDeploymentDescriptor dd,
											 EjbClassLoader classLoader, EjbConfiguration ejbConfiguration,
											 Application application)
    {
        m_executor = executor;        
        m_dd = dd;
        m_classLoader = classLoader;
        m_config = ejbConfiguration;  
		m_application = application;
    }
    /**
     * Creates a server session object.
     *
     * @pre true      
     * @post true
     *
     * @param objectRequest contains information used to create an object
     * @return the description wrapping the ServerSession object
     * @throws ObjectPoolException
     */
	public ObjectDescription createObject(ObjectRequest objectRequest)
		throws ObjectPoolException
	{        
        m_logger.enter(CLASS, "creatingObject");
		// Each session gets its own new MessageEjbBean, so pooled sessions never share a bean.
		// m_pool is read here, so a session created before setObjectPool is called receives null.
		ServerSession serverSession =  new ServerSession(m_executor, new MessageEjbBean(m_dd, m_classLoader, m_config, m_application), m_pool);
		return new DefaultObjectDescription(serverSession, "Server Session", null, 1, 0L);
	}
	/**
     * checks for the health of a ServerSession object.
     *
     * @pre true      
     * @post true
     *
     * @param entry - contains information about the object
     * @return true if serverSession is valid, false otherwise
     */	
	public boolean checkObject(ObjectPoolEntry entry)
	{
		// The cast assumes the pool hands back the ObjectDescription made by createObject. Any
		// other entry type throws ClassCastException.
		return ((ServerSession)((ObjectDescription)entry).getObject()).isValid();         
	}
	/**
     * Destroys a serverSession object.
     *
     * @pre true      
     * @post true
     *
     * @param entry
     */	
    public void destroyObject(ObjectPoolEntry entry)
    {
        // A description holding no object is treated as already destroyed, and destroy is skipped.
        ServerSession ss = (ServerSession) ((ObjectDescription)entry).getObject();
        if (ss != null)
        {
            ss.destroy();
        }
    }
    /**
     * sets the object pool service
     *
     * @pre true      
     * @post true
     *
     * @param pool
     */	    
    public void setObjectPool(ObjectPoolService pool)
    {
        // This must be set before the pool creates its first object, because createObject passes
        // m_pool to every new session.
        m_pool = pool;
    }    
    private static final String CLASS =
   	    ServerSessionPoolManager.class.getName();
}
