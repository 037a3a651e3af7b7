/*
 * Exception with a settable message; when built from an SQLException it keeps that exception and
 * joins the messages of its whole chain.
 */
package com.hp.mwlabs.persistence.db;

import java.sql.SQLException;

public class RowNotFoundException extends Exception {
  public SQLException m_origException = null;
  public String m_message;

  public RowNotFoundException(String msg) {
    super(msg);
    m_message = msg;
  }

  /**
   * Starts with the first exception's message and walks getNextException, adding each further
   * message on a new line, so a chain of two gives "first\nsecond".
   */
  public RowNotFoundException(SQLException exception,
      String context) {
    super(exception.getMessage());
    m_message = exception.getMessage();
    m_origException = exception;
    SQLException sqle = exception;
    while (true) {
      if ((sqle = sqle.getNextException()) == null)
        break;
      m_message += "\n" + sqle.getMessage();
    }
  }

  /**
   * Returns the joined text, not only the message given to the superclass.
   */
  public String getMessage() {
    return m_message;
  }
}
