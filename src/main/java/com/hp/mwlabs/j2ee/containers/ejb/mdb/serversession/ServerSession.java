/*
 * Pooled JMS server session that binds a fresh JMS Session to the MDB listener and runs it on the
 * container executor. setSession must be called before start. It installs the listener on the
 * session, gives the session to the listener's transaction setup and builds the task that start
 * hands to the executor. After the session runs, releaseToPool closes it and returns this object
 * to its pool. A failure to execute, close or release clears the valid flag.
 */
package com.hp.mwlabs.j2ee.containers.ejb.mdb.serversession;

import com.hp.mw.common.util.Executable;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.common.util.objectpool.ObjectPoolException;
import com.hp.mwlabs.common.util.objectpool.ObjectPoolService;
import com.hp.mwlabs.j2ee.containers.ejb.EjbContainerException;
import com.hp.mwlabs.j2ee.containers.ejb.mdb.MDBManager;
import com.hp.mwlabs.j2ee.containers.ejb.mdb.MessageEjbBean;
import com.hp.mwlabs.j2ee.containers.ejb.services.ExecutorManager;

import javax.jms.JMSException;
import javax.jms.Session;

/**
 * The ServerSession is a pooled instance that runs its JMS session on the executor
 * and returns itself to the pool afterwards.
 */
public class ServerSession implements javax.jms.ServerSession {
    private Session m_session = null;
    private ExecutorManager m_executor = null;
    private Executable m_runObj = null;
    private MessageEjbBean m_containerListener = null;
    private ObjectPoolService m_pool = null;
    /**
     * Starts true and can only be set to false; no code sets it back.
     */
    private boolean m_isValid = true;
    private Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger(); 
    private static final String CLASS = ServerSession.class.getName();


    public ServerSession(ExecutorManager executor, MessageEjbBean containerListener, ObjectPoolService pool) {
        m_executor = executor;
        m_containerListener = containerListener;
        m_pool = pool;
    }

    public Session getSession() throws JMSException {
        // Callers get the stored session after the JMS service adapter's getActualJmsSession maps
        // it, not the stored object directly.
        return  MDBManager.getJmsServiceAdapter().getActualJmsSession(m_session);
    }

    public void start() {
        try {
	        // m_runObj stays null until setSession has run.
	        m_executor.execute(m_runObj);
	    }
	    catch(EjbContainerException ece) {
	        m_logger.warn("unableToExecute", ece.toString());
            m_isValid = false;
	    }
    }

    protected void setSession(javax.jms.Session session) throws JMSException {
        m_session = session;
        session.setMessageListener(m_containerListener);
        m_containerListener.setupTxAttribute(session);
        m_runObj = new ServerSessionExecutable(session, this);
    }

    protected void releaseToPool() {
        try {
            m_session.close();
        }
        catch(JMSException jmse) {
            m_isValid = false;
        }
        finally {
            // Cleared even when close failed, so a pooled object never keeps a reference to a
            // closed session.
            m_session = null;
            try {
                m_pool.release(this);
            }
            catch(ObjectPoolException ope) {
                m_logger.warn("unableToReleaseToPool", ope.toString());
                m_isValid = false;
            }
        }
    }

    protected void destroy() {
        // Drops the collaborators so the object cannot run again; m_session and m_isValid are left
        // as they are.
        m_runObj = null;
        m_executor = null;
        m_pool = null;
        m_containerListener = null;
    }

    protected boolean isValid() {
        return m_isValid;
    }
}
