package com.hp.mwlabs.j2ee.containers.ejb;

import com.hp.mwlabs.as.services.ejb.EjbContainerManagerService;
import com.hp.mwlabs.as.services.ejb.EjbService;
import com.hp.mwlabs.common.io.ObjectInputStreamWithLoader;
import com.hp.mwlabs.csf.ServiceKernel;
import com.hp.mwlabs.j2ee.containers.ejb.generation.EjbGenerator;
import com.hp.mwlabs.j2ee.naming.ReferenceResolver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.sql.DataSource;
import javax.tools.ToolProvider;

/**
 * A sample application in a started server. Its jar holds the bean classes of a sample directory
 * (compiled here, off the test class path, so that the container loads them from the jar), the
 * classes of the same packages in <code>src/test/java</code> (those the tests share with the beans)
 * and the sample's descriptors; the generator runs on it as a user runs it, then the server starts
 * (on the local transport, or serving the beans over IIOP on a given port) and the jar is deployed as
 * version 1 of the application. By default: <code>src/test/sample</code> as application
 * <code>sample</code>, with stateful passivation past two beans.
 */
class SampleApplication {
  final File m_jar;
  final ServiceKernel m_kernel;
  final EjbContainerManagerService m_service;
  private final String m_application;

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
    this(dir, "src/test/sample", "sample", orbPort, config -> configuration.apply(config
        .replace("passivation enabled=\"false\" threshold=\"1000\"", "passivation enabled=\"true\" threshold=\"2\"")));
  }

  /**
   * @param sample the directory of the bean sources (a directory per package) and META-INF
   * @param orbPort as above
   * @param configuration changes the shipped server configuration for the test
   */
  SampleApplication(File dir, String sample, String application, int orbPort, UnaryOperator<String> configuration)
      throws Exception {
    m_application = application;
    m_jar = buildJar(dir, sample);
    EjbGenerator.main(new String[] {m_jar.getPath()});
    File config = new File(dir, "server.xml");
    String xml = configuration.apply(Files.readString(Path.of("conf/server.xml")))
        .replace("port=\"13700\"", "port=\"" + orbPort + "\"");
    if (orbPort == 0) {
      xml = xml.replace("<corba support-lbb=\"false\" register-external-names=\"true\"/>", "<local marshal-parameters=\"false\"/>");
    }
    Files.writeString(config.toPath(), configuration.apply(xml));
    m_kernel = new ServiceKernel(config);
    m_kernel.start();
    m_service = (EjbContainerManagerService) m_kernel.acquireService(EjbService.class);
  }

  private static File buildJar(File dir, String sample) throws Exception {
    File classes = new File(dir, "classes");
    List<String> arguments = new ArrayList<>(List.of("-nowarn", "-d", classes.getPath(), "-classpath",
        System.getProperty("java.class.path")));
    for (File sources : new File(sample).listFiles(file -> !file.getName().equals("META-INF"))) {
      for (File source : sources.listFiles()) {
        arguments.add(source.getPath());
      }
      for (File source : new File("src/test/java", sources.getName()).listFiles()) {
        arguments.add(source.getPath());
      }
    }
    if (ToolProvider.getSystemJavaCompiler().run(null, null, null, arguments.toArray(new String[0])) != 0) {
      throw new IllegalStateException("the sample does not compile");
    }
    File jar = new File(dir, "sample.jar");
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        Stream<Path> files = Stream.concat(Files.walk(classes.toPath()), Files.walk(Path.of(sample, "META-INF")))) {
      for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
        String name = file.startsWith(classes.toPath()) ? classes.toPath().relativize(file).toString()
            : "META-INF/" + file.getFileName();
        out.putNextEntry(new ZipEntry(name));
        out.write(Files.readAllBytes(file));
      }
    }
    return jar;
  }

  /**
   * Makes the tables of the entity beans in the server's data source <code>jdbc/DefaultDS</code>
   * unless they are there: its H2 database lasts as long as the JVM, with the rows of earlier tests.
   *
   * @return the data source
   */
  DataSource createTables() throws Exception {
    Reference reference = new Reference("javax.sql.DataSource");
    reference.add(new StringRefAddr("resource.name", "jdbc/DefaultDS"));
    DataSource dataSource = (DataSource) ((ReferenceResolver) m_kernel.acquireService(ReferenceResolver.class))
        .getResource(reference, null);
    try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
      statement.execute("CREATE TABLE IF NOT EXISTS ACCOUNT (ID VARCHAR(16) PRIMARY KEY, OWNER VARCHAR(64), BALANCE INT)");
      statement.execute("CREATE TABLE IF NOT EXISTS PRODUCT (ID INT PRIMARY KEY, NAME VARCHAR(64), CATEGORY VARCHAR(32), "
          + "NOTE VARCHAR(128), PRICE INT, ADDED TIMESTAMP)");
    }
    return dataSource;
  }

  boolean deploy() {
    return m_service.deploy("<deployment><jar uri='" + m_jar.toURI() + "' application='" + m_application
        + "' id='1'/></deployment>");
  }

  /**
   * @return the home a client gets for a reference of the type (<code>javax.ejb.EJBHome</code> or
   * <code>javax.ejb.EJBLocalHome</code>) linked to the bean
   */
  Object home(String type, String ejbName) {
    Reference reference = new Reference(type);
    reference.add(new StringRefAddr("j2ee.application.name", m_application));
    reference.add(new StringRefAddr("j2ee.application.id", "1"));
    reference.add(new StringRefAddr("ejb.reference.link", ejbName));
    return m_service.getResource(reference, null);
  }

  /** @return the object written and read back as a client stores it, classes resolved by the loader */
  static Object copy(Object object, ClassLoader loader) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(object);
    }
    return new ObjectInputStreamWithLoader(new ByteArrayInputStream(bytes.toByteArray()), loader).readObject();
  }
}
