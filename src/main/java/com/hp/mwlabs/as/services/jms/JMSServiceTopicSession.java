/*
 * Adapts a vendor JMS topic session to the service's session model in one of two modes. The non-XA
 * constructor keeps sessions keyed by the current JTA transaction and supplies its own
 * XAResourceImpl over that map. The XA constructor uses the vendor's XAResource and seeds the map
 * with the vendor topic session under the single no-transaction key. Subscribers and publishers
 * come back as service wrappers that receive this session, while topic creation, temporary topics
 * and unsubscribe go straight to the vendor session.
 */
package com.hp.mwlabs.as.services.jms;

import javax.jms.JMSException;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.jms.XASession;
import javax.jms.XATopicSession;

public class JMSServiceTopicSession extends JMSServiceSession implements TopicSession {

  public JMSServiceTopicSession(int ackMode, boolean transacted, JMSServiceConnectionProxy proxy) {
    super.m_sessions = new TxToSessionMap(false);
    // The XAResourceImpl shares this map, so the sessions put here are the ones it commits or
    // rolls back by Xid.
    super.m_xaResource = new XAResourceImpl(super.m_sessions);
    super.m_usingXA = false;
    super.m_ackMode = ackMode;
    super.m_transacted = transacted;
    super.m_proxy = proxy;
  }

  public JMSServiceTopicSession(XATopicSession sess, int ackMode, boolean transacted, JMSServiceConnectionProxy proxy) throws JMSException {
    super.m_sessions = new TxToSessionMap(true);
    super.m_xaResource = ((XASession) sess).getXAResource();
    super.m_xaSession = sess;
    super.m_usingXA = true;
    super.m_ackMode = ackMode;
    super.m_transacted = transacted;
    super.m_proxy = proxy;
    
    ((TxToSessionMap) super.m_sessions).putSession(sess.getTopicSession());
  }

  public TopicSession getVendorTopicSession() throws JMSException { 
    return (TopicSession) getVendorSession(); 
  }

  public Topic createTopic(String topicname) throws JMSException { 
    return getVendorTopicSession().createTopic(topicname); 
  }

  public TopicSubscriber createSubscriber(Topic topic) throws JMSException { 
    return (TopicSubscriber) new JMSServiceTopicSubscriber(this, topic); 
  }

  public TopicSubscriber createSubscriber(Topic topic, String selector, boolean noLocal) throws JMSException { 
    return new JMSServiceTopicSubscriber(this, topic, selector, noLocal); 
  }

  public TopicSubscriber createDurableSubscriber(Topic topic, String name) throws JMSException { 
    return new JMSServiceTopicSubscriber(this, topic, name); 
  }

  public TopicSubscriber createDurableSubscriber(Topic topic, String name, java.lang.String selector, boolean noLocal) throws JMSException { 
    return (TopicSubscriber) new JMSServiceTopicSubscriber(this, topic, name, selector, noLocal); 
  }

  public TopicPublisher createPublisher(Topic topic) throws JMSException { 
    return (TopicPublisher) new JMSServiceTopicPublisher(this, topic); 
  }

  public TemporaryTopic createTemporaryTopic() throws JMSException { 
    return getVendorTopicSession().createTemporaryTopic(); 
  }

  public void unsubscribe(java.lang.String name) throws JMSException { 
    getVendorTopicSession().unsubscribe(name); 
  }


}
