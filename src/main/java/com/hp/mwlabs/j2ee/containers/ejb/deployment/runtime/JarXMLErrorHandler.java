package com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mwlabs.xml.jaxp.ErrorHandlerImpl;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Error handler for parsing jar deployment descriptors which remembers
 * whether an error was reported.
 */
class JarXMLErrorHandler extends ErrorHandlerImpl {
  /**
   * Starts false and is never reset, so one handler reused across parses keeps reporting an
   * earlier error.
   */
  private boolean m_encounteredError;

  /**
   * Constructor.  Use the ErrorHandlerImpl's API to set the log channel for
   * this handler.
   */
  protected JarXMLErrorHandler() {
    // Logging goes to the same "ejbContainer" channel the descriptor classes use.
    setLogChannel(LogChannelFactory.getChannel("ejbContainer"));
  }

  /**
   * Reports a recoverable error and marks that an error was encountered.
   * 
   * @param exception the parse error
   * @throws SAXException
   */
  public void error(SAXParseException exception) throws SAXException {
    super.error(exception);
    // Set only after the base handler returns. If super.error throws, the exception propagates and
    // the flag is not set.
    m_encounteredError = true;
  }

  /**
   * Reports a fatal error and marks that an error was encountered.
   * 
   * @param exception the parse error
   * @throws SAXException
   */
  public void fatalError(SAXParseException exception) throws SAXException {
    // Same order as error(). If the base handler throws, the flag is left unchanged.
    super.fatalError(exception);
    m_encounteredError = true;
  }

  /**
   * Determine if this handler encountered an error.
   * @return true if this handler encountered an error.
   */
  protected boolean encounteredError() {
    // Warnings are not overridden, so they never make this return true.
    return m_encounteredError;
  }
}
