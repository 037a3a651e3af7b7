package com.hp.mwlabs.as.services.jms;

import com.hp.mw.csf.ServiceContext;
import com.hp.mwlabs.as.services.jms.config.JMSConnectionConfig;

import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.XATopicConnection;
import javax.jms.XATopicConnectionFactory;

/**
 * Topic form of the factory. Each create call wraps the service connection from getConnection in a
 * new proxy.
 */
public class JMSServiceTopicConnectionFactory extends JMSServiceConnectionFactory implements TopicConnectionFactory
{
 	 /**
	  * Class contructor.
	  * @param pool  connection pool used for internal connections
	  * @param context to obtain info for caller
      * @param connConfig to obtain info for connection
      * @param authType to determine if container or application type
	  */
	public JMSServiceTopicConnectionFactory(JMSConnectionPool pool, ServiceContext context, JMSConnectionConfig connConfig, String authType)
			throws JMSException
	{
	   	super(pool, context, connConfig, authType);
		m_factoryType = "topic";
	}

    /* 
     * @see javax.jms.TopicConnectionFactory#createTopicConnection()
     */
    public TopicConnection createTopicConnection() throws JMSException
    {	
    	// Obtain proper connection type
        JMSServiceTopicConnection serviceConn = null;
		// With "Container" auth the configured user and password are always used. Otherwise null
		// credentials are passed.
		if(m_authType.equals("Container"))
		{
			serviceConn = (JMSServiceTopicConnection)this.getConnection(m_connectionConfig.getUser(), m_connectionConfig.getPassword());
		}
		else
		{
			serviceConn = (JMSServiceTopicConnection)this.getConnection(null, null);
		}

	    // Create proxy connection based on type of connection sent back 
	    return new JMSServiceTopicConnectionProxy(serviceConn);
    }

    /* 
     * @see javax.jms.TopicConnectionFactory#createTopicConnection(java.lang.String, java.lang.String)
     */
    public TopicConnection createTopicConnection(String name, String password) throws JMSException
    {
	    // Obtain proper connection type
        JMSServiceTopicConnection serviceConn = null;
		// With "Container" auth the name and password given by the caller are ignored.
		if(m_authType.equals("Container"))
		{
			serviceConn = (JMSServiceTopicConnection)this.getConnection(m_connectionConfig.getUser(), m_connectionConfig.getPassword());
		}
		else
		{
			serviceConn = (JMSServiceTopicConnection)this.getConnection(name, password);
		}

        // Create proxy connection based on type of connection sent back 
        return new JMSServiceTopicConnectionProxy(serviceConn);
	}

    /*
     * @see com.hp.mwlabs.as.services.jms.JMSServiceConnectionFactory#getJMSConnection(com.hp.mwlabs.as.services.jms.PoolKey)
     */
    protected JMSServiceConnection getJMSConnection(PoolKey poolKey) throws JMSException
    {
        // Obtain connection factory and create actual connection from vendor
        TopicConnectionFactory tcf = null;

        // Values to be used for connection creations
        XATopicConnection xConn = null;
        TopicConnection sConn = null;
		boolean useXA = m_connectionConfig.isUsingXA();
		m_connectionConfig.isPooled(); 
	    String user = poolKey.getUser();
		String password = poolKey.getPassword();
	
	    // Check it to be wrapped is of xa
		if(useXA)
		{
			tcf = m_provider.getXATopicConnectionFactory(m_connectionConfig);
			// Credentials are passed only if either one is non-empty. For example, user "a" with
			// password "" passes both, while null and "" use the no-argument call.
			if((user != null && !user.equals("")) || (password != null && !password.equals("")))
			{
				xConn = ((XATopicConnectionFactory)tcf).createXATopicConnection(user, password);
			}
			else
			{
				xConn = ((XATopicConnectionFactory)tcf).createXATopicConnection();
			}
			
		}
		else
		{
			tcf = m_provider.getTopicConnectionFactory(m_connectionConfig);
		}
		
		// In XA mode the same factory object yields both the XA and the standard connection. A
		// standard connection is always created.
		try
		{
		if((user != null && !user.equals("")) || (password != null && !password.equals("")))
        {
			sConn = tcf.createTopicConnection(user, password);
        }
        else
        {
        	sConn = tcf.createTopicConnection();
        }
		}
		catch(JMSException e)
		{
			if(xConn != null)
			{
				try
				{
					xConn.close();
				}
				catch(JMSException ignored)
				{
				}
			}
			throw e;
		}
			
		
	    // xConn is null when XA is off.
	    return new JMSServiceTopicConnection(sConn, xConn, m_connectionConfig, m_connectionPool, poolKey);
    }
	
}
