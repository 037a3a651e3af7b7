package com.hp.mw.csf;

import org.w3c.dom.Document;

/**
 * A service's configuration document.
 */
public interface Configuration {
  Document getDocument();
}
