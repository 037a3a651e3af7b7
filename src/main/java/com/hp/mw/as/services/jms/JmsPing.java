package com.hp.mw.as.services.jms;

import com.hp.mwlabs.as.services.jms.config.JMSConnectionConfig;

import javax.jms.Connection;

/**
 * This interface provides the health monitoring functionality used to check if
 * we can continue to use pre-established JMS connections I.E. they are still valid.
 */
public interface JmsPing {
    /**
     * initialize the JmsPinger
     * @param config the JMSConnectionConfig to use to determine how long to wait, etc
     */
    void init(JMSConnectionConfig config);

    /**
     * determine if it is OK to use the connection
     * @param connection the Connection to ping
     * @return boolean true if the connection can be used
     */
    boolean ping(Connection connection);
}
