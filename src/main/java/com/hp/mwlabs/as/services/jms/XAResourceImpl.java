/*
 * XAResource over a TxToSessionMap that turns XA completion into a local commit or rollback of the
 * mapped JMS session. start records the Xid against the current transaction, or against null when
 * one-session mode is set. commit and rollback later resolve that Xid to a session through the
 * map. prepare votes XA_OK without doing any work. Timeouts are refused, recover reports nothing
 * and forget does nothing.
 */
package com.hp.mwlabs.as.services.jms;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;

import javax.jms.JMSException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class XAResourceImpl implements XAResource {

    private static Logger m_logger = LogChannelFactory.getChannel("jmsLogChannel").getLogger();
    private static final String CLASS = XAResourceImpl.class.getName();
    private TxToSessionMap m_sessions = null;
    private boolean m_useOneSession = false;

    public XAResourceImpl(TxToSessionMap sessions) {
        m_sessions = sessions;
    }

    /**
     * Must be set before start is called, since it decides which key the Xid maps to; true pairs
     * with a map whose session sits under the null key.
     */
    public void setUseOnlyOneSession(boolean val) { m_useOneSession = val; }

    public void start(Xid xid, int flags) throws XAException {
        if (! m_useOneSession ) {
            m_sessions.putXid(xid);
        } else {
            m_sessions.putXidForNoTx(xid);
        }
    }

    public void end(Xid xid, int flags) throws XAException {}

    public void commit(Xid xid, boolean onePhase) throws XAException {
        // Any Throwable, including a missing session, triggers a rollback attempt. If it succeeds
        // XA_HEURRB is thrown, otherwise XA_HEURHAZ is thrown.
        try {
            m_sessions.getSession(xid).commit();
        } catch (Throwable jmse) {
            m_logger.error("unableToCommit", jmse.toString());
            try {
                m_sessions.getSession(xid).rollback();
            } catch (Exception ex) {
                m_logger.error("unableToRollback", ex.toString());
                throw new XAException(XAException.XA_HEURHAZ);
            }
            throw new XAException(XAException.XA_HEURRB);
        }
    }

    public void rollback(Xid xid) throws XAException {
        try {
            // A JMSException from the session becomes a plain XAException with no error code.
            m_sessions.getSession(xid).rollback();
        } catch (JMSException jmse) {
            m_logger.error("unableToRollback", jmse.toString());
            throw new XAException();
        }
    }

    public int prepare(Xid xid) throws XAException {
        // Nothing is prepared here; the vote is always XA_OK.
        return XAResource.XA_OK;    
    }

    public boolean isSameRM(XAResource xares) throws XAException {
        // Identity comparison, so only this same instance counts as the same resource manager.
        return this == xares;
    }

    public void forget(Xid xid) throws XAException {}

    public boolean setTransactionTimeout(int seconds) throws XAException {
        return false;
    }

    public int getTransactionTimeout() throws XAException {
        return -1;
    }

    public Xid[] recover(int flag) throws XAException {
	return new Xid[0];
    }
}
