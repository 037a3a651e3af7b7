/*
 * Wraps a vendor JMS Connection for the service's pool and records which sessions each client
 * proxy has opened and which sessions are enlisted in each transaction. Subclasses supply vendor
 * sessions and the XA close. On close, this class decides whether the connection is really closed
 * or only has its proxy's unenlisted sessions closed before going back to the pool. Per-proxy
 * session lists and the session count are guarded by the connection's own lock, while transaction
 * associations use the separate m_transactions lock.
 */
package com.hp.mwlabs.as.services.jms;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.as.services.jms.config.JMSConnectionConfig;
import com.hp.mwlabs.common.util.objectpool.ObjectPool;
import com.hp.mwlabs.common.util.objectpool.ObjectPoolException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import javax.jms.Connection;
import javax.jms.ConnectionMetaData;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.transaction.Transaction;

public abstract class JMSServiceConnection
{

  /**
   * Max-sessions value meaning no limit; the session checks below compare against -1 directly.
   */
  public static final int UNLIMITED = -1;

  private static Logger m_logger = LogChannelFactory.getChannel("jmsLogChannel").getLogger();
  private static final String CLASS = JMSServiceConnection.class.getName();
  protected Connection m_standardConn;
  protected JMSConnectionConfig m_config = null;
  /**
   * Rises in addSessionToProxyList and falls in removeSession, separately from the per-proxy
   * lists.
   */
  private int m_sessionCount = 0;
  protected ObjectPool m_connectionPool;
  protected PoolKey m_poolKey = null;
  private boolean m_isConnectionValid = true;
  /**
   * Maps each Transaction to the set of sessions enlisted in it; a non-empty map is what makes the
   * connection count as enlisted.
   */
  private HashMap m_transactions  = new HashMap();
  /**
   * Maps each proxy to its list of open sessions; registerProxy stores null as the list until the
   * first session is added.
   */
  private HashMap m_sessions = new HashMap();
  
  public JMSServiceConnection(Connection sConn, 
		  					  JMSConnectionConfig config,
                              ObjectPool pool,
                              PoolKey poolKey) 
  {
    m_connectionPool = pool;
    m_poolKey = poolKey;
    m_config = config;
    m_standardConn = sConn;
  }

  /**
   * True when the limit is -1 or not yet reached, e.g. a limit of 5 with 5 sessions open gives
   * false.
   */
  public synchronized boolean hasAvailableSessions()
  {
    return (m_config.getMaxSessions() == -1 || m_sessionCount < m_config.getMaxSessions());
  }

    
  public boolean isSessionLimitEnabled()
  {
    return (m_config.getMaxSessions() != -1);
  }


  public int getMaxSessions()
  {
    return m_config.getMaxSessions();
  }


  public boolean isUsingXA()
  {
    return m_config.isUsingXA();
  }

  
  public boolean isConnectionPooled()
  {
    return m_config.isPooled();
  }

  
  public PoolKey getPoolKey() {
    return m_poolKey;
  }


  public String getId()
  {
    return m_poolKey.getId();
  }


  /**
   * Counts proxies, not sessions, so a registered proxy counts even before it opens a session.
   */
  public synchronized int getActiveConnectionCount()
  {
    return m_sessions.size();
  }

  
  public boolean isValid() {
    return m_isConnectionValid;
  }
  

  public void setValid(boolean isValid) {
      m_isConnectionValid = isValid;
  }
 

  public synchronized int getNumSessions() {
    return m_sessionCount;
  }


  /**
   * This method tries to reuse a connection from the pool rather that closing.  If the 
   * Connection is not pooled, the real connection is actually closed if it is not currently
   * participating in a transaction.  If it IS pooled, the method tries to reuse the connection
   * by returning it to the pool.
   */
  public void close(JMSServiceConnectionProxy proxy) throws JMSException 
  {
    // If configuration says to not use connection pooling, just close the 
    // connection, unless the connection is being used with an active tx.  
    if(!m_config.isPooled()) 
    {
      try 
      {
        // Without pooling, an XA connection always has its standard connection closed, but a
        // non-XA one is closed only when no transaction is associated.
        if ( m_config.isUsingXA() || !isEnlisted() ) closeActualConnection();
      }
      finally 
      {
        // If the Connection was using XA, make sure that 
        // the connection is actually closed if no transactions
        // are in progress. 
        if(m_config.isUsingXA() && !isEnlisted()) 
        {
          // Runs even if the standard close threw, so an XA connection with no associated
          // transaction still has its XA side closed.
          closeXaConnection();
        }
      }
    }
    else 
    {
      // The Connection is currently being pooled.  Try to reuse it.
      try 
      {
        // With pooling, the connection goes back to the pool even if closing the proxy's sessions
        // throws.
        closeSessions(proxy);
      }
      finally 
      {
        releaseToPool();
      }
    }
  }

