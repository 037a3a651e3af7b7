/*
 * Wraps a session bean's standard descriptor element. It records the session-type and
 * transaction-type text and derives type and transaction predicates from them by exact,
 * case-sensitive string matches.
 */
package com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime;

import com.hp.mw.common.xml.DomUtils;

import org.w3c.dom.Element;

public class SessionDescriptor extends DeploymentDescriptor implements  IDDConstants  {

    String m_transactionType;
    String m_sessionType;

    SessionDescriptor(Element bean) {

        super(bean);
        m_sessionType = DomUtils.getTextFromTagName(bean, "session-type");
        m_transactionType = DomUtils.getTextFromTagName(bean, "transaction-type");

    }

    /**
     * Any session type other than exactly Stateful, including null, is reported as 2. So a
     * mis-cased value such as stateful counts as 2 here, while isStateless returns false for it.
     */
    public int getEjbType(){
        // 1 = stateful session, 2 = stateless session
        if (isStateful()) return 1;
        else return 2;

    }


    public String getSessionType() {
        return m_sessionType;
    }
    public boolean isStateful() {
      boolean result = false;
      String type = getSessionType();
      if (type != null){
        result = type.equals("Stateful");
      }
      return result;
    }
    public boolean isStateless() {
      boolean result = false;
      String type = getSessionType();
      if (type != null){
        result = type.equals("Stateless");
      }
      return result;
    }
    public String getTransactionType() {
      return m_transactionType;
    }
    /**
     * This follows the same exact-match rule as the session-type checks. A null or any other text
     * gives false for both transaction predicates.
     */
    public boolean isBeanManagedTransaction() {
      boolean result = false;
      String type = getTransactionType();
      if (type != null){
        result = type.equals("Bean");
      }
      return result;
    }
    public boolean isContainerManagedTransaction() {
      boolean result = false;
      String type = getTransactionType();
      if (type != null){
        result = type.equals("Container");
      }
      return result;
    }
}
