package com.hp.mwlabs.j2ee.containers.ejb.generation;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.common.xml.DTDResolver;
import com.hp.mwlabs.j2ee.containers.ejb.EjbContainerException;
import com.hp.mwlabs.j2ee.containers.ejb.IEjbServerConstants;
import com.hp.mwlabs.j2ee.containers.ejb.cmp.CmpJarUtility;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.DeploymentDescriptor;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.EjbJarDeploymentDescriptor;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.EntityDescriptor;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.SessionDescriptor;
import com.hp.mwlabs.j2ee.containers.ejb.transport.corba.AbstractReferenceGeneratorDelegate;
import com.hp.mwlabs.j2ee.containers.ejb.transport.corba.ReflectiveTieServant;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * <code>EjbGenerator</code> makes the per-bean classes the container loads from an EJB jar: it
 * reads the jar's <code>META-INF/ejb-jar.xml</code>, writes the Java source of the home, instance
 * container and delegators of each session bean (<code>SessionBeanWriter</code>) and entity bean
 * (<code>EntityBeanWriter</code>, with the VXML CMP wrapper of a container-managed one) and the CORBA
 * transport's tie of each home and remote interface, compiles it against the jar and this program's
 * class path, and writes the classes into the jar (a CMP wrapper, with its source, through
 * <code>CmpJarUtility</code>). Run it on each jar before deploying it:
 * <pre>java com.hp.mwlabs.j2ee.containers.ejb.generation.EjbGenerator ejb.jar...</pre>
 */
public class EjbGenerator {
  private static final String CLASS = EjbGenerator.class.getName();
  private static Logger m_logger = EjbGenerationLogger.getLogger();

  public static void main(String[] args) throws Exception {
    if (args.length == 0) {
      System.err.println("usage: java " + CLASS + " ejb.jar...");
      System.exit(2);
    }
    for (int i = 0; i < args.length; i++) {
      generate(new File(args[i]));
    }
  }