  /** 
   * This method is used when the Connection is no longer needed
   * and must be cleaned up and actually closed
   */


  public void destroyConnection() 
  {
    // Both closes are attempted and any failure is only logged. The proxy set is then copied under
    // the lock so close(proxy) can change m_sessions during the loop, and each proxy is closed in
    // turn, which for a pooled connection also releases it to the pool.
    Set proxies = null;

    try 
    {
      try 
      {
        closeActualConnection();
      }
      finally 
      {
        closeXaConnection();
      }
    }
    catch(Exception jmse) 
    {
      m_logger.warn("cantCloseActualConn", jmse.toString());
    }
    
    synchronized(this) 
    {
      proxies = ((HashMap)m_sessions.clone()).keySet();
    }

    Iterator i = proxies.iterator();

    while(i.hasNext()) 
    {
      try 
      {
        close((JMSServiceConnectionProxy)i.next());
      }
      catch(JMSException e) 
      {
        m_logger.warn("unableToClose", e.toString());
      } 
    }
  }
  
  
  
  
  protected void closeActualConnection() throws JMSException 
  {
    m_logger.debug("closingActualConnection");
    Connection conn = m_standardConn;
    // Nothing is closed when no standard connection was given; the close holds the connection's
    // own lock.
    if(conn == null) return;
    synchronized(conn) 
    {
      conn.close();
    }
  }
 
  
  
  protected abstract void closeXaConnection() throws JMSException; 
  


  
  protected synchronized void closeSessions(JMSServiceConnectionProxy proxy) throws JMSException
  {
    // Only sessions not enlisted in a transaction are closed, and the proxy's entry stays while
    // any enlisted session remains, e.g. 3 sessions with 1 enlisted closes 2 and keeps the entry.
    // The loop walks a copy of the list.
    LinkedList list = (LinkedList ) m_sessions.get(proxy);
    if(list != null)
    {
      LinkedList listClone = (LinkedList) list.clone();

      int len = listClone.size(); 
      int closeCounter = 0;

      for(int i = 0 ; i < len ; i++)
      {
        JMSServiceSession session = (JMSServiceSession) listClone.get(i);

        if(!session.isEnlisted()) 
        {
          session.close();
          closeCounter++;
          session = null;
        }
      }

      if(closeCounter == len) 
      {
        m_sessions.remove(proxy);      
      }
    }
    else
    {
      // The list was null, make sure there isn't an entry for this proxy key
      // remaining in the Map.
      m_sessions.remove(proxy);
    }
  }



  protected void releaseToPool() 
  {
    synchronized(m_connectionPool) 
    {
      try 
      {
        // Released only if the pool still holds an entry for this connection; a release failure is
        // logged and otherwise ignored.
        if(m_connectionPool.getEntry(this) != null) 
        {
          m_connectionPool.release(this);
        }
      } 
      catch(ObjectPoolException e) 
      {
        // don't report an exception if cannot release...this will assume
        // that if cannot be released that it is no longer in the pool so
        // done need to worry about it...since it must have already been
        // destroyed
        m_logger.warn("unableToRelease", e.toString());
      }
    }
  }


  protected Session createSession(boolean transacted, 
		  						  int acknowledgeMode,
		  						  JMSServiceConnectionProxy proxy) throws JMSException 
  {
    // The subclass creates the session first; it is recorded for the proxy only if that succeeds.
    Session session = getSession(transacted,acknowledgeMode,proxy);
    addSessionToProxyList(session,proxy);

    return session;
  }

  
  
