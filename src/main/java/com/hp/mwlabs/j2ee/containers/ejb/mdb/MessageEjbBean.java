/*
 * Acts as the JMS message listener for one message-driven bean deployment and, through
 * URLContextProvider, supplies that bean's java: naming context. Each onMessage call runs a fixed
 * sequence. It registers this object with the JNDI context manager and takes a bean instance from
 * the MDB bean pool. It then builds the run-as subject if needed, sets up the transaction, runs
 * the bean under Subject.doAs and commits. A failure during delivery marks the instance invalid
 * and rolls back. The finally block then removes the security context, unregisters from JNDI and
 * returns any acquired instance to the pool. setupTxAttribute attaches the JMS session and its XA
 * resource to the transaction attribute.
 */
package com.hp.mwlabs.j2ee.containers.ejb.mdb;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.common.naming.spi.url.URLContextAdapter;
import com.hp.mwlabs.common.naming.spi.url.URLContextManager;
import com.hp.mwlabs.common.naming.spi.url.URLContextProvider;
import com.hp.mwlabs.j2ee.Application;
import com.hp.mwlabs.j2ee.containers.ejb.EjbBeanMarker;
import com.hp.mwlabs.j2ee.containers.ejb.EjbClassLoader;
import com.hp.mwlabs.j2ee.containers.ejb.EjbConfiguration;
import com.hp.mwlabs.j2ee.containers.ejb.EjbContainerException;
import com.hp.mwlabs.j2ee.containers.ejb.EjbContainerSystemException;
import com.hp.mwlabs.j2ee.containers.ejb.ServiceRepository;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.DeploymentDescriptorCommon;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.MessageDrivenEjbDeploymentDescriptor;
import com.hp.mwlabs.j2ee.containers.ejb.security.CurrentSubjectManager;
import com.hp.mwlabs.j2ee.containers.ejb.security.MDBPrivilegedAction;
import com.hp.mwlabs.j2ee.containers.ejb.services.JndiContextManager;
import com.hp.mwlabs.j2ee.containers.ejb.transaction.MessageTransactionAttribute;
import com.hp.mwlabs.j2ee.containers.naming.java.J2EEContextFactory;
import com.hp.mwlabs.j2ee.containers.naming.java.JavaContext;

import java.rmi.RemoteException;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.naming.NamingException;
import javax.security.auth.Subject;

/**
 * The JMS listener is the javax.jms.MessageListener for the Message Driven Bean.
 */
public class MessageEjbBean implements MessageListener, EjbBeanMarker, URLContextProvider {
    private static final String CLASS = MessageEjbBean.class.getName();
    private static Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger(); 

    private MessageDrivenEjbDeploymentDescriptor m_dd = null;
    private MessageTransactionAttribute m_txAttribute = null;
    private Subject m_runAsSubject = null;
    private  Connection m_connection = null;
    private  EjbConfiguration m_ejbConfiguration = null;
  	private JavaContext m_javaContext; 
    private CurrentSubjectManager m_runAsContextManager = null;
    private  BeanPoolKey m_poolKey = null;
    private EjbClassLoader m_classLoader = null;
    private Application m_application = null;
    private JndiContextManager m_jndiContextManager = ServiceRepository.getJndiContextManager();

    public MessageEjbBean(MessageDrivenEjbDeploymentDescriptor dd,
        EjbClassLoader classLoader, EjbConfiguration ejbConfiguration, Application application) {
        m_dd = dd;
        m_classLoader = classLoader;
        m_ejbConfiguration = ejbConfiguration;
        m_txAttribute = dd.getTransactionAttribute();
        try {
		    // The java: context is built once for each listener from the descriptor, the
		    // application, and the repository's user transaction and ORB. A NamingException
		    // becomes an unchecked container error, so construction fails.
		    m_javaContext = J2EEContextFactory.createContext(dd, null, application, 
			                                     ServiceRepository.getUserTransaction(), 
			                                     ServiceRepository.getORB());
        }catch(NamingException ne) {
        	 throw new EjbContainerSystemException(ne.getMessage());
        }
        m_application = application;
        // The key passed to acquireBean identifies instances by application name together with the
        // descriptor's type name.
        m_poolKey = new BeanPoolKey(m_application.getApplicationName(), dd.getTypeName());
    }

    /**
     * Delivers the message to a pooled bean instance.
     * commitOps() is called if there are no exceptions.
     */
    public void onMessage (Message message) {
        m_logger.info("receivedMsg");
        MessageDrivenBeanAdapter instance = null;
        
	    try {
	        // If onBeforeMessage throws, instance stays null here; the outer catch only logs, and
	        // onAfterMessage then skips the pool release.
	        instance = onBeforeMessage();
			if ( instance != null ) {
			    try {
			        // The bean runs under the run-as subject through MDBPrivilegedAction.
			        // commitOps is reached only when that action returns normally, because any
			        // Throwable goes to onNonAppException instead.
			        Subject.doAs(m_runAsSubject, new MDBPrivilegedAction(m_runAsContextManager, instance, 
			                        message, ((DeploymentDescriptorCommon)m_dd).getEjbName()));
                    m_txAttribute.commitOps(instance); 
				}
				catch(Throwable t) {
				    m_logger.warn("runtimeException", t.toString());
				    // roll back tx, etc.
				    onNonAppException(instance, t);
				}
			}
		}
		catch(Throwable tr) {
		    m_logger.warn("onMessageNotCalled", tr.toString());
		}
		finally {
	        // Security teardown runs before onAfterMessage, and both run after success, after a
	        // delivery failure, or after a failed onBeforeMessage.
	        tearDownSecurity();
		    onAfterMessage(instance);
		}
    }

