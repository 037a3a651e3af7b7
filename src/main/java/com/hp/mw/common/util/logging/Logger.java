/*
 * Each keyed call goes through write, which checks the level first so nothing is built for a
 * discarded message, then joins the key and arguments into one record for the java.util.logging
 * logger named at construction. log takes a numeric level and maps it through a table, while the
 * named methods pass a fixed level.
 */
package com.hp.mw.common.util.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * <code>Logger</code> writes keyed messages. No message bundles exist, so a message is its key
 * followed by its arguments; the first <code>Throwable</code> argument is logged with its stack.
 */
public class Logger implements LogConstants {
  /**
   * Indexed by the numeric level: 1 and 2 both give SEVERE, and log clamps anything below 0 to
   * index 0 (OFF) and anything above 6 to FINEST.
   */
  private static final Level[] LEVELS = {Level.OFF, Level.SEVERE, Level.SEVERE, Level.WARNING,
      Level.INFO, Level.FINE, Level.FINEST};

  private final LogChannel m_channel;
  private final java.util.logging.Logger m_logger;

  Logger(LogChannel channel, String name) {
    m_channel = channel;
    m_logger = java.util.logging.Logger.getLogger(name);
  }

  public LogChannel getChannel() {
    return m_channel;
  }

  public void critical(String key, Object... args) {
    write(Level.SEVERE, key, args);
  }

  public void error(String key, Object... args) {
    write(Level.SEVERE, key, args);
  }

  public void warn(String key, Object... args) {
    write(Level.WARNING, key, args);
  }

  public void info(String key, Object... args) {
    write(Level.INFO, key, args);
  }

  public void debug(String key, Object... args) {
    write(Level.FINE, key, args);
  }

  /** Trace entry into a method. */
  public void enter(String className, String methodName) {
    // Entry traces use FINER, which sits between debug's FINE and level 6's FINEST.
    if (m_logger.isLoggable(Level.FINER)) {
      m_logger.logp(Level.FINER, className, methodName, "enter");
    }
  }

  public void log(int level, String key, Object arg1, Object arg2) {
    write(LEVELS[Math.max(0, Math.min(level, LEVELS.length - 1))], key, new Object[] {arg1, arg2});
  }

  private void write(Level level, String key, Object[] args) {
    if (!m_logger.isLoggable(level)) {
      return;
    }
    StringBuffer text = new StringBuffer(String.valueOf(key));
    Throwable thrown = null;
    for (int i = 0; args != null && i < args.length; i++) {
      text.append(i == 0 ? ": " : ", ").append(args[i]);
      if (thrown == null && args[i] instanceof Throwable) {
        thrown = (Throwable) args[i];
      }
    }
    LogRecord record = new LogRecord(level, text.toString());
    record.setLoggerName(m_logger.getName());
    // Setting the source class, even to null, stops java.util.logging from inferring the caller
    // from the stack.
    record.setSourceClassName(null);
    record.setThrown(thrown);
    m_logger.log(record);
  }
}
