package com.hp.mwlabs.j2ee.containers.ejb.transaction;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.j2ee.containers.ejb.ServiceRepository;

import javax.jms.Session;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;

/**
 * Provides functionality to support the execution of {@link javax.ejb.MessageDrivenBean MessageDrivenBean} within an
 * EJB container. It acts as the {@link com.hp.mwlabs.j2ee.containers.ejb.transaction.TransactionAttribute
 * TransactionAttribute} adapter for <code>MessageDrivenBean</code> interaction and holds the JMS session and the XA
 * resource associated with an invocation.
 * 
 * Specialization of this class provides specific handling for <code>MessageDrivenBean</code> invocations for the various
 * {@link TransactionAttribute transaction types}.
 */
public abstract class MessageTransactionAttribute extends TransactionAttribute
{
    /** The default logger instance for this class. */
    private static Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();
    
    /**
     * The m_tm field below hides that of TransactionAttribute; both hold the transaction manager of
     * the service repository. The subclasses set the inherited m_transAttribCode, which
     * getTransAttributeCode and toString read.
     */
    private final static String CLASS = MessageTransactionAttribute.class.getName();
    
    /** The instance marshaling the related JMS session. */
    protected Session m_session = null;

    /**
     * The instance marshaling the related XAResources.
     */
    protected XAResource m_xaResource = null;

    /**
     * The transaction manager which is used to interact with an underlying transaction service. The transaction
     * manager instance is acquired from the service repository.
     */
    protected TransactionManager m_tm = ServiceRepository.getTransactionManager();


    /**
     * Used to set the JMS session associated with a supporting <code>MessageDrivenBean</code> invocation.
     * 
     * @param sess
     *            The <code>Session</code> associated with the <code>MessageDrivenBean</code> invocation.
     */
    public void setSession(Session sess)
    {
        // Stored as given and replaces any earlier session. Null is accepted.
        m_session = sess;
    }

    /**
     * Used to set the {@link #m_xaResource XAResource} associated with a supporting
     * <code>MessageDrivenBean</code> invocation.
     * 
     * @param session
     *            the <code>XAResource</code> associated with <code>MessageDrivenBean</code> invocation.
     */
    public void setXAResource(XAResource session)
    {
        // Stored as given and replaces any earlier XA resource. Null is accepted.
        m_xaResource = session;
    }
    
    /* package */ static Class classForName(String className)
    {
        // Turns the checked ClassNotFoundException into a NoClassDefFoundError, so callers need no
        // throws clause.
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
}
