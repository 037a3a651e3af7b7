/*
 * Keeps a DOM record, per bean, of the class and source jar entries generated for it, so that they
 * can be found and removed later. Construction parses the given XML and falls back to an empty
 * generatedFiles document whenever the text is null, blank, unparsable or has another root
 * element. The add methods find or create a bean element, then append a typed dependency element
 * unless that type and text already exist. The remove methods drop a whole bean or one of its
 * dependencies, and toString serializes the document with an XML declaration for storage in the
 * jar.
 */
package com.hp.mwlabs.j2ee.containers.ejb.cmp;

import com.hp.mw.common.xml.DomUtils;

import java.util.Enumeration;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
* Name: BeanDependencies.java
* Description: This class is responsible for parsing an xml
*              string of generated files.
*              It maps each bean with a collection
*              of files that it's dependent upon, so that
*              stale bean artifacts can be cleaned up.
*
*              The dependencies are kept in a bean dependency
*              xml file that is placed in each jar file's
*              META-INF directory.
*/
public class BeanDependencies {

  public static final String NODE_GENERATEDFILES = "generatedFiles";
  public static final String NODE_BEAN           = "bean";
  public static final String NODE_NAME           = "Name";
  public static final String NODE_EJBCLASSES     = "EJBClasses";
  public static final String NODE_EJBSOURCES     = "EJBSources";

  /**
   * Prepended by initXml to input that lacks a declaration, and part of the fallback document.
   */
  protected static final String XML_VERSION =
    "<?xml version='1.0'?>";
  protected static final String DEFAULT_XML =
    XML_VERSION + "<generatedFiles></generatedFiles>";

  /**
   * Holds the whole dependency tree; every lookup and edit works from its document element, so it
   * must be set before any other method runs.
   */
  protected Document m_beanDoc = null;

  public BeanDependencies() {
    
    // A null argument takes the fallback path and leaves an empty generatedFiles document.
    initXml(null);
  }

  public BeanDependencies(String xml) {

    initXml(xml);
  }

  protected void initXml(String xml) {

    try {


      // These early returns still reach the finally block, which installs the default document.
      if (xml == null || xml.trim().length() <= 0) {
        return;
      }

      // Example: "<generatedFiles/>" becomes "<?xml version='1.0'?><generatedFiles/>", while text
      // already beginning with a declaration is left alone.
      if (!xml.startsWith("<?xml")) {
        xml = XML_VERSION + xml;
      }
      m_beanDoc = CmpUtils.getDocumentFromXMLString(xml);
      if (m_beanDoc == null) {
        return;
      }

      Node root = m_beanDoc.getDocumentElement();
      if (root == null) {
        m_beanDoc = null;
        return;
      }
      String rootName = root.getNodeName();
      // A well-formed document with a different root is discarded, so beans are only ever stored
      // under generatedFiles.
      if (!rootName.equals(NODE_GENERATEDFILES)) {
        m_beanDoc = null;
      }
    }
    finally {

      // Runs after every return path, so m_beanDoc ends up holding either the accepted input or a
      // fresh empty generatedFiles document.
      if (m_beanDoc == null) {
        m_beanDoc = CmpUtils.getDocumentFromXMLString(DEFAULT_XML);
      }
    }
  }

  public boolean containsBean(String bean) {

    return getBean(bean) != null;
  }

  public boolean containsDependency(String bean, String dependency) {

    return getDependency(getBean(bean), dependency) != null;
  }

  /**
   * Scans only the direct bean children of the root and returns the first whose Name text equals
   * the argument, or null; bean must not be null because equals is called on it.
   */
  protected Node getBean(String bean) {

    Node result = null;
    Enumeration eBeans =
      DomUtils.getChildrenWithTagName(m_beanDoc.getDocumentElement(),
                                      NODE_BEAN);

    // Stops at the first match, so when names are duplicated only the earliest bean is seen.
    while (eBeans.hasMoreElements() && result == null) {
      Node node = (Node)eBeans.nextElement();
      String value = DomUtils.getTextFromTagName(node, NODE_NAME);
      if (value != null && bean.equals(value)) {
        result = node;
      }
    }

    return result;
  }

