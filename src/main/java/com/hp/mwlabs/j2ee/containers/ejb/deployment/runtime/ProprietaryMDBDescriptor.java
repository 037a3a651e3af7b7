/*
 * Reads the message-driven section of a bean's runtime descriptor into the inherited property set,
 * passing type code 3 to the superclass. Unlike the other bean kinds, the message-driven element
 * is mandatory, and the constructor throws EjbContainerSystemException without it. The concurrency
 * and retry attributes are optional and overlay existing property values. A jndi element with
 * non-empty destination and factory attributes is required, and any gap aborts construction.
 */
package com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.common.util.SchemaTypeUtil;
import com.hp.mwlabs.j2ee.containers.ejb.EjbConfigurationRepository;
import com.hp.mwlabs.j2ee.containers.ejb.EjbContainerSystemException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ProprietaryMDBDescriptor extends ProprietaryEJBDescriptor {

  private Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();

  private static final String CLASS = ProprietaryMDBDescriptor.class.getName();

  /**
   * Creates a ProprietaryMDBDescriptor.
   */
  public ProprietaryMDBDescriptor(Element enterpriseBean, EjbConfigurationRepository repository) {
    // 3 is the message-driven bean type code
    super(3,enterpriseBean, repository);
    Element messageDriven = null;

    if ((messageDriven = getNestedElement(enterpriseBean, "message-driven"))!= null){
      createMessageDrivenDeploymentDescriptor(messageDriven);
    }
    else {
      throw new EjbContainerSystemException( ResourceManager.getString(CLASS, "noProprietaryDescriptor") );
    }
  } // constructor

  /**
   * Loads the XML deployment descriptor
   */
  private void createMessageDrivenDeploymentDescriptor(Node messageDriven) {
    // These locals are reused for each attribute. Each default is refreshed from the property's
    // current value just before parsing. So the fallback passed to SchemaTypeUtil is whatever was
    // already stored for that property, not the empty, zero or false values written here.
    String temp = "";
    int intDefault = 0;
    long longDefault = 0L;
    boolean booleanDefault = false;
    NodeList nodes = ((Element)messageDriven).getElementsByTagName("concurrent-message-processing");
    Element node = (Element)nodes.item(0);
    if(node != null) {
      temp = node.getAttribute("enabled");
      // An attribute that is absent or empty leaves its property untouched. Only non-empty text
      // reaches SchemaTypeUtil, together with the logger, this class name and a label.
      if(temp != null && !(temp.equals(""))) {
        booleanDefault = getBooleanProperty("useConnectionConsumer");
        setProperty("useConnectionConsumer", SchemaTypeUtil.booleanValue(temp, booleanDefault, m_logger, CLASS, "enabled"));
      }

      temp = node.getAttribute("maximum-server-sessions");
      if(temp != null && !(temp.equals(""))) {
        intDefault = getIntProperty("maxServerSessions");
        setProperty("maxServerSessions", SchemaTypeUtil.intValue(temp, intDefault, m_logger, CLASS, "maxServerSessions"));
      }

      temp = node.getAttribute("max-messages");
      if(temp != null && !(temp.equals(""))) {
        intDefault = getIntProperty("maxMessages");
        setProperty("maxMessages", SchemaTypeUtil.intValue(temp, intDefault, m_logger, CLASS, "maxMessages"));
      }

      temp = node.getAttribute("server-session-idle-timeout");
      if(temp != null && !(temp.equals(""))) {
        longDefault = getLongProperty("serverSessionIdleTimeout");
        // The duration text is converted to milliseconds and boxed as a Long before it is stored.
        // The boolean and int results above are passed to setProperty as returned.
        setProperty("serverSessionIdleTimeout", new Long(SchemaTypeUtil.durationToMillis(temp, longDefault, m_logger, CLASS, "serverSessionIdle")));
      }
    }

    // Like the concurrency block, connection-retry is optional. Its enabled attribute overrides
    // connectionFailoverEnabled only when it is non-empty.
    nodes = ((Element)messageDriven).getElementsByTagName("connection-retry");
    node = (Element)nodes.item(0);
    if(node != null) {
      temp = node.getAttribute("enabled");
      if(temp != null && !(temp.equals(""))) {
        booleanDefault = getBooleanProperty("connectionFailoverEnabled");
        setProperty("connectionFailoverEnabled", SchemaTypeUtil.booleanValue(temp, booleanDefault, m_logger, CLASS, "failoverEnabled"));
      }
    }


    nodes = ((Element)messageDriven).getElementsByTagName("jndi");
    node = (Element)nodes.item(0);
    if(node != null) {
      // The destination is validated and stored before the factory is checked. So a missing
      // factory throws after destinationId has already been set on this descriptor. Both failures
      // are logged and then thrown.
      temp = node.getAttribute("destination");
      if(temp == null || temp.equals("")) {
        m_logger.error( "missingDestination" );
        throw new EjbContainerSystemException( ResourceManager.getString(CLASS, "noAdministeredObjectsElement") );
      }
      setProperty("destinationId", (String)temp);
      temp = node.getAttribute("factory");
      if(temp == null || temp.equals("")) {
        m_logger.error( "missingFactory" );
        throw new EjbContainerSystemException( ResourceManager.getString(CLASS, "noAdministeredObjectsElement") );
      }
      setProperty("connectionFactoryId", (String)temp);
    }
    else {
      // A descriptor with no jndi element anywhere beneath message-driven fails with the same
      // message as one with a blank destination or factory.
      throw new EjbContainerSystemException( ResourceManager.getString(CLASS, "noAdministeredObjectsElement") );
    }
  }
}
