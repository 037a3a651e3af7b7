/*
 * Wraps a topic subscriber whose settings are fixed at construction but whose vendor subscriber is
 * created lazily, one per JTA transaction. getVendorConsumer looks up the current transaction,
 * which is null when there is none, in m_subscribers. On a miss it first closes the entries that
 * closeStaleSubscribers judges finished, then creates a durable or plain vendor subscriber from
 * the session's vendor topic session and caches it. The two constructors that take a name mark the
 * subscriber durable.
 */
package com.hp.mwlabs.as.services.jms;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

public class JMSServiceTopicSubscriber extends JMSServiceMessageConsumer implements TopicSubscriber  {

  private Topic m_topic = null;
  private String m_name =  null;
  private boolean m_noLocal = false;
  private boolean m_isDurable = false;
  /**
   * Keys are Transaction objects, or null for work outside a transaction; values are the vendor
   * TopicSubscriber created for that key.
   */
  private HashMap m_subscribers = new HashMap();

  public JMSServiceTopicSubscriber(JMSServiceSession session, Topic topic) {
    super.m_session = session;
    m_topic = topic;
  }

  public JMSServiceTopicSubscriber(JMSServiceSession session, Topic topic, String name) {
    super.m_session = session;
    m_topic = topic;
    m_name = name;
    m_isDurable = true;
  }

  public JMSServiceTopicSubscriber(JMSServiceSession session, Topic topic, String selector, boolean noLocal) {
    super.m_session = session;
    m_topic = topic;
    super.m_selector = selector;
    m_noLocal = noLocal;
  }

  public JMSServiceTopicSubscriber(JMSServiceSession session, Topic topic, String name, String selector, boolean noLocal) {
    super.m_session = session;
    m_topic = topic;
    m_name = name;
    super.m_selector = selector;
    m_noLocal = noLocal;
    m_isDurable = true;
  }

  protected MessageConsumer getVendorConsumer() throws JMSException {
    Transaction tx = null;
    try {
      tx = JMSProviderService.getTransactionManager().getTransaction();
    } catch (Exception e) {
      throw new JMSException("");
    }
    TopicSubscriber subscriber = (TopicSubscriber) m_subscribers.get(tx);
    // Cleanup runs only on a cache miss, so repeated calls inside one transaction reuse the cached
    // subscriber without scanning.
    if (subscriber == null) {
      closeStaleSubscribers();
      if (m_isDurable) {
        subscriber = ((JMSServiceTopicSession) super.m_session).getVendorTopicSession().createDurableSubscriber(m_topic, m_name, super.m_selector, m_noLocal);
      } else {
        subscriber = ((JMSServiceTopicSession) super.m_session).getVendorTopicSession().createSubscriber(m_topic, super.m_selector, m_noLocal);
      }
      m_subscribers.put(tx, subscriber);
    }
    return (MessageConsumer) subscriber;
  }

  private void closeStaleSubscribers() throws JMSException {
    Iterator it = m_subscribers.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry entry = (Map.Entry) it.next();
      Transaction other = (Transaction) entry.getKey();
      boolean stale;
      // A null key means work outside a transaction; it is closed only for durable subscriptions,
      // since JMS allows one active subscriber per durable subscription.
      if (other == null) {
        stale = m_isDurable;
      } else {
        int status;
        try {
          status = other.getStatus();
        } catch (SystemException e) {
          // If the status can't be read it counts as unknown, which is not stale, so that
          // subscriber stays open.
          status = Status.STATUS_UNKNOWN;
        }
        stale = status == Status.STATUS_COMMITTED || status == Status.STATUS_ROLLEDBACK
            || status == Status.STATUS_NO_TRANSACTION;
      }
      if (stale) {
        ((TopicSubscriber) entry.getValue()).close();
        it.remove();
      }
    }
  }

  public boolean getNoLocal() throws JMSException { return m_noLocal; }
  public Topic getTopic() throws JMSException { return m_topic; }


}
