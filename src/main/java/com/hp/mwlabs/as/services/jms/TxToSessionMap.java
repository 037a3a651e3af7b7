/*
 * Holds two maps that XAResourceImpl uses together: Xid to Transaction, filled by putXid or
 * putXidForNoTx when a branch starts, and Transaction to Session. getSession(Xid) chains them, so
 * a session is found only when an Xid entry and a session for the same transaction both exist. In
 * XA mode every session is stored and read under the null key; otherwise the key is the current
 * transaction.
 */
package com.hp.mwlabs.as.services.jms;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;

import java.util.Collection;
import java.util.HashMap;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

// Maps a JTA transaction to a JMS session that belongs to this transaction.
// A transaction can only have one JMS session.  This is used for getting
// the correct session for a transaction for JMS calls.
public class TxToSessionMap {

  private static Logger m_logger = LogChannelFactory.getChannel("jmsLogChannel").getLogger();
  private static final String CLASS = TxToSessionMap.class.getName();
  /**
   * Fetched once at class initialization and shared by every instance.
   */
  private static TransactionManager m_tm = JMSProviderService.getTransactionManager();

  private HashMap m_sessions = new HashMap();
  private HashMap m_transactions = new HashMap();
  private boolean m_usingXA = false;

  public TxToSessionMap(boolean usingXA) {
    m_usingXA = usingXA;
  }

  public Session getSession() throws JMSException {
    Session session = null;
    if (m_usingXA) {
      session = (Session) m_sessions.get(null);
    } else {
      try {
        // HashMap accepts null keys, so with no current transaction this reads the entry stored
        // for null, and returns null if none was put.
        session = (Session) m_sessions.get(m_tm.getTransaction());
      } catch (SystemException e) {
        throw new JMSException(ResourceManager.formatString(CLASS, "getSessionCantGetTx", e.toString()));
      }
    }
    return session;
  }

  public Session getSession(Xid xid) throws XAException {
    if (xid == null) {
      throw new XAException();
    }

    // An Xid registered by putXidForNoTx maps to null, so this returns the session stored under
    // the null key, which is the one an XA-mode map holds.
    Transaction tx = (Transaction) m_transactions.get(xid);
    return (Session) m_sessions.get(tx);
  }

  public void putSession(Session session) throws JMSException {
    if (m_usingXA) {
      m_sessions.put(null, session);
    } else {
      try {
        m_sessions.put(m_tm.getTransaction(), session);
      } catch (SystemException e) {
        throw new JMSException(ResourceManager.formatString(CLASS, "putSessionCantGetTx", e.toString()));
      }
    }
  }

  public void putXid(Xid xid) throws XAException {
    if (xid == null) {
      throw new XAException(ResourceManager.getString(CLASS, "nullXidInPut"));
    }

    Transaction tx = null;
    try {
      tx = m_tm.getTransaction();
    } catch (SystemException e) {
      throw new XAException(ResourceManager.formatString(CLASS, "putXidCantGetTx", e.toString()));
    }
    // Branches without a live transaction must go through putXidForNoTx instead.
    if (tx == null) {
      throw new XAException(ResourceManager.getString(CLASS, "putXidNullTx"));
    }

    m_transactions.put(xid, tx);
  }

  public void putXidForNoTx(Xid xid) throws XAException {
    if (xid == null) {
      throw new XAException(ResourceManager.getString(CLASS, "nullXid"));
    }

    m_transactions.put(xid, null);
  }

  public void clear() {
    m_sessions.clear();
    m_transactions.clear();
  }

  public Collection sessions() { return m_sessions.values(); }
}
