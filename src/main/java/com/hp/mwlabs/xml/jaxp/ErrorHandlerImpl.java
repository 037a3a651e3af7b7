package com.hp.mwlabs.xml.jaxp;

import com.hp.mw.common.util.logging.LogChannel;
import com.hp.mw.common.util.logging.LogChannelFactory;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * <code>ErrorHandlerImpl</code> logs parse problems, with their line and column, through a log
 * channel (the default channel until one is set). Warnings and errors let the parse go on; a
 * fatal error is rethrown.
 */
public class ErrorHandlerImpl implements ErrorHandler {
  private LogChannel m_logChannel = LogChannelFactory.getChannel();

  public void setLogChannel(LogChannel channel) {
    m_logChannel = channel;
  }

  public void warning(SAXParseException e) throws SAXException {
    m_logChannel.getLogger().warn("xmlParseWarning", e.getLineNumber(), e.getColumnNumber(),
        e.getMessage());
  }

  public void error(SAXParseException e) throws SAXException {
    m_logChannel.getLogger().error("xmlParseError", e.getLineNumber(), e.getColumnNumber(),
        e.getMessage());
  }

  public void fatalError(SAXParseException e) throws SAXException {
    m_logChannel.getLogger().critical("xmlParseFatalError", e.getLineNumber(),
        e.getColumnNumber(), e.getMessage());
    throw e;
  }
}
