package com.hp.mwlabs.common.lang;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.StringTokenizer;

/**
 * <code>GenericClassLoader</code> defines classes from the archives (jars or directories) added to it.
 */
public class GenericClassLoader extends URLClassLoader {
  public GenericClassLoader(ClassLoader parent) {
    super(new URL[0], parent);
  }

  /**
   * Adds each archive of a path list.
   */
  public void addArchive(String path) throws MalformedURLException {
    StringTokenizer archives = new StringTokenizer(path, File.pathSeparator);
    while (archives.hasMoreTokens()) {
      addArchive(new File(archives.nextToken()));
    }
  }

  public void addArchive(File archive) throws MalformedURLException {
    addURL(archive.toURI().toURL());
  }
}