  /**
   * Generates the classes of the session and entity beans of the jar into the jar.
   * @throws EjbContainerException if the generated source does not compile (javac reports why on
   * the standard error)
   */
  public static void generate(File jar) throws Exception {
    Map sources = new HashMap();
    Map wrappers = new HashMap();
    URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, EjbGenerator.class.getClassLoader());
    try {
      EjbJarDeploymentDescriptor descriptor = readDescriptor(jar);
      DeploymentDescriptor[] all = descriptor.getBeanDescriptors();
      for (int i = 0; i < all.length; i++) {
        putTie(sources, all[i].getHome());
        putTie(sources, all[i].getRemote());
      }
      Enumeration beans = descriptor.getSessionBeans().elements();
      while (beans.hasMoreElements()) {
        SessionDescriptor bean = (SessionDescriptor) beans.nextElement();
        sources.putAll(new SessionBeanWriter(bean, loader).write());
        m_logger.info("generatedBean", bean.getEjbName());
      }
      beans = descriptor.getEntityBeans().elements();
      while (beans.hasMoreElements()) {
        EntityDescriptor bean = (EntityDescriptor) beans.nextElement();
        sources.putAll(new EntityBeanWriter(bean, loader).write());
        if (sources.containsKey(bean.getEjbClass() + IEjbServerConstants.CMP_WRAPPER_SUFFIX)) {
          wrappers.put(bean.getEjbName(), bean.getEjbClass() + IEjbServerConstants.CMP_WRAPPER_SUFFIX);
        }
        m_logger.info("generatedBean", bean.getEjbName());
      }
    } finally {
      loader.close();
    }
    if (!sources.isEmpty()) {
      Map classes = compile(jar, sources);
      // the CMP wrappers go in through CmpJarUtility, which records them in META-INF/bean-dependency.xml
      CmpJarUtility cmp = wrappers.isEmpty() ? null : CmpJarUtility.createCmpJarUtility(jar, EjbGenerator.class.getClassLoader());
      for (Iterator i = wrappers.entrySet().iterator(); i.hasNext();) {
        Map.Entry wrapper = (Map.Entry) i.next();
        cmp.setWorkingEjb((String) wrapper.getKey());
        cmp.setWrapperSource((String) sources.get(wrapper.getValue()));
        cmp.setWrapperClass((byte[]) classes.remove(wrapper.getValue()));
      }
      write(jar, classes);
      if (cmp != null && !cmp.commitChanges()) {
        throw new EjbContainerException(ResourceManager.formatString(CLASS, "cmpWriteFailed", jar));
      }
    }
  }

  /**
   * Adds the tie the CORBA transport loads for a home or remote interface: <code>_&lt;Interface&gt;_Tie</code>
   * in the interface's package, the ORB's reflective tie over the delegator it is made with.
   */
  private static void putTie(Map sources, String interfaceName) {
    if (interfaceName != null) {
      String tie = AbstractReferenceGeneratorDelegate.buildTieClassName(interfaceName);
      int dot = tie.lastIndexOf('.');
      sources.put(tie, (dot < 0 ? "" : "package " + tie.substring(0, dot) + ";\n\n") + """
          public class %s extends %s {
            public %1$s(Object target) {
              super(target);
            }
          }
          """.formatted(tie.substring(dot + 1), ReflectiveTieServant.class.getName()));
    }
  }

  private static EjbJarDeploymentDescriptor readDescriptor(File jar) throws Exception {
    ZipFile zip = new ZipFile(jar);
    try {
      // as deployment reads it: the descriptor's DOCTYPE is not fetched
      DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
      builder.setEntityResolver(DTDResolver.getInstance());
      return new EjbJarDeploymentDescriptor(builder.parse(zip.getInputStream(zip.getEntry("META-INF/ejb-jar.xml"))));
    } finally {
      zip.close();
    }
  }

  /**
   * @param sources the source of each class by class name
   * @return the class files by class name
   */
  private static Map compile(File jar, Map sources) throws Exception {
    JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
    final Map classes = new HashMap();
    JavaFileManager files = new ForwardingJavaFileManager<JavaFileManager>(compiler.getStandardFileManager(null, null, null)) {
      public JavaFileObject getJavaFileForOutput(Location location, final String name, JavaFileObject.Kind kind,
          FileObject sibling) {
        return new SimpleJavaFileObject(URI.create("class:///" + name.replace('.', '/') + kind.extension), kind) {
          public OutputStream openOutputStream() {
            return new ByteArrayOutputStream() {
              public void close() {
                classes.put(name, toByteArray());
              }
            };
          }
        };
      }
    };
    List units = new ArrayList();
    for (Iterator i = sources.entrySet().iterator(); i.hasNext();) {
      final Map.Entry source = (Map.Entry) i.next();
      units.add(new SimpleJavaFileObject(URI.create("source:///" + ((String) source.getKey()).replace('.', '/') + ".java"),
          JavaFileObject.Kind.SOURCE) {
        public CharSequence getCharContent(boolean ignoreEncodingErrors) {
          return (String) source.getValue();
        }
      });
    }
    List options = Arrays.asList(new String[] {"-nowarn", "-classpath",
        jar.getPath() + File.pathSeparator + System.getProperty("java.class.path")});
    boolean compiled = compiler.getTask(null, files, null, options, null, units).call().booleanValue();
    files.close();
    if (!compiled) {
      throw new EjbContainerException(ResourceManager.formatString(CLASS, "compileFailed", jar));
    }
    return classes;
  }

  /** Adds the class files to the jar, replacing those of an earlier run. */
  private static void write(File jar, Map classes) throws Exception {
    FileSystem zip = FileSystems.newFileSystem(jar.toPath(), (ClassLoader) null);
    try {
      for (Iterator i = classes.entrySet().iterator(); i.hasNext();) {
        Map.Entry entry = (Map.Entry) i.next();
        Path path = zip.getPath(((String) entry.getKey()).replace('.', '/') + ".class");
        if (path.getParent() != null) {
          Files.createDirectories(path.getParent());
        }
        Files.write(path, (byte[]) entry.getValue());
      }
    } finally {
      zip.close();
    }
  }
}
