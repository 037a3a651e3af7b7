/*
 * Reads stateful-session settings from a bean's runtime descriptor, passing type code 1 to the
 * superclass. Only the first session element below stateful-session is consulted. Its timeout and
 * reaper-interval attributes become the sessionTimeout and reaperInterval properties.
 */
package com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.common.util.SchemaTypeUtil;
import com.hp.mwlabs.j2ee.containers.ejb.EjbConfigurationRepository;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ProprietaryStatefulSessionDescriptor extends ProprietaryEJBDescriptor {
  private static final String CLASS = ProprietaryStatefulSessionDescriptor.class.getName();
  private static Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();

  /**
   * Creates a ProprietaryStatefulSessionDescriptor.
   */
  public ProprietaryStatefulSessionDescriptor(Element enterpriseBean, EjbConfigurationRepository repository) {
    // 1 is the stateful session bean type code
    super(1,enterpriseBean, repository);

    Element statefulSession = null;

    // When stateful-session is absent, the descriptor keeps only what the superclass loaded.
    if ((statefulSession = getNestedElement(enterpriseBean, "stateful-session"))!= null){
        createStatefulSessionDeploymentDescriptor(statefulSession);
    }
    return;
  } // constructor

  /**
   * Loads the XML deployment descriptor
   */
  void createStatefulSessionDeploymentDescriptor(Node statefulSession) {
    NodeList nodes = ((Element)statefulSession).getElementsByTagName("session");
    Element node = (Element)nodes.item(0);
    if(node != null) {
      // Both values are parsed before either is stored. If either parse throws, neither property
      // is set and only a warning is logged, and construction still succeeds.
      try {
        long timeout = SchemaTypeUtil.longValue(node.getAttribute("timeout"));
        boolean reapAsynch = SchemaTypeUtil.booleanValue(node.getAttribute("reaper-interval"));
        setProperty("sessionTimeout", timeout);
        setProperty("reaperInterval", reapAsynch);
      }
      catch (Exception e) {
        m_logger.warn("sessionSettings");
      }
    }
  }
}
