package com.hp.mwlabs.as.services.classloader;

/**
 * A class loader that can state the archives it loads from as a class path.
 */
public interface ClasspathProvider {
  /**
   * @return the archives, each followed by the path separator
   */
  String getClasspath();
}
