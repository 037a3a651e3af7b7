/*
 * Static helpers shared by the CMP code: a lazily built list of types treated as primitive,
 * readers that turn a file or a system class-path resource into bytes or text, a short class-name
 * helper, a small DOM serializer and an XML string parser. BeanDependencies and CmpJarUtility
 * parse with getDocumentFromXMLString, and BeanDependencies writes its tree back with
 * buildXmlString. Errors are swallowed and come back as null or empty results rather than
 * exceptions.
 */
package com.hp.mwlabs.j2ee.containers.ejb.cmp;

import com.hp.mw.common.xml.DomUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class CmpUtils implements ICmpConstants
{
  
  /**
   * Filled once by getPrimitiveTypes and handed out as the shared instance, so a change made by
   * one caller is seen by all callers.
   */
  protected static Vector m_primitives = new Vector();
  public static Vector getPrimitiveTypes() {
    
    // Locking on the vector itself stops two first callers from both filling it and doubling the
    // entries.
    synchronized (m_primitives) {
    if (m_primitives.size() == 0) {
      
      m_primitives.addElement("byte");
      m_primitives.addElement("char");
      m_primitives.addElement("int");
      m_primitives.addElement("float");
      m_primitives.addElement("long");
      m_primitives.addElement("double");
      m_primitives.addElement("boolean");
      // String and Date are listed alongside the Java primitives, giving nine names in all.
      m_primitives.addElement("java.lang.String");
      m_primitives.addElement("java.util.Date");
    }
    }
    return m_primitives;
  }
  
  public static byte[] getBytesForFile(File file) {

    // Stays null for a null or missing file and for any read error, so callers must check it.
    byte[] result = null;
    if (file != null && file.exists()) {
      FileInputStream stream = null;
      ByteArrayOutputStream outBytes = null;
      try {
        stream = new FileInputStream(file);
        outBytes = new ByteArrayOutputStream();
          
        byte[] data = new byte[4096];
        int count = 0;
        while((count = stream.read(data)) > 0) {
          outBytes.write(data, 0, count);
        }
        result = outBytes.toByteArray();
      }
      catch (Exception e) {
        
      }
      finally {
        
        if (stream != null) {
          try { stream.close(); } catch (IOException ioE) { }
        }
      }
    }
    return result;
  }

  /**
   * Load a resource from the system class path. Returns an empty
   * string if resource isn't found.
   */
  public static String loadResource(String resourceName) {

    StringBuffer buffer = new StringBuffer();
    InputStream stream = null;
    try {

      // A missing resource gives a null stream; the read then throws, the exception is caught, and
      // the empty buffer is returned.
      stream = ClassLoader.getSystemResourceAsStream(resourceName);
      ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
      byte[] data = new byte[4096];
      int count = 0;
      while((count = stream.read(data)) > 0) {
        outBytes.write(data, 0, count);
      }
      // Bytes are decoded with the platform default charset.
      buffer.append(new String(outBytes.toByteArray()));
    }
    catch (Exception e) {

    }
    finally {
      if (stream != null) {
        try { stream.close(); } catch (IOException ioE) { }
      }
    }
    return buffer.toString();
  }

  /**
   * Returns the class name of a class without its package.
   * eg. 
   *    "java.lang.Object" returns "Object"
   **/
  public static String getClassName(Class _class) {

    String name = _class.getName();

    // For a nested class such as "a.B$C" the result is "B$C", since only the last period counts.
    int index = name.lastIndexOf(PERIOD);
    if (index != -1) {

      name = name.substring(index + 1);
    }
    return name;
  }

  public static String buildXmlString(boolean xmlVersion, Node node) {

    StringBuffer buffer = new StringBuffer();
    if (xmlVersion) {
      buffer.append(XML_VERSION);
    }
    buildXmlString(buffer, node);
    return buffer.toString();
  }

  protected static void buildXmlString(StringBuffer buffer, Node node) {

    // Nodes with children get separate open and close tags, while childless nodes become one
    // self-closing tag; an empty root, for example, gives "<generatedFiles/>".
    if (node.hasChildNodes()) {
      
      buffer.append("<");
      buffer.append(node.getNodeName());
      buildXmlString(buffer, node.getAttributes());
      buffer.append(">");
            
      NodeList   list = node.getChildNodes();
      Node       child;
      int        len  = list.getLength();
            
      for (int i = 0; i < len; i++) {
        child = list.item(i);
        // Only element and text children are written; comments, CDATA sections and processing
        // instructions are dropped.
        if (child.getNodeType() == Node.ELEMENT_NODE) {
          buildXmlString(buffer, child);
        }
        else if (child.getNodeType() == Node.TEXT_NODE) {
          buffer.append(DomUtils.escapeXMLCharacters(child.getNodeValue()));
        }
      }

      buffer.append("</");
      buffer.append(node.getNodeName());
      buffer.append(">");
    }
    else {
      
      buffer.append("<");
      buffer.append(node.getNodeName());
      buildXmlString(buffer, node.getAttributes());
      buffer.append("/>");
    }
  }

  /**
   * Writes each attribute as a space, its name and a single-quoted escaped value, for example
   * name='Order'.
   */
  protected static void buildXmlString(StringBuffer buffer, 
                                       NamedNodeMap map)
  {
    NamedNodeMap attributes = map;
    int          numAttributes = attributes.getLength();
            
    if (attributes != null && numAttributes > 0) {

      Node node = null;
      for (int i = 0; i < numAttributes; i++) {
        node = attributes.item(i);
        buffer.append(" ");
        buffer.append(node.getNodeName());
        buffer.append("='");
        buffer.append(DomUtils.escapeXMLCharacters(node.getNodeValue()));
        buffer.append("'");
      }
    }
  }

  /**
   * Returns a DOM document from a string containing the xml from a file.
   * If the String does not represent valid XML, null is returned.
   */
  public static Document getDocumentFromXMLString(String xml)
  {
    try {

      // A new factory is made on each call, so each parse gets a fresh builder.
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      // Keep the parser from resolving external entities and DTDs.
      disableFeature(f, "http://xml.org/sax/features/external-general-entities");
      disableFeature(f, "http://xml.org/sax/features/external-parameter-entities");
      disableFeature(f, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
      // disableFeature ignores options the parser does not support, so parsing goes ahead with
      // whichever of these settings it accepts.
      f.setExpandEntityReferences(false);
      DocumentBuilder b = f.newDocumentBuilder();

      // Using a string reader to pass the XML String to the parser
      StringReader in = new StringReader(xml);
      // parse the xml
      InputSource xsource = new InputSource(in);
      Document document = b.parse(xsource);

      return document;
    }
    catch (Exception e) {
      
      // Any failure, malformed XML included, yields null instead of an exception.
      return null;
    }
  }

  private static void disableFeature(DocumentBuilderFactory f, String feature)
  {
    try {
      f.setFeature(feature, false);
    }
    catch (Exception e) {
      // the parser doesn't support this feature
    }
  }
}