  /**
   * Compares the text of each dependency child element of bean against dependency. Returns null
   * when bean is null or nothing matches.
   */
  protected Node getDependency(Node bean, String dependency) {

    Node result = null;
    if (bean != null) {
      Enumeration eDepends = DomUtils.getChildElements(bean).elements();

      while (eDepends.hasMoreElements() && result == null) {
        Node node = (Node)eDepends.nextElement();
        Node text = node.getFirstChild();
        String value = text != null ? text.getNodeValue() : null;
        // Skipping the Name element keeps remove(bean, dependency) from deleting a bean's own name
        // when a dependency string happens to equal it.
        if (value != null && value.equals(dependency)
            && !NODE_NAME.equals(node.getNodeName())) {
          result = node;
        }
      }
    }

    return result;
  }

  /**
   * Unlike the two-argument form, this matches only children whose tag equals type, so the same
   * path may be recorded once as EJBClasses and once as EJBSources.
   */
  protected Node getDependency(Node bean, String type, String dependency) {

    Node result = null;
    if (bean != null) {
      Enumeration eDepends = DomUtils.getChildrenWithTagName(bean, type);

      while (eDepends.hasMoreElements() && result == null) {
        Node node = (Node)eDepends.nextElement();

        // Should only contain a single text child.
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
          Node childNode = children.item(i);
          // Element children have a null node value, so only text-like children can match.
          String value = childNode.getNodeValue();
          if (value != null && value.equals(dependency)) {
            result = node;
          }
        }
      }
    }

    return result;
  }

  public void addClass(String bean, String dependency) {

    createDependency(bean, NODE_EJBCLASSES, dependency);
  }

  public void addSource(String bean, String dependency) {

    createDependency(bean, NODE_EJBSOURCES, dependency);
  }

  /**
   * Example: createDependency("Order", "EJBClasses", "a/B.class") on an empty document adds a bean
   * with Name "Order" and an EJBClasses child holding "a/B.class"; a second identical call returns
   * that existing element and adds nothing.
   */
  protected Node createDependency(String bean, String type, String dependency) {

    Node beanNode = getBean(bean);
    if (beanNode == null) {
      beanNode = createBean(bean);
    }

    Node depNode = getDependency(beanNode, type, dependency);
    if (depNode == null) {
      depNode = m_beanDoc.createElement(type);
      depNode.appendChild(m_beanDoc.createTextNode(dependency));
      beanNode.appendChild(depNode);
    }
    return depNode;
  }

  /**
   * Appends the new bean at the end of the root, with its Name as first child; it does not check
   * for an existing bean of that name, which createDependency does beforehand.
   */
  protected Node createBean(String bean) {

    Node beanNode = m_beanDoc.createElement(NODE_BEAN);
    Node nameNode = m_beanDoc.createElement(NODE_NAME);
    nameNode.appendChild(m_beanDoc.createTextNode(bean));

    beanNode.appendChild(nameNode);
    m_beanDoc.getDocumentElement().appendChild(beanNode);

    return beanNode;
  }

  /**
   * Removes only the first bean with this name.
   */
  public void remove(String bean) {

    Node node = getBean(bean);
    if (node != null) {
      node.getParentNode().removeChild(node);
    }
  }

  public void remove(String bean, String dependency) {

    Node beanNode = getBean(bean);
    if (beanNode != null) {
      Node node = getDependency(beanNode, dependency);

      if (node != null) {
        // Only the first matching dependency, of any type, is removed.
        beanNode.removeChild(node);

        // remove the bean node if there are no longer any children.
        if (!beanNode.hasChildNodes()) {
          beanNode.getParentNode().removeChild(beanNode);
        }
      }
    }
  }

  /**
   * The output carries the XML declaration, so it parses back through initXml unchanged.
   */
  public String toString() {

    return CmpUtils.buildXmlString(true, m_beanDoc.getDocumentElement());
  }
}
