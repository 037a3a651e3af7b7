package com.hp.mwlabs.j2ee.containers.ejb;

import com.hp.mwlabs.as.services.ejb.EjbContainerManagerService;
import com.hp.mwlabs.as.services.ejb.EjbService;
import com.hp.mwlabs.csf.ServiceKernel;
import com.hp.mwlabs.j2ee.containers.ejb.generation.EjbGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.tools.ToolProvider;

/**
 * The sample application of <code>src/test/sample</code> in a started server. Its jar holds the bean
 * classes (compiled here, off the test class path, so that the container loads them from the jar),
 * the interfaces and the descriptors; the generator runs on it as a user runs it, then the server
 * starts from the shipped configuration, with stateful passivation past two beans, and the jar is
 * deployed as application <code>sample:1</code>.
 */
class SampleApplication {
  final File m_jar;
  final ServiceKernel m_kernel;
  final EjbContainerManagerService m_service;

  /** A server whose beans are called by clients in this JVM: on the local transport. */
  SampleApplication(File dir) throws Exception {
    this(dir, 0);
  }

  /**
   * @param orbPort the port of the server's ORB, which serves the beans over IIOP; 0 for the local
   * transport (the ORB then listens on any free port)
   */
  SampleApplication(File dir, int orbPort) throws Exception {
    this(dir, orbPort, UnaryOperator.identity());
  }

  /** @param configuration further changes to the server configuration */
  SampleApplication(File dir, int orbPort, UnaryOperator<String> configuration) throws Exception {
    m_jar = buildJar(dir);
    EjbGenerator.main(new String[] {m_jar.getPath()});
    File config = new File(dir, "server.xml");
    String xml = Files.readString(Path.of("conf/server.xml"))
        .replace("passivation enabled=\"false\" threshold=\"1000\"", "passivation enabled=\"true\" threshold=\"2\"")
        .replace("port=\"13700\"", "port=\"" + orbPort + "\"");
    if (orbPort == 0) {
      xml = xml.replace("<corba support-lbb=\"false\" register-external-names=\"true\"/>", "<local marshal-parameters=\"false\"/>");
    }
    Files.writeString(config.toPath(), configuration.apply(xml));
    m_kernel = new ServiceKernel(config);
    m_kernel.start();
    m_service = (EjbContainerManagerService) m_kernel.acquireService(EjbService.class);
  }

  private static File buildJar(File dir) throws Exception {
    File classes = new File(dir, "classes");
    List<String> arguments = new ArrayList<>(List.of("-nowarn", "-d", classes.getPath(), "-classpath",
        System.getProperty("java.class.path")));
    for (String sources : new String[] {"src/test/sample/sample", "src/test/java/sample"}) {
      for (File source : new File(sources).listFiles()) {
        arguments.add(source.getPath());
      }
    }
    if (ToolProvider.getSystemJavaCompiler().run(null, null, null, arguments.toArray(new String[0])) != 0) {
      throw new IllegalStateException("the sample does not compile");
    }
    File jar = new File(dir, "sample.jar");
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        Stream<Path> files = Stream.concat(Files.walk(classes.toPath()), Files.walk(Path.of("src/test/sample/META-INF")))) {
      for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
        String name = file.startsWith(classes.toPath()) ? classes.toPath().relativize(file).toString()
            : "META-INF/" + file.getFileName();
        out.putNextEntry(new ZipEntry(name));
        out.write(Files.readAllBytes(file));
      }
    }
    return jar;
  }

  boolean deploy() {
    return m_service.deploy("<deployment><jar uri='" + m_jar.toURI() + "' application='sample' id='1'/></deployment>");
  }

  /**
   * @return the home a client gets for a reference of the type (<code>javax.ejb.EJBHome</code> or
   * <code>javax.ejb.EJBLocalHome</code>) linked to the bean
   */
  Object home(String type, String ejbName) {
    Reference reference = new Reference(type);
    reference.add(new StringRefAddr("j2ee.application.name", "sample"));
    reference.add(new StringRefAddr("j2ee.application.id", "1"));
    reference.add(new StringRefAddr("ejb.reference.link", ejbName));
    return m_service.getResource(reference, null);
  }
}
