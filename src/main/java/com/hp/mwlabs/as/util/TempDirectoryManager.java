package com.hp.mwlabs.as.util;

import java.io.File;

/**
 * <code>TempDirectoryManager</code> names the server's directory for temporary files.
 */
public class TempDirectoryManager {
  public static String getTempDirPath() {
    File dir = new File(System.getProperty("java.io.tmpdir"), "hpas");
    dir.mkdirs();
    return dir.getPath();
  }
}
