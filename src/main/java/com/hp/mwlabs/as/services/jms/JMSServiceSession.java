package com.hp.mwlabs.as.services.jms;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.jms.XASession;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;

/**
 * Implements wrapper object for Session object.
 */
public abstract class JMSServiceSession implements Session
{

    // Class for getting resource messages 
    private final static String CLASS = JMSServiceSession.class.getName();

    // logger
    private static Logger m_logger = LogChannelFactory.getChannel("jmsLogChannel").getLogger();

    /* Holds actual vendor sessions */
    protected TxToSessionMap m_sessions = null;

    /* XA resource object that wraps an actual vendor XA connection */
    protected XAResource	m_xaResource = null;

    /* XA session if using xa */
    protected XASession     m_xaSession	= null;
    
    /* Connection object that created this session */
    protected JMSServiceConnectionProxy m_proxy = null;
    
    /* Session transaction mode */
    protected boolean m_transacted = false;
    
    /* Session ack mode */
    protected int m_ackMode;
    
    /* Lock guarding tx synchronization registration */
    private Object m_lock = new Object();
    
    /* Flag indicating that this wrapper is wrapper an xa connection */
    protected boolean m_usingXA = false;
    
    /* int indicating how many times this session was enlisted within a transaction */
    protected int m_enlistedCount = 0;
    
    /**
     * Closes this session 
     */
    public synchronized void close() throws JMSException
    {
        // A non-XA session that is still enlisted is left open, and this call does nothing. An XA
        // session is first delisted from the current transaction, then closed.
        if(!isEnlisted() || m_usingXA)
        {
            // Delist resource if enlisted already
            if(isEnlisted())
            {
                this.delistResource();
            }  
            
            // Every vendor session in the map is closed and the map is cleared, so a later
            // getVendorSession would create a new one.
            Collection c = m_sessions.sessions();
            JMSException closeError = null;
            if(c != null)
            {
                // Close all sessions in map
                Iterator<?> i = c.iterator();
                while (i.hasNext())
                {
                    Session sess = (Session)i.next();
                    try
                    {
                        sess.close();
                    }
                    catch(JMSException e)
                    {
                        if(closeError == null)
                        {
                            closeError = e;
                        }
                    }
                }
                
                // Clear out map
                m_sessions.clear();
            }
            
            // If using xa, close underlying xa session
			if(m_xaSession != null)
			{
				// The XA session is closed after the sessions held in the map.
				try
				{
					m_xaSession.close();
				}
				catch(JMSException e)
				{
					if(closeError == null)
					{
						closeError = e;
					}
				}
			}
            
            // Remove this session from connection
            m_proxy.getServiceConnection().removeSession(m_proxy, this);
            
            if(closeError != null)
            {
                throw closeError;
            }
        }
    }
    
    /**
     * Returns actual underlying jms vendor version of this session 
     * @return jms vendor session
     * @throws JMSException
     */
    public Session getActualSession() throws JMSException
    {
    	return m_sessions.getSession();
    }
    
    /**
     * Returns actual jms vendor session.
     */
    protected Session getVendorSession() throws JMSException
    {
    	// If the map holds no session, one is created from the standard connection with this
    	// wrapper's transacted flag and ack mode, and then stored.
    	Session vendorSession = m_sessions.getSession();
        if(vendorSession == null)
        {
            // Create vendor session
            vendorSession = m_proxy.getServiceConnection().createVendorSession(m_transacted,m_ackMode);
            
            // Store vendor session
            m_sessions.putSession(vendorSession);
        }
        
        return vendorSession;
    }

    /**
     * getMessageListener
     * @see javax.jms.Session#getMessageListener()
     */
    public MessageListener getMessageListener() throws JMSException
    {
        return getVendorSession().getMessageListener();
    }

    /**
     * createTextMessage
     * @see javax.jms.Session#createTextMessage()
     */
    public TextMessage createTextMessage() throws JMSException
    {
        return getVendorSession().createTextMessage();
    }

    /**
     * createTextMessage
     * @param text
     * @see javax.jms.Session#createTextMessage(java.lang.String)
     */
    public TextMessage createTextMessage(String text) throws JMSException
    {
        return getVendorSession().createTextMessage(text);
    }

    /**
     * createBytesMessage
     * @see javax.jms.Session#createBytesMessage()
     */
    public BytesMessage createBytesMessage() throws JMSException
    {
        return getVendorSession().createBytesMessage();
    }

