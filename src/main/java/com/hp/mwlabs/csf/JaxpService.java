package com.hp.mwlabs.csf;

import com.hp.mw.xml.jaxp.JaxpServiceInt;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * The server's XML parser service: every name gives a new non-validating builder.
 */
public class JaxpService implements JaxpServiceInt {
  public DocumentBuilder getDocumentBuilderByName(String name) throws ParserConfigurationException {
    return DocumentBuilderFactory.newInstance().newDocumentBuilder();
  }
}
