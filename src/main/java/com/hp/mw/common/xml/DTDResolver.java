package com.hp.mw.common.xml;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * <code>DTDResolver</code> resolves every external entity, such as the DOCTYPE DTD of a deployment
 * descriptor, to an empty document, so parsing never fetches anything from the network.
 */
public class DTDResolver implements EntityResolver {
  private static final DTDResolver m_instance = new DTDResolver();

  private DTDResolver() {
  }

  public static EntityResolver getInstance() {
    return m_instance;
  }

  public InputSource resolveEntity(String publicId, String systemId) {
    return new InputSource(new StringReader(""));
  }
}
