package com.hp.mwlabs.common.util;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.Logger;

import java.util.Date;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

/**
 * <code>SchemaTypeUtil</code> converts the lexical forms of XML Schema simple types found in
 * configuration attributes. The one-argument forms throw an unchecked exception on a bad value;
 * the others return the given default for a missing ("" or null) value and, after logging the key
 * and the value as a warning, for a bad one.
 */
public class SchemaTypeUtil {
  private static final String CLASS = SchemaTypeUtil.class.getName();

  /** Parses an xsd:boolean: true, false, 1 or 0. */
  public static boolean booleanValue(String value) {
    String s = value.trim();
    if (s.equals("true") || s.equals("1")) {
      return true;
    }
    if (s.equals("false") || s.equals("0")) {
      return false;
    }
    throw new IllegalArgumentException(ResourceManager.formatString(CLASS, "badBoolean", value));
  }

  public static boolean booleanValue(String value, boolean dflt, Logger logger, String className,
      String key) {
    if (value == null || value.length() == 0) {
      return dflt;
    }
    try {
      return booleanValue(value);
    } catch (RuntimeException e) {
      logger.warn(key, value);
      return dflt;
    }
  }

  public static int intValue(String value) {
    return Integer.parseInt(value.trim());
  }

  public static int intValue(String value, int dflt, Logger logger, String className, String key) {
    if (value == null || value.length() == 0) {
      return dflt;
    }
    try {
      return intValue(value);
    } catch (RuntimeException e) {
      logger.warn(key, value);
      return dflt;
    }
  }

  public static long longValue(String value) {
    return Long.parseLong(value.trim());
  }

  /** Converts an xsd:duration such as PT20M to milliseconds, counted from the epoch. */
  public static long durationToMillis(String value) {
    try {
      return DatatypeFactory.newInstance().newDuration(value.trim()).getTimeInMillis(new Date(0));
    } catch (DatatypeConfigurationException e) {
      throw new IllegalStateException(e.toString());
    }
  }

  public static long durationToMillis(String value, long dflt, Logger logger, String className,
      String key) {
    if (value == null || value.length() == 0) {
      return dflt;
    }
    try {
      return durationToMillis(value);
    } catch (RuntimeException e) {
      logger.warn(key, value);
      return dflt;
    }
  }
}