    /**
     * createMapMessage
     * @see javax.jms.Session#createMapMessage()
     */
    public MapMessage createMapMessage() throws JMSException
    {
        return getVendorSession().createMapMessage();
    }

    /**
     * createStreamMessage
     * @see javax.jms.Session#createStreamMessage()
     */
    public StreamMessage createStreamMessage() throws JMSException
    {
        return getVendorSession().createStreamMessage();
    }

    /**
     * createObjectMessage
     * @see javax.jms.Session#createObjectMessage()
     */
    public ObjectMessage createObjectMessage() throws JMSException
    {
        return getVendorSession().createObjectMessage();
    }

    /**
     * createObjectMessage
     * @param obj
     * @see javax.jms.Session#createObjectMessage(java.io.Serializable)
     */
    public ObjectMessage createObjectMessage(Serializable obj) throws JMSException
    {
        return getVendorSession().createObjectMessage(obj);
    }

    /**
     * createMessage
     * @see javax.jms.Session#createMessage()
     */
    public Message createMessage() throws JMSException
    {
        return getVendorSession().createMessage();
    }

    /**
     * commit
     * @see javax.jms.Session#commit()
     */
    public void commit() throws JMSException
    {
		// Determine if in global transaction
		Transaction tx = null;
		// If the transaction cannot be read, this is only logged. tx stays null and the local
		// commit goes ahead.
		try
		{
		    tx = JMSProviderService.getTransactionManager().getTransaction();
		}
		catch(SystemException se)
		{
		    m_logger.warn("unableToGetTxInCommit", se);
		}
		
		// Check if transacted session committing within global tx
		if(m_transacted && (tx != null))
		{
			// A transacted session inside a global transaction must leave completion to the
			// transaction manager, so a local commit is refused.
			throw new JMSException(ResourceManager.getString(CLASS, "cantCallLocalCommit"));
		}
        getVendorSession().commit();
    }

    /* 
     * @see javax.jms.Session#rollback()
     */
    public void rollback() throws JMSException
    {
        // Determine if in global tx
		Transaction tx = null;
		try
		{
		    // Same rule as commit: a failed lookup is logged, and a transacted session inside a
		    // global transaction may not roll back locally.
		    tx = JMSProviderService.getTransactionManager().getTransaction();
		}
		catch(SystemException se)
		{
		    m_logger.warn("unableToGetTxInRollback");
		}
		
		// Check if transacted session rolling back within global tx
		if(m_transacted && (tx != null))
		{
			throw new JMSException(ResourceManager.getString(CLASS, "cantCallLocalRollback"));
		}
		
        getVendorSession().rollback();
    }

    /* 
     * @see javax.jms.Session#getTransacted()
     */
    public boolean getTransacted() throws JMSException
    {
		return this.m_transacted;
    }

    /**
     * recover
     * @see javax.jms.Session#recover()
     */
    public void recover() throws JMSException
    {
        getVendorSession().recover();
    }

    /* 
     * @see javax.jms.Session#setMessageListener(javax.jms.MessageListener)
     */
    public void setMessageListener(MessageListener listener) throws JMSException
    {
        getVendorSession().setMessageListener(listener);
    }

    /**
     * run
     * @see javax.jms.Session#run()
     */
    public void run()
    {
    	try
        {
            getVendorSession().run();
        }
        catch (JMSException e)
        {
            m_logger.error("cantRun",e.toString());
        }
    }	
    
    /** 
     * Returns the XA resource of this session
     */
    public XAResource getXAResource()
    {
		return m_xaResource;
	}

    /**
     * If this session is using xa and it is not transacted then we
     * must call commit/rollback at the end of each message delivery.
     */
    protected void commitLocalTxForXAConnection()
    {
        // Only XA sessions that are not transacted need this. Outside a global transaction their
        // work is committed after each send. Any failure is logged, not thrown, so the send still
        // returns normally.
        if(!m_usingXA || m_transacted)
        {
            return;
        }
        
        // Determine if in global transaction
		Transaction tx = null;
		try
		{
		    tx = JMSProviderService.getTransactionManager().getTransaction();
		    if(tx == null)
		    {
				// Commit the local session tx
			    m_logger.debug("doingLocalCommit");
				this.commit();
		    }
		}
		catch(Exception e)
		{
		    m_logger.warn("unableToCommit", e.toString());
		}
		
		return;
    }
    
