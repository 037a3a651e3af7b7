package com.hp.mwlabs.j2ee.containers.ejb;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.as.services.classloader.ClasspathProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * ApplicationClassLoader loads EJB classes for
 * EJBs that are running in the EJB container. The parent
 * class loader is asked first; only if it cannot supply the class
 * are the registered delegates and then the registered ejb jars searched.
 */
public class ApplicationClassLoader extends ClassLoader implements ClasspathProvider {

    // List of ejb jar files that we have been asked to run, in the order
    // of registration
    private static Vector m_ejbJars = new Vector();
    /**
     * Keyed by the requested name. Array classes are also stored under their descriptor form, so
     * one class can appear under two keys.
     */
    protected Hashtable m_ejbClasses = new Hashtable();

    /**
     * Set only by the constructor taking the services ApplicationClassLoader. loadClass relies on
     * it to cast getParent() to that type.
     */
    boolean m_delegatingParent = false;

    /**
     * applicationClassLoaderClass has no initializer, so the value stored here during static
     * initialization is kept. A failed lookup surfaces as NoClassDefFoundError.
     */
    public static final String CLASS = (ApplicationClassLoader.applicationClassLoaderClass == null ?
        (ApplicationClassLoader.applicationClassLoaderClass = ApplicationClassLoader.loadClassByName("com.hp.mwlabs.j2ee.containers.ejb.ApplicationClassLoader")) : ApplicationClassLoader.applicationClassLoaderClass)
            .getName();

    private static Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();

    private Vector m_delegates = new Vector();

    public ApplicationClassLoader(ClassLoader parent) {
        super(parent);
    }

    public ApplicationClassLoader(com.hp.mwlabs.as.services.classloader.ApplicationClassLoader parent) {
        super(parent);
        m_delegatingParent = true;
    }

    /**
     * Jars are searched in registration order, and the first jar holding the class wins.
     */
    private byte[] getClassFromJars(String className) throws ClassNotFoundException
    {
        m_logger.debug("getClassFromJar", className);
        byte[] result = null;
        try {
            synchronized (m_ejbJars) {
            if (m_ejbJars.size() > 0) {
                int len = m_ejbJars.size();

                for(int i = 0; i < len; i++) {
                    File jarFile = (File)m_ejbJars.elementAt(i);
                    byte[] classBytes = null;
                    try {
                        classBytes = getClassFromJar(jarFile, className);
                    } catch (ClassNotFoundException e) {
                        // an unreadable jar holds no class, and the later jars are still searched
                    }
                    if (classBytes != null)
                        return classBytes;
                }
            }
            }
            return null;
        } catch(Exception e) {
        }
        return null;
    } // end of getClassFromJar()

    /**
     * Every call opens the jar and scans its entries from the start.
     */
    private byte[] getClassFromJar(File jarFile, String className) throws ClassNotFoundException
    {
        // Note: Append this ".class" to the incoming class name
        // only if this suffix does not exists.
        if (!className.endsWith(".class")) {
            className = className + ".class";
        }
        FileInputStream fis = null;

        // Obtain input stream for the jar file
        try {
            fis = new FileInputStream(jarFile);
        } catch (FileNotFoundException e) {
            // A jar removed since it was registered holds no class, and the later jars are still
            // searched.
            return null;
        }

        try {
             // Search for a zip entry (class file) in the jar
             ZipInputStream zis = new ZipInputStream(fis);
             ZipEntry zen = null;
             ZipEntry zret = null;
             String zipEntryName = null;

             while ((zen = zis.getNextEntry()) != null) {
                 zipEntryName = zen.getName();
                 // Entry names are separated by '/', so convert them
                 // to dotted form before comparing with the class name
                 zipEntryName = zipEntryName.replace('/', '.');
                 // Example: the entry com/x/Foo.class becomes com.x.Foo.class and matches a
                 // request for com.x.Foo.
                 if(zipEntryName.equals(className)) {
                    zret = zen;
                    break;
                 } // end of if()
                 zis.closeEntry();
            } // end of while()

            // return null if className was not found
            if (zret == null) {
                zis.close();
                fis.close();
                return null;
            }

            // Retrieve the class data and return the bytes
            byte[] buf = new byte[1024], b = null;
            ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
            int nread = 0;

            // Reading stops at the end of the current entry, so out receives only the found class
            // file's bytes.
            while ((nread = zis.read(buf, 0, buf.length)) > 0) {
                out.write(buf, 0, nread);
            }

            out.close();
            zis.closeEntry();
            zis.close();
            fis.close();
            b = out.toByteArray();
            return b;
        } catch (IOException e) {
            try {
                fis.close();
            } catch (IOException ignored) {
            }
            throw new ClassNotFoundException(className, e);
        }
    } // end of getClassFromJar()

