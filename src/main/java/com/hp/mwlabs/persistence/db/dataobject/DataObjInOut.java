package com.hp.mwlabs.persistence.db.dataobject;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This base class represents a client layer 
 * data type for xml and binding framework.
 */
public class DataObjInOut implements IDataObjInOut, IXMLFormatConstants {

  public static final String META_DATA_ITEMS = "MetaDataItems";
  public static final String META_DATA = "MetaData";
  /**
   * Not final: assigning it changes the element name written by every instance's getXMLVersion.
   */
  public static String IS_A = "Argument";

  String m_isA;
  String m_name;
  /**
   * Every constructor ends in the three-argument one, which overwrites this initializer; the
   * one-argument constructor passes this same default type.
   */
  String m_javaClass = new String("String");
  Object m_value;
  /**
   * Created lazily; null means no metadata has been set yet.
   */
  Hashtable m_metaDataList = null;
  boolean m_isBound;
  boolean m_isDirty;

 /**
  * This is the constructor for this class.
  *@param name String Argument or output name.
  */
  public DataObjInOut(String name) {
    this(name, "String", null);
  }

 /**
  * This is the constructor for this class.
  *@param name String Argument or output name.
  *@param javaClass String Argument or output type. 
  */
  public DataObjInOut(String name, String javaClass) {
    this(name, javaClass, null);
  }

 /**
  * This is the constructor for this class.
  *@param name String Argument or output name.
  *@param javaClass String Argument or output type.
  *@param value Object Argument or output value.  
  */
  public DataObjInOut(String name, String javaClass, Object value) {
    this.m_name = name;
    this.m_javaClass = javaClass;
    this.m_value = value;
  }

 /**
  * name attribute accessor.
  *@return String name attribute
  */
  public String getName() {
    return m_name;
  }

 /**
  * name attribute accessor.
  *@param argName String value for name attribute
  */
  public void setName(String argName) {
    m_name = argName;
  }

 /**
  * javaClass attribute accessor.
  *@return String javaClass attribute
  */
  public String getJavaClass() {
    return m_javaClass;
  }

 /**
  * javaClass attribute accessor.
  *@param javaClass String for value of javaClass attribute
  */
  public void setJavaClass(String javaClass) {
    m_javaClass = javaClass;
  }

 /**
  * value attribute accessor.
  *@return Object value attribute
  */
  public Object getValue() {
    return m_value;
  }

 /**
  * value attribute accessor.
  *@param value Object for value attribute
  */
  public void setValue(Object value) {
    m_value = value;
  }

 /**
  * Accessor for list of keys/names used to access
  * meta-data property values.
  *@return Enumeration of meta-data keys.
  */
  public Enumeration getMetaData() {
    // Creates the empty table so callers always get a non-null Enumeration.
    if (m_metaDataList == null) m_metaDataList = new Hashtable();
    return m_metaDataList.keys();
  }

 /**
  * Accessor for a named value of meta-data.
  *@param dataName String for key/name used to access meta-data value
  *@return String for value of meta-data attribute.
  */
  public String getMetaData(String dataName) {
    // Returns null both when nothing was ever set and when the key is absent; never creates the
    // table.
    if (m_metaDataList == null) return null;
    return (String) m_metaDataList.get(dataName);
  }

 /**
  * Method to add (or modify) named value in meta-data.
  *@param dataName String for key/name used to access meta-data value
  *@param dataValue String for value of meta-data attribute.
  */
  public void setMetaData(String dataName, String dataValue) {
    if (m_metaDataList == null) m_metaDataList = new Hashtable();
    // Hashtable rejects nulls, so a null name or value throws NullPointerException.
    m_metaDataList.put(dataName, dataValue);
  }

 /**
  * isBound attribute accessor.
  *@return boolean isBound attribute
  */
  public boolean getIsBound() {
    return m_isBound;
  }

 /**
  * isBound attribute accessor.
  *@param val boolean for value of isBound attribute
  */
  public void setIsBound(boolean val) {
    m_isBound = val;
  }

 /**
  * isDirty attribute accessor.
  *@return boolean isDirty attribute
  */
  public boolean getIsDirty() {
    return m_isDirty;
  }

 /**
  * isDirty attribute accessor.
  *@param val boolean for value of isDirty attribute
  */
  public void setIsDirty(boolean val) {
    m_isDirty = val;
  }

 /**
  * Serialization routine that serializes Argument and output data
  * into an xml document.
  *@return String for xml document, with xml version prefix if requested.
  */
  public String getXMLVersion(boolean inclVersionStr, int indent) {
    StringBuffer xml = null;
    if(inclVersionStr)
      xml = new StringBuffer(XML_VERSION+"\n");
    else
      xml = new StringBuffer();
    // Nesting is one tab per level below the caller's indent: with indent 0, Argument gets one
    // tab, MetaDataItems two, each MetaData three.
    XMLFormatUtils.indent(xml, indent+1);
    // The opening tag is left open here and closed only after the attributes are written.
    xml.append(START_TAG_BEG+IS_A+" ");

    // A null name is written as the text null by string concatenation.
    XMLFormatUtils.appendAttribute(xml, "name", m_name);
    XMLFormatUtils.appendAttribute(xml, "javaClass", m_javaClass);

    // Should improve this to do a general serialize
    if(m_value instanceof java.lang.String)
      XMLFormatUtils.appendAttribute(xml, "value", (String) m_value);
    else
      XMLFormatUtils.appendAttribute(xml, "value", "");

    xml.append(" "+START_TAG_END+"\n");

    XMLFormatUtils.indent(xml, indent+2);
    xml.append(XMLFormatUtils.makeStartTag(META_DATA_ITEMS)+"\n");

    if(m_metaDataList != null) {
      // Hashtable key order is unspecified, so MetaData elements need not follow insertion order.
      Enumeration e = m_metaDataList.keys();
      while(e.hasMoreElements()) {
        String meta = (String) e.nextElement();
        XMLFormatUtils.indent(xml, indent+3);
        xml.append("<" + META_DATA+" ");
        XMLFormatUtils.appendAttribute(xml, "name", meta);
        // The cast holds because setMetaData stores only Strings.
        XMLFormatUtils.appendAttribute(xml, "value", (String)
          m_metaDataList.get(meta));
        xml.append(EMPTY_END_TAG+"\n");
      }
    }

    XMLFormatUtils.indent(xml, indent+2);
    xml.append(XMLFormatUtils.makeEndTag(META_DATA_ITEMS)+"\n");

    XMLFormatUtils.indent(xml, indent+1);
    xml.append(XMLFormatUtils.makeEndTag(IS_A)+"\n");
    return xml.toString();
  }
}
