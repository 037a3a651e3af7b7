/*
 * Checks a JMS connection by making it do real work. It opens a non-transacted session, creates a
 * temporary topic or queue, and sends one empty text message to it. It reports true only if every
 * step succeeds. Every exception is swallowed and turned into false, and the temporary destination
 * and session are released whatever the outcome.
 */
package com.hp.mwlabs.as.services.jms;

import com.hp.mw.as.services.jms.JmsPing;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.as.services.jms.config.JMSConnectionConfig;

import javax.jms.Connection;
import javax.jms.QueueConnection;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

/**
 * Ping class that sends a Message using the connection
 */

public class GenericJmsPing implements JmsPing
{
    /**
     * Stored by init but never read by ping.
     */
    JMSConnectionConfig m_connectionConfig = null;

    private static Logger m_logger = LogChannelFactory.getChannel("jmsLogChannel").getLogger();
    private static final String CLASS = GenericJmsPing.class.getName();

    public void init (JMSConnectionConfig jmsConnectionConfig)
    {
        m_connectionConfig = jmsConnectionConfig;
    }

    public boolean ping(Connection conn)
    {
        if (conn == null)
        {
            m_logger.warn("messageIsNull");
            return false;
        }

        // Any connection that is not a TopicConnection is cast to QueueConnection, so a connection
        // of neither type makes ping throw ClassCastException.
        if (conn instanceof TopicConnection)
        {
            return (pingTopic ((TopicConnection)conn));
        } else {
            return (pingQueue ((QueueConnection)conn));
        }
    }


    private boolean pingTopic(TopicConnection tConn)
    {
        TemporaryTopic topic = null;
        TopicSession sess = null;
        boolean success = false;
        try
        {
            // Auto-acknowledge in a non-transacted session means the publish takes effect with no
            // commit step.
            sess = tConn.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            topic = sess.createTemporaryTopic();
            TopicPublisher pub = sess.createPublisher(topic);
            pub.publish(((Session)sess).createTextMessage());
            // Set only after publish returns, so any earlier exception leaves the result false.
            success = true;
        }
        catch (Exception e)
        {
            //do nothing, we've failed.
        }
        finally
        {
            // Each cleanup step has its own try block so a failed delete cannot skip closing the
            // session. If session creation failed, topic is still null, and the resulting
            // NullPointerException is absorbed here.
            try
            {
                // clean up
                topic.delete();
            }
            catch (Exception e2)
            {
                //ignore
            }
            try
            {
                sess.close();
            }
            catch (Exception e3)
            {
                //ignore
            }
        }
        // False for any exception type, not only JMSException.
        return success;
    }

    private boolean pingQueue(QueueConnection qConn)
    {
        TemporaryQueue queue = null;
        QueueSession sess = null;
        boolean success = false;
        try
        {
            // Same sequence as the topic path, using the queue session, sender and temporary
            // queue.
            sess = qConn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            queue = sess.createTemporaryQueue();
            QueueSender sender = sess.createSender(queue);
            sender.send(((Session)sess).createTextMessage());
            success = true;
        }
        catch (Exception e)
        {
            //do nothing, we've failed.
        }
        finally
        {
            // If the session or queue was never created, the null dereference is caught, and the
            // session close is still attempted.
            try
            {
                // clean up
                queue.delete();
            }
            catch (Exception e2)
            {
                //ignore
            }
            try
            {
                sess.close();
            }
            catch (Exception e3)
            {
                //ignore
            }
        }
        return success;
    }
}//end of class
