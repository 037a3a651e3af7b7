package com.hp.mw.xml.jaxp;

import javax.xml.parsers.DocumentBuilder;

/**
 * The XML parser service: hands out document builders by configured name.
 */
public interface JaxpServiceInt {
  DocumentBuilder getDocumentBuilderByName(String name) throws Exception;
}
