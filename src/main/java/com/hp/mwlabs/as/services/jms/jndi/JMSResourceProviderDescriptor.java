package com.hp.mwlabs.as.services.jms.jndi;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.as.services.jms.JMSConfigurationRepositoryManager;
import com.hp.mwlabs.j2ee.naming.ResourceProviderDescriptor;

import javax.naming.RefAddr;
import javax.naming.Reference;

/**
 * Tells the reference resolver which references the JMS service resolves: references to JMS
 * connection factories and destinations whose <code>resource.name</code> is a JNDI name
 * configured for the service.
 */
public class JMSResourceProviderDescriptor implements ResourceProviderDescriptor {

  private static Logger m_logger = LogChannelFactory.getChannel("jmsLogChannel").getLogger();

  // Reference class names handled by the JMS service
  private static final String[] SUPPORTED_TYPES = {
    "javax.jms.QueueConnectionFactory",
    "javax.jms.TopicConnectionFactory",
    "javax.jms.Queue",
    "javax.jms.Topic"
  };

  public JMSResourceProviderDescriptor() {
  }

  /**
   * A reference is supported if its class name is one of the JMS factory or destination types and
   * its <code>resource.name</code>, trimmed as the service trims it, is a configured lookup name.
   */
  public boolean isResourceSupported(Reference reference) {
    if (reference == null || !isSupportedType(reference.getClassName())) {
      return false;
    }

    RefAddr addr = reference.get("resource.name");
    if (addr == null || !(addr.getContent() instanceof String)) {
      return false;
    }

    String lookupId = ((String) addr.getContent()).trim();
    if (lookupId.length() == 0) {
      return false;
    }

    if (JMSConfigurationRepositoryManager.getLookupConfig(lookupId) == null) {
      m_logger.debug("lookupNotConfigured", lookupId);
      return false;
    }
    return true;
  }

  /**
   * Nothing but null at the moment.
   *
   * @see com.hp.mwlabs.j2ee.naming.ResourceProviderDescriptor#getAttributeValueForResource(java.lang.String,
   *      java.lang.String, java.lang.String)
   */
  public String getAttributeValueForResource(String name, String resourceType, String resourceName) {
    return null;
  }

  private static boolean isSupportedType(String className) {
    for (int i = 0; i < SUPPORTED_TYPES.length; i++) {
      if (SUPPORTED_TYPES[i].equals(className)) {
        return true;
      }
    }
    return false;
  }

} // JMSResourceProviderDescriptor