  protected synchronized void addSessionToProxyList(Session session, JMSServiceConnectionProxy proxy) 
  {
      LinkedList sessionsForProxy = (LinkedList)m_sessions.get(proxy);
      if(sessionsForProxy == null) 
      {
          sessionsForProxy = new LinkedList();
          m_sessions.put(proxy,sessionsForProxy);
      }

      sessionsForProxy.add(session);
      // Counted even if the same session is already in the list, since LinkedList keeps
      // duplicates.
      m_sessionCount++;
  }


  
  protected abstract Session getSession(boolean transacted, 
  		  								int acknowledgeMode,
  		  								JMSServiceConnectionProxy proxy) throws JMSException; 
  


  protected abstract Session createVendorSession(boolean transacted, 
  		  										 int acknowledgeMode) throws JMSException; 
  
  

  protected synchronized void removeSession(JMSServiceConnectionProxy proxy, Session session) 
  {
      LinkedList sessionsForProxy = (LinkedList)m_sessions.get(proxy);
      if(sessionsForProxy != null) 
      {
          sessionsForProxy.remove(session);
          if(sessionsForProxy.size() < 1) m_sessions.remove(proxy); 
      }
      // The count drops even when the proxy or the session was never recorded.
      m_sessionCount--;
  }


  
  protected synchronized void registerProxy(JMSServiceConnectionProxy proxy) 
  {
      // A null list marks a proxy with no sessions yet; closeSessions and addSessionToProxyList
      // both handle that value.
      m_sessions.put(proxy,null);
  }


  
  protected boolean isEnlisted(Transaction tx, Session session) 
  {
    boolean enlisted = false;

    synchronized(m_transactions) 
    {
      Set sessionSet = (Set)m_transactions.get(tx);

      if(sessionSet != null) 
        enlisted = sessionSet.contains(session);

      return enlisted;
    }
  }
  

  protected boolean isEnlisted(Transaction tx) 
  {
    synchronized(m_transactions) 
    {
      return m_transactions.containsKey(tx);
    }
  }
  


  /**
   * True while any transaction is associated, whichever sessions it holds.
   */
  protected boolean isEnlisted() {
    synchronized(m_transactions) {
      return (!m_transactions.isEmpty());
    }
  }
  
  
  /**
   * Each session in the transaction has its enlisted count decremented once before the
   * transaction's entry is dropped; an unknown transaction leads only to a remove with no effect.
   */
  protected void removeTxAssociation(Transaction tx) 
  {
    synchronized(m_transactions) 
    {
      Set sessionSet = (Set)m_transactions.get(tx);
      if(sessionSet != null) 
      {
        Iterator iter = sessionSet.iterator();
        while(iter.hasNext()) 
        {
          ((JMSServiceSession)iter.next()).decrementEnlistedCount();
        }
      }
      m_transactions.remove(tx);
    }
  }
  

  /**
   * A session already in the transaction's set is not added again, since the set is a HashSet.
   */
  protected void addTxAssociation(Transaction tx, Session session) 
  {
    synchronized(m_transactions) 
    {
      Set sessionSet = (Set)m_transactions.get(tx);
      if(sessionSet == null) 
      {
        sessionSet = new HashSet();
        m_transactions.put(tx, sessionSet);
      }
      sessionSet.add(session);
    }
  }



  public String getClientID() throws JMSException 
  {
    return m_standardConn.getClientID();
  }



  public ExceptionListener getExceptionListener() throws JMSException 
  {
    return m_standardConn.getExceptionListener();
  }


  public ConnectionMetaData getMetaData() throws JMSException 
  {
    return m_standardConn.getMetaData();
  }


  public void setClientID(String id) throws JMSException 
  {
    m_standardConn.setClientID(id);
  }


  public void setExceptionListener(ExceptionListener listener) throws JMSException 
  {
    m_standardConn.setExceptionListener(listener);
  }


  public void start() throws JMSException 
  {
    m_standardConn.start();
  }


  public void stop() throws JMSException 
  {
    m_standardConn.stop();
  }
  
  
  /**
   * Loads a class by name, turning ClassNotFoundException into NoClassDefFoundError with the same
   * message.
   */
  static Class class$(String className) {
    try { return Class.forName(className); }
    catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
  }

}
