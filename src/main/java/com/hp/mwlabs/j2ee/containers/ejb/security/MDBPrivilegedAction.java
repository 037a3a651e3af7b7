/*
 * Runs a message-driven bean's message delivery as a privileged action. It first pushes a security
 * frame keyed by the bean name, so the container identity is set for the dispatch.
 */
package com.hp.mwlabs.j2ee.containers.ejb.security;

import com.hp.mwlabs.j2ee.containers.ejb.mdb.MessageDrivenBeanAdapter;

import java.security.PrivilegedExceptionAction;

import javax.jms.Message;
import javax.jms.MessageListener;

public class MDBPrivilegedAction
implements PrivilegedExceptionAction
{
private MessageDrivenBeanAdapter m_bean;
private Message m_message;
private String m_beanName;
private CurrentSubjectManager m_securityContextManager;


public
MDBPrivilegedAction(CurrentSubjectManager contextManager,
                    MessageDrivenBeanAdapter bean,
                    Message message,
                    String beanName)
{
  m_securityContextManager = contextManager;
  m_bean = bean;
  m_message = message;
  m_beanName = beanName;
}


public Object
run()
throws Exception
{
  // The bean must implement MessageListener or the cast fails. setCurrentSubject logs and swallows
  // its own errors, so delivery still goes ahead even if no frame was pushed.
  m_securityContextManager.setCurrentSubject(m_beanName);
  ((MessageListener)m_bean).onMessage(m_message);
  return null;
}


} // EOF class MDBPrivilegedAction
