/*
 * Reads the entity-specific settings of a bean's runtime descriptor into properties of the
 * inherited descriptor. The constructor passes type code 0 upward, then looks for a nested entity
 * element. If that element is found, it copies the pool, passivation, read-only and CMP settings
 * from it. A bean without an entity element keeps only what the superclass loaded.
 */
package com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.common.util.SchemaTypeUtil;
import com.hp.mwlabs.j2ee.containers.ejb.EjbConfigurationRepository;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ProprietaryEntityDescriptor extends ProprietaryEJBDescriptor {
  private static final String CLASS = ProprietaryEntityDescriptor.class.getName();
  private static Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();

  /**
   * Creates an ProprietaryEntityDescriptor.
   */
  public ProprietaryEntityDescriptor(Element enterpriseBean, EjbConfigurationRepository repository) {
    // 0 is the entity bean type code
    super(0, enterpriseBean, repository);
    Element entity = null;

    if ((entity = getNestedElement(enterpriseBean,"entity"))!= null){
      createEntityDeploymentDescriptor(entity);
    }
  } // constructor

  /**
   * Loads the XML deployment descriptor
   */
  private void createEntityDeploymentDescriptor(Node entity) {
    // getElementsByTagName searches all descendants, so item(0) is the first pool element at any
    // depth, or null when there is none. The null checks that follow make every section here
    // optional.
    NodeList nodes = ((Element)entity).getElementsByTagName("pool");
    Element node = (Element)nodes.item(0);
    if(node != null) {
      setPooledAttributes(node);
    }

    // Passivation and read-only share one try block. If parsing the passivation flag throws, the
    // read-only flag is never read. Only a warning is logged, and the CMP settings below are still
    // processed.
    try {
      nodes = ((Element)entity).getElementsByTagName("entity-passivation");
      node = (Element)nodes.item(0);
      if(node != null) {
        setProperty("passivationEnabled", SchemaTypeUtil.booleanValue(node.getAttribute("enabled")));
      }

      nodes = ((Element)entity).getElementsByTagName("read-only");
      node = (Element)nodes.item(0);
      if(node != null) {
        setProperty("readOnly", SchemaTypeUtil.booleanValue(node.getAttribute("enabled")));
      }
    }
    catch (Exception e) {
      m_logger.warn("entitySettings");
    }

    nodes = ((Element)entity).getElementsByTagName("cmp");
    node = (Element)nodes.item(0);
    if(node != null) {

        // Each of the three cmp children is optional and is read independently of the others.
        // Because they are looked up under the first cmp element, a third-party or
        // persistence-manager element elsewhere in the entity element is ignored.
        nodes = node.getElementsByTagName("third-party");
        Element cmpNode = (Element)nodes.item(0);
        if(cmpNode != null) {
          setProperty("persistenceManagerName", cmpNode.getAttribute("product"));
          setProperty("persistenceManagerVersion", cmpNode.getAttribute("version"));
        }

        nodes = node.getElementsByTagName("persistence-manager");
        cmpNode = (Element)nodes.item(0);
        if(cmpNode != null) {
          setProperty("persistenceManagerClassname", cmpNode.getAttribute("class"));
        }
    
        nodes = node.getElementsByTagName("concrete-bean-class-name");
        cmpNode = (Element)nodes.item(0);
        if(cmpNode != null) {
          setProperty("concreteBeanClassNameSuffix", cmpNode.getAttribute("suffix"));
        }
    }
  }
}