    /**
     * Attempts to find the class through the parent class loader,
     * then through the delegates and finally in the jar list
     *
     * @param name the name of the class to load
     * @return the class
     * @exception ClassNotFoundException when the class is not found
     */
    public Class loadClass(String name) throws ClassNotFoundException {
        return loadClass(name, null);
    }

    /**
     * Order: classes already loaded here, then the parent, then the delegates, then the registered
     * jars. A parent of the services type may return null instead of throwing, and both cases fall
     * through to the local search. The delegate argument is passed on unchanged to each delegate
     * loader.
     */
    Class loadClass(String name, EjbClassLoader delegate) throws ClassNotFoundException {
        // check the classes already loaded by this loader
        Class clazz = findLoadedClass(name);
        //then try the parent
        if (clazz == null) {
            try {
                if (m_delegatingParent) {
                    clazz = ((com.hp.mwlabs.as.services.classloader.ApplicationClassLoader) getParent()).loadClass(name, this);

                    if (clazz == null)
                        clazz = findClass(name, delegate);
                } else
                    clazz = getParent().loadClass(name);

            } catch (ClassNotFoundException cnfe) {
                //finally look locally
                clazz = findClass(name, delegate);
            }
        }

        if (clazz != null) {
            m_logger.log(LogConstants.LOG_LEVEL_FLOW, "returningClass", clazz, clazz.getClassLoader());
            return clazz;
        }

        // shouldn't get here, but description of method suggests this exception
        // will be thrown
        throw new ClassNotFoundException(name);
    }

    /**
     * A ClassNotFoundException from the delegates, including the one thrown when none are
     * registered, leads to this loader's own jars.
     */
    private Class findClass(String name, EjbClassLoader delegate) throws ClassNotFoundException {
        try {
            //look at our delegates
            return checkDelegates(name, delegate);
        } catch (ClassNotFoundException cnfe) {
           // if it isn't in our delegates look in our class path
           return findClass(name);
        }
    }

    /**
     * Delegates are tried in registration order. The first one that returns a class wins, and a
     * ClassNotFoundException from one only moves on to the next.
     */
    private Class checkDelegates(String name, EjbClassLoader delegate) throws ClassNotFoundException {
        if (m_delegates.size() == 0)
            throw new ClassNotFoundException("No delegates");

        Iterator iter = m_delegates.iterator();
        while (iter.hasNext()) {
            EjbClassLoader loader = (EjbClassLoader) iter.next();
            try {
                return loader.loadClass(name, delegate);
            } catch (ClassNotFoundException e) {
            }
        }
        throw new ClassNotFoundException(name + " class not located in delegates");

    }

    /**
     * Find the class by name from this classloader. Synchronized, so that threads asking for the
     * same class at once define it once: the later ones find it already loaded.
     */
    public synchronized Class findClass(String className) throws ClassNotFoundException {

        Class    result = null;
        byte[] classData = null;

        // see if the class has been previously loaded
        result = (Class)m_ejbClasses.get(className);

        if (result != null) {
            return result;
        }

        // Deal with primitive types and primitive-type-array names.
        result = getPrimitiveClassType(className);

        if (result != null) {
            m_ejbClasses.put(className, result);
            return result;
        }

        // Deal with arrays of non-primitive types.
        if (getActualClassName(className).startsWith("[")) {

            result = Class.forName(getActualClassName(className), true, this);
            m_ejbClasses.put(className, result);

            // also cache the array under its descriptor form
            m_ejbClasses.put(getActualClassName(className), result);
            return result;
        }

        // The class has not been loaded before, load it from
        // the registered ejb jars
        classData = getClassFromJars(className);

        if (classData == null) {

            throw new ClassNotFoundException(className);

        } else {

            // Now attempt to define the class
            result = defineClass(classData, 0, classData.length);

            if (result == null) {

                throw new ClassFormatError(className);

            } else {

                m_ejbClasses.put(className, result);
                return result;

            } // end of if(result == null)

        } // end of if (classData == null)

    } // end of  findClass()

    /**
     * The jar list is static and shared by every instance. The file must exist, and a jar already
     * in the list (by File.equals) is not added again.
     */
    public static synchronized void registerEjbJar(File jarFile) throws EjbContainerException {
        if (jarFile.exists() == false) {
            throw new EjbContainerException("Cannot register " + jarFile.getAbsolutePath());
        }

        m_logger.info("registerJar", jarFile.getAbsolutePath());
        if (m_ejbJars.contains(jarFile) == false)
            m_ejbJars.addElement(jarFile);
    }