	/** 
	 * Enlist session's resource with tx manager
	 */
	protected void enlistWithTM() throws JMSException
	{
		// Determine if tx is active for current thread
		TransactionManager tm = JMSProviderService.getTransactionManager();
		JMSServiceConnection conn = m_proxy.getServiceConnection();
		Transaction tx = null;
		
		// Validate tm
		if(tm == null)
		{
			m_logger.warn("TransactionManagerIsNull");
			throw new JMSException(ResourceManager.getString(CLASS, "TransactionManagerIsNull"));
		}
		
		try
		{
			tx = tm.getTransaction();
		}
		catch(SystemException se)
		{
			m_logger.warn("errorGettingTx");
			throw new JMSException(ResourceManager.formatString(CLASS, "errorGettingTx", se.toString()));
		}
		
		// Add resource to tx if there is one
		if(tx != null)
		{
		    // Enlistment runs once per transaction and session pair, so repeated sends in the same
		    // transaction skip all of this.
		    if(!conn.isEnlisted(tx, this))
		    {
			    m_logger.info("enlistingJmsResource");
			    
		        try
			    {
		        	// If non-xa, non-transacted session, we do not want global support
		        	if(!m_usingXA && !m_transacted)
		        	{
		        		m_logger.warn("nonTransactedSession");
		        	}
		        	else
		        	{
						tx.enlistResource(m_xaResource);
		        	}
			        
					// If this connection is not already enlisted with this tx 
					// then register a synchronization with this tx	
			        synchronized(m_lock)
			        {
			            // The synchronization is registered once per connection and transaction.
			            // Only the session that registers it has its enlisted count raised.
			            if (!conn.isEnlisted(tx))
				        {
					        // Register a synchronization hook with the tx
						    tx.registerSynchronization(new TxSynchronization(tx, m_proxy));
						    incrementEnlistedCount();
					    }
			            
					    // Every enlisting session is associated with the transaction, even when
					    // the synchronization already exists.
					    conn.addTxAssociation(tx,this);
			        }

			    }
			    catch(RollbackException re)
			    {
				    // RollbackException means the transaction is already marked rollback-only.
				    m_logger.warn("enlistFailedRollbackOnly");
					throw new JMSException(ResourceManager.formatString(CLASS, "enlistFailed", re.toString()));
			    }
			    catch(SystemException se)
			    {
					m_logger.warn("enlistFailedSystem");
					throw new JMSException(ResourceManager.formatString(CLASS, "enlistFailedSystem", se.toString()));
			    }
		    }
		}
	}
	
	/**
	 * delist resource if thread in tx
	 */
	private void delistResource()
	{
	    try
	    {
		    if(m_usingXA)
		    {
		        TransactionManager tm = JMSProviderService.getTransactionManager();

		        if(tm != null)
		        {
			        Transaction t = tm.getTransaction();
			        
			        if(t != null)
			        {
			            // Get status
			            int status = 0;
			            
			            try
			            {
			                status = t.getStatus();
			            }
			            catch(SystemException se)
			            {
			                m_logger.debug("unableToGetStatus");
			            }
			            
			            // If tx is marked for rollback then delist session with TMFAIL
			            if(status == Status.STATUS_MARKED_ROLLBACK)
			            {
			                // A rollback-only transaction gets TMFAIL; any other status gets
			                // TMSUCCESS.
			                t.delistResource(m_xaResource, XAResource.TMFAIL);
			            }
			            else
			            {
			                t.delistResource(m_xaResource, XAResource.TMSUCCESS);
			            }
			        }
					else
					{
						m_logger.debug("transactionIsNull");
					}
		        }
				else
				{
					m_logger.warn("unableToGetTM");
				}
		    }
	    }
	    catch (Exception e)
		{
			// All errors are swallowed so that close can still release the vendor sessions.
			m_logger.warn("exceptionDuringDelistment", e.toString());
		}
	}
    
    
    /** 
     * Returns whether this session is wrapping an xa session
     * @return truth value
     */
    public boolean isUsingXA()
    {
    	return this.m_usingXA;
    }
    
    /** 
     * Increments enlisted count
     */
    public void incrementEnlistedCount()
    {
    	m_enlistedCount += 1;
    }

    /** 
     * Decrements enlisted count
     */
    public void decrementEnlistedCount()
    {
    	// The counter is not synchronized. It is raised only in enlistWithTM, under m_lock.
    	m_enlistedCount -= 1;
    }
    
    /** 
     * Returns if this session is enlisted within a tx
     * @return truth value
     */
    public boolean isEnlisted()
    {    
    	// Any nonzero value counts as enlisted, negative values included.
    	return (m_enlistedCount != 0);
    }
    
}
