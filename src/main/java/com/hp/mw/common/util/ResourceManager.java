package com.hp.mw.common.util;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <code>ResourceManager</code> gives the text of a message key from the bundle of a class, a
 * properties file named after the class. Where there is no bundle or no such key, the text is the
 * key itself, followed by the arguments.
 */
public class ResourceManager {
  private static final Map m_bundles = new ConcurrentHashMap();

  public static String getString(String className, String key) {
    String text = lookup(className, key);
    return text == null ? key : text;
  }

  public static String formatString(String className, String key, Object arg) {
    return format(className, key, new Object[] {arg});
  }

  public static String formatString(String className, String key, Object arg1, Object arg2) {
    return format(className, key, new Object[] {arg1, arg2});
  }

  private static String format(String className, String key, Object[] args) {
    String text = lookup(className, key);
    if (text != null) {
      return MessageFormat.format(text, args);
    }
    StringBuffer buffer = new StringBuffer(String.valueOf(key));
    for (int i = 0; i < args.length; i++) {
      buffer.append(i == 0 ? ": " : ", ").append(args[i]);
    }
    return buffer.toString();
  }

  private static String lookup(String className, String key) {
    if (className == null || key == null) {
      return null;
    }
    Properties bundle = (Properties) m_bundles.get(className);
    if (bundle == null) {
      bundle = new Properties();
      InputStream in = ResourceManager.class.getClassLoader()
          .getResourceAsStream(className.replace('.', '/') + ".properties");
      if (in != null) {
        try {
          bundle.load(in);
          in.close();
        } catch (Exception e) {
          bundle.clear();
        }
      }
      m_bundles.put(className, bundle);
    }
    return bundle.getProperty(key);
  }
}