    protected MessageDrivenBeanAdapter onBeforeMessage() throws EjbContainerException {
        
    	//setting the JavaContext :
        m_jndiContextManager.setContext(this);
        
        MessageDrivenBeanAdapter instance = getBeanInstance();
        
        // Security and transaction setup come after instance acquisition, so a pool failure leaves
        // neither of them set up.
        setSecurity();
        
        setupMessageTransaction();
        
        return instance;
    }

    private MessageDrivenBeanAdapter getBeanInstance() throws EjbContainerException {
        try {
            MessageDrivenBeanAdapter instance = (MessageDrivenBeanAdapter)
                MDBManager.getBeanPool().acquireBean(m_poolKey, this);
            return instance;
        }
        catch(EjbContainerException ece) {
            m_logger.warn("cantGetBeanInstance");
            throw ece;
        }
    }

    private void onNonAppException(MessageDrivenBeanAdapter instance, Throwable tr) {
        // clean up
        m_logger.warn("onNonAppException", tr.toString());
        // The instance is flagged invalid before rollback, so it stays flagged even when
        // rollbackOps throws a RemoteException, which is swallowed.
        instance.setValid(false);
        try {
            m_txAttribute.rollbackOps(instance, tr, -1);
        }
        catch(RemoteException re) {} // ignore
    }

    private void onAfterMessage(MessageDrivenBeanAdapter instance) {
        // put bean back to pool
        this.m_jndiContextManager.unsetContext(this);
        
        // Instance is null when acquisition failed, so there is nothing to release.
        if ( instance != null ) releaseBeanToPool(instance);
    }

    private void releaseBeanToPool(MessageDrivenBeanAdapter instance) {
        try {
            MDBManager.getBeanPool().releaseBean(instance);
        }
        catch(EjbContainerException ece) {
            // quietly ignore release failure
            m_logger.warn("cantRelease", ece.toString());
        }
    }

    private void setupMessageTransaction() {
        m_logger.enter( CLASS, "setupMessageTransaction");
        try {
            // Runs before delivery of every message; a RemoteException from setupOps is dropped
            // and delivery goes ahead.
            m_txAttribute.setupOps(null, -1);
        }
        catch(RemoteException re) {
            // ignore
        }
    }

    public MessageDrivenEjbDeploymentDescriptor getDeploymentDescriptor() {
        return m_dd;
    }

    public void setupTxAttribute(Session session) {
        m_txAttribute.setSession(session);
        // Each call passes the new session, and the XA resource the JMS service adapter extracts
        // from it, to the one transaction attribute this listener holds.
        m_txAttribute.setXAResource(MDBManager.getJmsServiceAdapter().getXaResourceFromSession(session));
    }

    public void setConnection(Connection conn) {
        m_connection = conn;
    }

    public Connection getConnection() {
        return m_connection;
    }

    public EjbClassLoader getClassLoader() {
        return m_classLoader;
    }

    public EjbConfiguration getConfiguration() {
        return m_ejbConfiguration;
    }

    private void setSecurity() {
        // The subject is built only on the first message; later messages reuse the same subject
        // and CurrentSubjectManager.
        if ( m_runAsSubject == null ) {
            m_runAsContextManager = new CurrentSubjectManager(m_dd);
	        m_runAsSubject = m_runAsContextManager.getRunAsSubject();
       }
    }

    private void tearDownSecurity() {
	    // The manager stays null until setSecurity first runs; if onBeforeMessage failed before
	    // that, there is no context to remove.
	    if ( m_runAsContextManager != null )
	        m_runAsContextManager.removeCurrentContext(((DeploymentDescriptorCommon)m_dd).getEjbName());
    }

    /*
     * @see com.hp.mwlabs.common.naming.spi.url.URLContextProvider#getAdapter(com.hp.mwlabs.common.naming.spi.url.URLContextManager)
     */
     public URLContextAdapter getAdapter(URLContextManager mgr) {
		URLContextAdapter cntx = null;
		// Only the java scheme is served; any other scheme gets null.
		if(mgr.getScheme().equals("java")){
			cntx = m_javaContext;
		}
		return cntx;
	 }
     
     protected Application getApplication() {
     	return m_application;
     }

    protected boolean isContainerManaged() {
        // Compares against the literal "Container", so any other value, including null, gives
        // false.
        return "Container".equals(m_dd.getTransactionType());
    }
}
