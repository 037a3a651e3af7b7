package com.hp.mw.common.util.jar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.jar.JarFile;

/**
 * Jar helpers.
 */
public class JarUtils {
  /**
   * Copies an archive into a new file in a directory.
   *
   * @return the copy, opened
   */
  public static JarFile deployArchive(InputStream in, String dir) throws IOException {
    File directory = new File(dir);
    directory.mkdirs();
    File file = File.createTempFile("archive", ".jar", directory);
    OutputStream out = new FileOutputStream(file);
    try {
      in.transferTo(out);
    } finally {
      out.close();
      in.close();
    }
    return new JarFile(file);
  }
}
