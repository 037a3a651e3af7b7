/*
 * Shared string constants for the CMP code: a template resource path, the XML declaration, fully
 * qualified type names, element, attribute and value names for CMP XML, and the names of the types
 * treated as primitive. CmpUtils implements this interface, so it uses XML_VERSION and PERIOD
 * without qualification.
 */
package com.hp.mwlabs.j2ee.containers.ejb.cmp;

public interface ICmpConstants {

  /**
   * A class-path resource path written with slashes, in the form that a resource lookup such as
   * CmpUtils.loadResource takes.
   */
  public static final String VXML_XSL = 
                             "com/bluestone/ejb11/templates/vxml.xsl";
  /**
   * The same text that BeanDependencies prepends to its input and that CmpUtils.buildXmlString
   * writes first.
   */
  public static final String XML_VERSION  =
                             "<?xml version='1.0'?>";
  public static final String EMPTY        = "";
  public static final String PERIOD       = ".";

  /**
   * Fully qualified names of the wrapper types, plus String and the two Date classes.
   */
  public static final String STRING       = "java.lang.String";
  public static final String DATE         = "java.util.Date";
  public static final String SQLDATE      = "java.sql.Date";
  public static final String BOOLEAN      = "java.lang.Boolean";
  public static final String SHORT        = "java.lang.Short";
  public static final String FLOAT        = "java.lang.Float";
  public static final String CHARACTER    = "java.lang.Character";
  public static final String INTEGER      = "java.lang.Integer";
  public static final String DOUBLE       = "java.lang.Double";
  public static final String BYTE         = "java.lang.Byte";
  public static final String LONG         = "java.lang.Long";

  public static final String ARGUMENT     = "arg_";

  /**
   * Element names; NODE_FIELDS and NODE_FINDBY share their text with VALUE_FIELDS and
   * VALUE_FINDBY.
   */
  public static final String NODE_CMP             = "cmp";
  public static final String NODE_EJB             = "ejb";
  public static final String NODE_OBJECT          = "object";
  public static final String NODE_PRIMITIVE       = "primitive";
  public static final String NODE_HOME            = "home";
  public static final String NODE_REMOTE          = "remote";
  public static final String NODE_COLLECTION      = "collection";
  public static final String NODE_FIELDS          = "fields";
  public static final String NODE_FIELD           = "field";
  public static final String NODE_PRIMARYKEY      = "primary-key";
  public static final String NODE_FINDBY          = "findBy";
  public static final String NODE_FINDBYPRIMARYKEY= "findByPrimaryKey";
  public static final String NODE_FINDBYMETHODS   = "findby-methods";

  /**
   * Attribute names; "cmp" and "collection" also appear above as element names.
   */
  public static final String ATTRIBUTE_PACKAGE    = "package";
  public static final String ATTRIBUTE_NAME       = "name";
  public static final String ATTRIBUTE_MAP        = "mapName";
  public static final String ATTRIBUTE_FIELD      = "fieldName";
  public static final String ATTRIBUTE_TYPE       = "type";
  public static final String ATTRIBUTE_CMP        = "cmp";
  public static final String ATTRIBUTE_ACCESS     = "access";
  public static final String ATTRIBUTE_RETURN     = "return";
  public static final String ATTRIBUTE_COLLECTION = "collection";
  public static final String ATTRIBUTE_CLASS      = "class";
  public static final String ATTRIBUTE_HOLDER     = "holder";

  public static final String VALUE_FIELDS         = "fields";
  /**
   * Boolean values held as text.
   */
  public static final String VALUE_TRUE           = "true";
  public static final String VALUE_FALSE          = "false";
  public static final String VALUE_FINDBY         = "findBy";
  public static final String VALUE_FINDBYPRIMARYKEY ="findByPrimaryKey";

  /**
   * The same nine names, in the same order, that CmpUtils.getPrimitiveTypes lists, String and Date
   * included.
   */
  public static final String PRIMITIVE_BYTE       = "byte";
  public static final String PRIMITIVE_CHAR       = "char";
  public static final String PRIMITIVE_INT        = "int";
  public static final String PRIMITIVE_FLOAT      = "float";
  public static final String PRIMITIVE_LONG       = "long";
  public static final String PRIMITIVE_DOUBLE     = "double";
  public static final String PRIMITIVE_BOOLEAN    = "boolean";
  public static final String PRIMITIVE_STRING     = "java.lang.String";
  public static final String PRIMITIVE_DATE       = "java.util.Date";
}
