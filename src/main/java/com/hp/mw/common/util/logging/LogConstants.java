/*
 * Levels 1 to 6, most severe first, that Logger.log maps onto java.util.logging levels.
 */
package com.hp.mw.common.util.logging;

/**
 * Levels for <code>Logger.log</code>.
 */
public interface LogConstants {
  int LOG_LEVEL_CRITICAL = 1;
  int LOG_LEVEL_ERROR = 2;
  int LOG_LEVEL_WARN = 3;
  int LOG_LEVEL_INFO = 4;
  int LOG_LEVEL_DEBUG = 5;
  int LOG_LEVEL_FLOW = 6;
}
