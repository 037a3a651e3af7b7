/*
 * Wraps an EJB jar to read and rewrite the files used for container-managed persistence. The
 * factory parses META-INF/ejb-jar.xml, collects the entity elements whose persistence-type is
 * Container keyed by ejb-name, and picks one of them as the working bean; it returns null when the
 * descriptor is missing, unparsable or lists no such entity. Getters read fields of the working
 * bean's entity element or load jar entries and classes. Setters queue bytes in m_putTable under
 * jar entry names, mark the object dirty and record generated files in a BeanDependencies read
 * from the jar. commitChanges writes the queued entries into a rebuilt jar that replaces the
 * original.
 */
package com.hp.mwlabs.j2ee.containers.ejb.cmp;

import com.hp.mw.common.xml.DomUtils;
import com.hp.mwlabs.j2ee.containers.ejb.util.XMLJarExtractor;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CmpJarUtility extends XMLJarExtractor {

  /**
   * Jar entry names; the vxml and map entries get the working bean name appended, giving one entry
   * per bean.
   */
  public static String DD_ENTRY                = "META-INF/ejb-jar.xml";
  public static String CMP_ENTRY               = "META-INF/cmp.xml";
  public static String VXML_ENTRY              = "META-INF/vxml.xml";
  public static String MAP_ENTRY               = "META-INF/map.xml";
  public static String BEANDEPENDENCY_ENTRY    = "META-INF/bean-dependency.xml";

  /**
   * Parsed deployment descriptor, left non-null only when loadDeploymentDescriptor finds at least
   * one container-managed entity.
   */
  protected Document    m_dd       = null;
  /**
   * Maps ejb-name to its entity element; getEntityNames fills it once, on first use.
   */
  protected Hashtable   m_cmpTable = new Hashtable();
  /**
   * Maps jar entry names to replacement bytes; commitChanges writes them and clears the table only
   * after a successful commit.
   */
  protected Hashtable   m_putTable = new Hashtable();

  private   boolean     m_dirty    = false;
  /**
   * Name of the bean that the per-bean getters and setters act on; once set it is always a key of
   * m_cmpTable.
   */
  protected String      m_ejb      = null;
  protected BeanDependencies m_beanDependency = null;
  private ClassLoader   m_loader   = null;
  
  public static CmpJarUtility createCmpJarUtility(File jar,
                                                  ClassLoader loader) {
    CmpJarUtility util = new CmpJarUtility(jar, loader);
    if (util.loadDeploymentDescriptor()) {
      return util;
    }
    return null;
  }

  protected CmpJarUtility(File jar, ClassLoader loader) {

    super(jar);
    m_loader = loader;
    // Reads any existing dependency file first, so new entries are added to what earlier runs
    // recorded.
    m_beanDependency = new BeanDependencies(getBeanDependencyXml());
  }

  protected boolean loadDeploymentDescriptor() {

    String ddXml = getDeploymentDescriptor();
    if (ddXml !=  null && ddXml.trim().length() > 0) {
      Document document = CmpUtils.getDocumentFromXMLString(ddXml);
      if (document != null && document.hasChildNodes()) {
        m_dd = document;

        // load the cmp entities, and set the working bean.
        Enumeration e = getEntityNames();
        // A jar with no container-managed entities is rejected by clearing m_dd, which makes the
        // factory return null.
        if (!e.hasMoreElements()) {
          m_dd = null;
        }
        else {
          // Hashtable key order, not order in the descriptor, decides which bean becomes the
          // working one.
          String ejb = (String)e.nextElement();
          setWorkingEjb(ejb);
        }
      }
    }
    return m_dd != null;
  }

  public Enumeration getEntityNames() {

    // The table is filled only while empty, so later calls return the cached keys without reading
    // the descriptor again.
    if (m_cmpTable.size() == 0) {
      NodeList entities = m_dd.getElementsByTagName("entity");
      if (entities != null) {
        int len = entities.getLength();
        for (int i = 0; i < len; i++) {
          Element entity = (Element)entities.item(i);
          String name = DomUtils.getTextFromTagName(entity, "ejb-name");
          String type = DomUtils.getTextFromTagName(entity, "persistence-type");
          // Bean-managed entities and entities without a persistence-type are left out.
          if (type != null && type.equals("Container")) {
            m_cmpTable.put(name, entity);
          }
        }
      }
    }
    return m_cmpTable.keys();
  }

  /**
   * A name not found in m_cmpTable leaves the current working bean unchanged and returns false.
   */
  public boolean setWorkingEjb(String ejb) {

    boolean result = m_cmpTable.containsKey(ejb);
    if (result) {
      m_ejb = ejb;
    }
    return result;
  }

  public String getWorkingEjb() {

    return m_ejb;
  }

  public String getBeanName() {

    Node entity = (Node)m_cmpTable.get(m_ejb);
    String name = DomUtils.getTextFromTagName(entity, "ejb-name");

    return name;
  }

  public Class extractEntity() {

    Node entity = (Node)m_cmpTable.get(m_ejb);
    String name = DomUtils.getTextFromTagName(entity, "ejb-class");

    return loadClassFromJar(name);
  }

  public void storeEntity(byte[] entityBytes) {

    Node entity = (Node)m_cmpTable.get(m_ejb);
    String name = DomUtils.getTextFromTagName(entity, "ejb-class");
    // Example: "com.x.Order" and "com.x.Order.class" both become the entry name
    // "com/x/Order.class".
    if (name.endsWith(".class")) {
      name = name.substring(0, name.lastIndexOf(".class"));
    }
    name = name.replace('.', '/');
    name = name + ".class";

    m_putTable.put(name, entityBytes);
    setDirty(true);
  }

  public Class extractHome() {

    Node entity = (Node)m_cmpTable.get(m_ejb);
    String name = DomUtils.getTextFromTagName(entity, "home");

    return loadClassFromJar(name);
  }

  public Class extractPrimaryKey() {

    Node entity = (Node)m_cmpTable.get(m_ejb);
    String name = DomUtils.getTextFromTagName(entity, "prim-key-class");

    return loadClassFromJar(name);
  }

  public String extractPrimaryKeyField() {

    String name = null;

    Node entity = (Node)m_cmpTable.get(m_ejb);
    if (entity != null) {
      name = DomUtils.getTextFromTagName(entity, "primkey-field");
    }
    return name;
  }

  public Class extractObject(String className) {

    return loadClassFromJar(className);
  }

  public String getDeploymentDescriptor() {

    return loadXmlFromJar(DD_ENTRY);
  }

  public void setDeploymentDescriptor(String xml) {

    setDirty(true);
    // Encodes with the platform default charset, as do the other string setters.
    m_putTable.put(DD_ENTRY, xml.getBytes());
  }

  public String getBeanDependencyXml() {

    return loadXmlFromJar(BEANDEPENDENCY_ENTRY);
  }

  public void setBeanDependencyXml(String xml) {

    if (xml != null) {
      setDirty(true);
      m_putTable.put(BEANDEPENDENCY_ENTRY, xml.getBytes());
    }
  }

  public String getCmpFieldsXml() {

    return loadXmlFromJar(CMP_ENTRY);
  }

  public void setCmpFieldsXml(String xml) {

    if (xml != null) {
      setDirty(true);
      m_putTable.put(CMP_ENTRY, xml.getBytes());
    }
  }

  public String getVxmlBeanXml() {

    // Example: with working bean "Order" this reads the entry "META-INF/vxml.xmlOrder".
    return loadXmlFromJar(VXML_ENTRY + m_ejb);
  }

  public void setVxmlBeanXml(String xml) {

    if (xml != null) {
      setDirty(true);
      m_putTable.put(VXML_ENTRY + m_ejb, xml.getBytes());

      // Add the bean dependency to the file so it can be
      // cleaned up later.
      m_beanDependency.addSource(m_ejb, VXML_ENTRY + m_ejb);
    }
  }

  public String getVxmlMappingXml() {

    return loadXmlFromJar(MAP_ENTRY + m_ejb);
  }

  public void setVxmlMappingXml(String xml) {

    if (xml != null) {
      setDirty(true);
      m_putTable.put(MAP_ENTRY + m_ejb, xml.getBytes());

      // Add the bean dependency to the file so it can be
      // cleaned up later.
      m_beanDependency.addSource(m_ejb, MAP_ENTRY + m_ejb);
    }
  }

  /**
   * Example: ejb-class "com.x.OrderBean" gives "com.x.OrderBean_CmpWrapper", which
   * setWrapperSource and setWrapperClass turn into "com/x/OrderBean_CmpWrapper.java" and ".class".
   */
  public String getWrapperClassName() {

    setDirty(true);
    Node entity = (Node)m_cmpTable.get(m_ejb);
    String name = DomUtils.getTextFromTagName(entity, "ejb-class");

    return name + "_CmpWrapper";
  }

  public void setWrapperSource(String source) {

    if (source != null) {
      setDirty(true);

      String name = getWrapperClassName();
      name = name.replace('.', '/');
      name += ".java";
      m_putTable.put(name, source.getBytes());

      // Add the dependency to the dependency file.
      m_beanDependency.addSource(m_ejb, name);
    }
  }

  /**
   * Queues the class under the same base path as the wrapper source and records it as an
   * EJBClasses dependency.
   */
  public void setWrapperClass(byte[] byteCode) {

    if (byteCode != null) {
      String name = getWrapperClassName();
      name = name.replace('.', '/');
      name += ".class";
      m_putTable.put(name, byteCode);

      // Add the dependency to the dependency file.
      m_beanDependency.addClass(m_ejb, name);
    }
  }

  /**
   * Attach the elements in m_putTable to the existing
   * jar file.
   */
  public boolean commitChanges() {

    boolean result = true;

    // Nothing is written unless a setter has marked changes; serializing the dependencies into
    // m_putTable before copying means the old dependency entry is skipped and replaced.
    if (getDirty()) {
      // Update dependency file and add to the putTable.
      setBeanDependencyXml(m_beanDependency.toString());

      ZipOutputStream zipOut = null;
      ZipFile         zip    = null;
      InputStream     zipIn  = null;
      String          zipFileName   = m_jar.toString();
      // The rebuilt jar is written next to the original, under its name plus ".tmp".
      String          tempZipFileName = zipFileName + ".tmp";
      String          entryName = "";

      try {

        zipOut = new ZipOutputStream(new FileOutputStream(tempZipFileName));
        zip = new ZipFile(m_jar);
        Enumeration zipEnum = zip.entries();

        while (zipEnum.hasMoreElements()) {

          ZipEntry ze = (ZipEntry)zipEnum.nextElement();
          // If an entry exists in the putTable, skip
          // it because we already have it.
          if (!m_putTable.containsKey(ze.getName())) {

            entryName = ze.getName();
            zipIn = zip.getInputStream(ze);
            // Copied entries reuse the original entry metadata, except the compressed size.
            ZipEntry copyEntry = new ZipEntry(ze);
            // Recompressed data differs in size from the source entry, and -1 lets ZipOutputStream
            // compute the new size instead of rejecting a mismatch.
            copyEntry.setCompressedSize(-1);
            zipOut.putNextEntry(copyEntry);

            long total = 0;

            try {
              byte[] data = new byte[8096];
              int count = 0;
              while ((count = zipIn.read(data)) > 0) {
                total += count;
                zipOut.write(data, 0, count);
              }
            }
            catch (EOFException eofE) {
          
              // An early end of stream is tolerated only when at least the size recorded in the
              // entry has already been copied.
              if (total < ze.getSize()) {
                throw eofE;
              }
            }
            zipOut.closeEntry();
            zipIn = null;
          }
        }
        // Add the contents of the put table.
        Enumeration putKeys = m_putTable.keys();
        // Queued entries are appended after the copies; because replaced names were skipped above,
        // no entry name is written twice.
        while (putKeys.hasMoreElements()) {

          String name = (String)putKeys.nextElement();
          byte[] data = (byte[])m_putTable.get(name);
          ZipEntry ze = new ZipEntry(name);
          zipOut.putNextEntry(ze);
          zipOut.write(data);
          zipOut.closeEntry();
        }
      }
      catch (IOException ioE) {

        // On I/O failure the original jar stays in place and the queued changes are kept.
        result = false;
      }
      finally {

        // Each close is wrapped on its own, so one failure, or a stream that was never opened,
        // does not stop the others.
        try {
          zipOut.close();
        }
        catch (Exception e) { }
        try {
          zipIn.close();
        }
        catch (Exception e) { }
        try {
          zip.close();
        }
        catch (Exception e) { }
      }		
      if (result) {        
        // rename the temp to the original jar name.
        File zipOldFile = new File(zipFileName + ".old");
        // The swap renames the original to ".old", the temp file to the original name, then
        // deletes ".old"; a stale ".old" from an earlier run is deleted first so the first rename
        // can succeed.
        zipOldFile.delete();

        result = m_jar.renameTo(zipOldFile);
        if (result) {
          m_jar.delete();
          File tmpFile = new File(tempZipFileName);
          result = tmpFile.renameTo(new File(zipFileName));

          if (result) {
            zipOldFile.delete();
            m_jar = new File(zipFileName);
          }
          else {
            // If the temp file cannot take the original name, the original is restored from
            // ".old".
            zipOldFile.renameTo(new File(zipFileName));
          }
        }
        else {
          System.err.println("CmpJarUtility.commitChanges(): " + 
                             "Unable to rename original jar.");
        }
      }
      // Clearing only after success lets a failed commit be retried with the same queued entries.
      if (result) {
        // clear the putTable, and set the dirty bit to false.
        m_putTable.clear();
        setDirty(false);
      }
    }
    return result;
  }

  public void setDirty(boolean dirty) {

    m_dirty = dirty;
  }

  public boolean getDirty() {

    return m_dirty;
  }

  /**
   * Loads through the class loader given at construction and returns null on any exception.
   */
  private Class loadClassFromJar(String className) {

    Class result = null;
    try
    {
      result = m_loader.loadClass(className);  
    }
    catch (Exception e) {
    }
    return result;
  }
}
