package com.hp.mwlabs.common.net;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.spi.URLStreamHandlerProvider;

/**
 * Gives the JVM the <code>classpath:</code> URL scheme: <code>classpath:///a/b.txt</code> opens the
 * class-path resource <code>a/b.txt</code>. It is registered in <code>META-INF/services</code>, which
 * the JVM reads when this class is on its class path, and set by <code>ServiceKernel.main</code>.
 */
public class ClasspathURLStreamHandlerProvider extends URLStreamHandlerProvider {
  public URLStreamHandler createURLStreamHandler(String protocol) {
    return !"classpath".equals(protocol) ? null : new URLStreamHandler() {
      protected URLConnection openConnection(URL url) throws IOException {
        String path = url.getPath().replaceFirst("^/", "");
        URL resource = ClasspathURLStreamHandlerProvider.class.getClassLoader().getResource(path);
        if (resource == null) {
          throw new FileNotFoundException(url.toString());
        }
        return resource.openConnection();
      }
    };
  }
}
