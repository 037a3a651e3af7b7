/*
 * Reads stateless-session settings from a bean's runtime descriptor after passing type code 2 to
 * the superclass. The only setting copied is the enabled flag of the first entity-passivation
 * element beneath stateless-session, stored as passivationEnabled. If either element is missing,
 * nothing is set.
 */
package com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.common.util.SchemaTypeUtil;
import com.hp.mwlabs.j2ee.containers.ejb.EjbConfigurationRepository;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ProprietaryStatelessSessionDescriptor extends ProprietaryEJBDescriptor {
  private static final String CLASS = ProprietaryStatelessSessionDescriptor.class.getName();
  private static Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();

  /**
   * Creates a ProprietaryStatelessSessionDescriptor.
   */
  public ProprietaryStatelessSessionDescriptor(Element enterpriseBean, EjbConfigurationRepository repository) {
    // 2 is the stateless session bean type code
    super(2,enterpriseBean, repository);
    Element statelessSession = null;

    if ((statelessSession = getNestedElement(enterpriseBean,"stateless-session"))!= null){
      createStatelessSessionDeploymentDescriptor(statelessSession);
    }
  } // constructor

  /**
   * Loads the XML deployment descriptor
   */
  private void createStatelessSessionDeploymentDescriptor(Node statelessEntity) {
    NodeList nodes = ((Element)statelessEntity).getElementsByTagName("entity-passivation");
    Element node =(Element) nodes.item(0);
    if(node != null) {
      // A parse failure is caught and logged as a warning. A malformed flag therefore leaves
      // passivationEnabled as the superclass left it, and construction continues.
      try {
        setProperty("passivationEnabled", SchemaTypeUtil.booleanValue(node.getAttribute("enabled")));
      }
      catch (Exception e) {
        m_logger.warn("sessionSettings");
      }
    }
  }
}
