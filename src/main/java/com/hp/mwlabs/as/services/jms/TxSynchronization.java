/*
 * JTA synchronization tied to one transaction and one connection proxy. Before completion it does
 * nothing. After completion, whatever the status, it removes the transaction's association from
 * the underlying connection and then either closes that connection or closes only its sessions.
 */
package com.hp.mwlabs.as.services.jms;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;

import javax.jms.JMSException;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;

public class TxSynchronization implements Synchronization {

    private static Logger m_logger = LogChannelFactory.getChannel("jmsLogChannel").getLogger();
    private static final String CLASS = TxSynchronization.class.getName();
    private Transaction m_transaction = null;
    private JMSServiceConnectionProxy m_connection = null;

    public TxSynchronization(Transaction tx, JMSServiceConnectionProxy conn) {
        m_transaction = tx;
        m_connection = conn;
    }

    public void beforeCompletion() {}

    public void afterCompletion(int status) {
	JMSServiceConnection conn = ((JMSServiceConnection)m_connection.getServiceConnection());
	conn.removeTxAssociation(m_transaction);
	    
	// The physical connection is closed when it is invalid and not enlisted, or when the proxy is
	// closed and the connection is neither pooled nor enlisted; otherwise only the proxy's
	// sessions are closed.
	if (((!conn.isValid()) && (!conn.isEnlisted())) ||
	    ((m_connection.isClosed()) &&
	     (!conn.isConnectionPooled()) &&
	     (!conn.isEnlisted()))) {
	    try {
		conn.closeActualConnection();
	    }
	    catch (JMSException jmse) {
		m_logger.warn("cantCloseActualConn", jmse);
	    }
	    try {
		if (conn.isUsingXA())
		    conn.closeXaConnection();
	    }
	    catch (JMSException jmse) {
		m_logger.warn("cantCloseXa", jmse);
	    } 
	}
	else {
	    try {
		conn.closeSessions(m_connection);
	    }
	    catch (JMSException jmse) {
		m_logger.warn("cantCloseSessions");
	    }
	}
    }
}
