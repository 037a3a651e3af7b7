package com.hp.mwlabs.csf;

import com.hp.mw.csf.Configuration;
import com.hp.mw.csf.ConfigurationException;
import com.hp.mw.csf.ConfigurationManager;

import java.util.NoSuchElementException;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;

/**
 * <code>ConfigurationSupport</code> changes attributes of a service's configuration document and
 * hands the changed configuration back to its <code>ConfigurationManager</code>. Elements are found
 * by XPath, evaluated against the document. Each
 * <code>setAttribute</code> writes through, as the callers' "write the change" expects, because a
 * cloned configuration is lost unless it is stored; <code>persist</code> stores it again.
 */
public class ConfigurationSupport {
  private static final String CLASS = ConfigurationSupport.class.getName();

  private final ConfigurationManager m_manager;
  private final Configuration m_configuration;
  private final XPath m_xpath = XPathFactory.newInstance().newXPath();

  public ConfigurationSupport(ConfigurationManager manager, Configuration configuration,
      String rootElement) {
    m_manager = manager;
    m_configuration = configuration;
  }

  /** Sets the attribute of the element that <code>xpath</code> selects, then persists. */
  public void setAttribute(String xpath, String attribute, String value)
      throws ConfigurationException {
    Object node;
    try {
      node = m_xpath.evaluate(xpath, m_configuration.getDocument(), XPathConstants.NODE);
    } catch (XPathExpressionException e) {
      throw new ConfigurationException(CLASS, "badXPath", e);
    }
    if (!(node instanceof Element)) {
      throw new ConfigurationException(CLASS, "noSuchElement", new NoSuchElementException(xpath));
    }
    ((Element) node).setAttribute(attribute, value);
    persist();
  }

  public void setAttribute(String xpath, String attribute, int value)
      throws ConfigurationException {
    setAttribute(xpath, attribute, Integer.toString(value));
  }

  /** Replaces the service's stored configuration with this one. */
  public void persist() throws ConfigurationException {
    m_manager.updateConfiguration(m_configuration);
  }
}