    /**
     * Matching uses File.getPath(), so the path must be given exactly as the File was registered.
     */
    public static synchronized void unregisterEjbJar(String jarFullPath) {
        m_logger.info("unregisterJar", jarFullPath);
        Enumeration enumeration = m_ejbJars.elements();
        while (enumeration.hasMoreElements()) {
            File file = (File) enumeration.nextElement();
            if( file.getPath().equals(jarFullPath)) {
                m_ejbJars.removeElement(file);
            }
        }
    }



    /**
     * Names with a dot return null at once. For array names the dimension is counted from '['
     * tokens: int[][] splits into int, ], ], which gives dimension 2 and the descriptor [[I. Any
     * other element name is used unchanged after the brackets. Plain names that are not one of the
     * eight primitives return null.
     */
    private Class getPrimitiveClassType(String primName) throws ClassNotFoundException {

      // Names containing a dot are not primitive types.
      if (primName.indexOf(".") > 0) {
        return null;
      }

      Class rtn = null;

      StringTokenizer st = new StringTokenizer(primName, "[");
      int arrayDimension = st.countTokens() - 1;


      if (arrayDimension > 0) {
          String typeIndicator = null;

          if (st != null) {
            String type = st.nextToken();

            typeIndicator = type;

            if ("int".equals(type))
                typeIndicator = "I";

            if ("boolean".equals(type))
                typeIndicator = "Z";

            if ("float".equals(type))
                typeIndicator = "F";

            if ("char".equals(type))
                typeIndicator = "C";

            if ("double".equals(type))
                typeIndicator = "D";

            if ("byte".equals(type))
                typeIndicator = "B";

            if ("short".equals(type))
                typeIndicator = "S";

            if ("long".equals(type))
                typeIndicator = "J";

          }

          String classSpecifier = "";

          for (int i = 0; i < arrayDimension; i++) {
              classSpecifier = classSpecifier + "[";
          }

          classSpecifier = classSpecifier + typeIndicator;

          rtn = Class.forName(classSpecifier);

          return rtn;
      } else {

        if ("byte".equals(primName)) {
          rtn = byte.class;
        } else if ("char".equals(primName)) {
            rtn = char.class;
        } else if ("short".equals(primName)) {
            rtn = short.class;
        } else if ("int".equals(primName)) {
            rtn = int.class;
        } else if ("long".equals(primName)) {
            rtn = long.class;
        } else if ("float".equals(primName)) {
            rtn = float.class;
        } else if ("double".equals(primName)) {
            rtn = double.class;
        } else if ("boolean".equals(primName)) {
            rtn = boolean.class;
        }
      }

      return rtn;
  }

    /**
     * Example: com.x.Foo[][] becomes [[Lcom.x.Foo;. Names without '[' are returned unchanged.
     */
    private String getActualClassName(String className) {

        String actualClassName = "";

        StringTokenizer st = new StringTokenizer(className, "[");

        int arrayDimension = st.countTokens() - 1;

        if (arrayDimension > 0) {
            for (int i = 0; i < arrayDimension; i++) {
                actualClassName = actualClassName + "[";
            }
            actualClassName =  actualClassName + "L" + className.substring(0, className.indexOf("[")) + ";";
            return actualClassName;
        } else {

            return className;
        }

    }

    /**
     * Each jar's canonical path is followed by the path separator, including after the last one,
     * e.g. /a.jar:/b.jar: on Unix. A jar whose canonical path cannot be resolved is left out.
     */
    public String getClasspath() {
        synchronized (m_ejbJars) {
        Iterator iterator = m_ejbJars.iterator();
        StringBuffer classpath = new StringBuffer();
        File file;

        while(iterator.hasNext()) {
            try {
                file = (File)iterator.next();
                classpath.append(file.getCanonicalPath());
                classpath.append(File.pathSeparatorChar);
            } catch (IOException e) {

            }
        }
        return classpath.toString();
        }
    }


    /**
     * Delegates are searched in the order they are registered here.
     */
    public void registerDelegate(EjbClassLoader loader) {
        m_delegates.add(loader);
    }

    
    static Class applicationClassLoaderClass;

    static Class loadClassByName(String className) {
        
        try {
        
            return Class.forName(className);
            
        } catch (ClassNotFoundException e) {
            
                throw new NoClassDefFoundError(e.getMessage());
        }
    
    } // end of loadClassByName()


} // end of class ApplicationClassLoader
