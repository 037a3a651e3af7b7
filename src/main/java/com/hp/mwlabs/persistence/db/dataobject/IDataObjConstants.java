/*
 * Holds the string and int constants shared across the data object driver framework, so the
 * classes that implement or reference this interface use the same option names, metadata keys,
 * Java class names, JDBC type names and XML element and attribute names. Interface fields are
 * implicitly public, static and final, so each one is a compile-time constant that is copied into
 * the code that uses it.
 */
package com.hp.mwlabs.persistence.db.dataobject;

/**
 * This interface defines constants used by multiple modules in the data object driver framework. 
 */
public interface IDataObjConstants {

  String DOB_DOMAIN = "Data Object Domain";
  String JDBC_DOMAIN = "JDBC";
  String IS_KEY = "Is Key?";
  String IS_PRIMARY_KEY = "IsPrimaryKey?";
  String IS_EXPORTED_KEY = "IsExportedKey?";
  String IS_IMPORTED_KEY = "IsImportedKey?";
  /**
   * TRUE and FALSE are capitalized strings, not boolean values, so they can only be matched
   * against other strings.
   */
  String TRUE = "True";
  String FALSE = "False";
  String JOIN_OP = "JoinOperator";
  String CONDITION_OP = "ConditionOperator";
  String WHERE_OPTION = "WHERE Clause?";
  /**
   * Unlike the option names around it, this value is a prefix that ends in an underscore rather
   * than a whole name.
   */
  String WHERE_ARG_PREFIX = "ubsWhereArg_";
  String PARAM_INDEX_OPTION = "ParameterIndex";
  String EMPTYSTR_VAL_OPTION = "Empty_String";
  String NULL_VAL_OPTION = "Null Value";
  String USER_CODE_OPTION = "User Code";
  String NOT_USED_OPTION = "Not Used";
  String STRING_LITERAL_OPTION = "String_Literal";
  String SQL_FRAGMENT_OPTION = "SQL_Fragment";
  String NO_PARSE_OPTION = "No_Parse";
  String MAPPED_TO = "mappedTo";
  String DATA_TYPE = "DATA_TYPE";
  String TYPE_NAME = "TYPE_NAME";
  String NULLABLE = "NULLABLE";
  /**
   * These two are property names in dotted form, unlike the display-style option names above them.
   */
  String NULL_VAL_PROPERTY = "UBS.JDBC.NullValueString";
  String RCOUNT_ZERO_PROPERTY = "UBS.JDBC.RowCountZeroAsError";
  String CONTEXT_NODE = "ContextNode";
  /**
   * Short class names that match the default javaClass "String" used by DataObjInOut. The Vector
   * and Hashtable entries below are fully qualified instead, so any comparison against a javaClass
   * value must use each form exactly as written.
   */
  String JAVA_STRING = "String";
  String JAVA_INTEGER = "Integer";
  String JAVA_BOOLEAN = "Boolean";
  String JAVA_CHARACTER = "Character";
  String JAVA_DOUBLE = "Double";
  String JAVA_FLOAT = "Float";
  String JAVA_LONG = "Long";
  String JAVA_SHORT = "Short";
  String JAVA_VECTOR = "java.util.Vector";
  String JAVA_HASHTABLE = "java.util.Hashtable";
  /**
   * Each JDBC type is named by the text of its java.sql.Types field rather than by its int code,
   * so these constants compare as strings and carry no numeric type value.
   */
  String BIT = "java.sql.Types.BIT";
  String TINYINT = "java.sql.Types.TINYINT";
  String SMALLINT = "java.sql.Types.SMALLINT";
  String INTEGER = "java.sql.Types.INTEGER";
  String BIGINT = "java.sql.Types.BIGINT";
  String FLOAT = "java.sql.Types.FLOAT";
  String REAL = "java.sql.Types.REAL";
  String DOUBLE = "java.sql.Types.DOUBLE";
  String NUMERIC = "java.sql.Types.NUMERIC";
  String DECIMAL = "java.sql.Types.DECIMAL";
  String CHAR = "java.sql.Types.CHAR";
  String VARCHAR = "java.sql.Types.VARCHAR";
  String LONGVARCHAR = "java.sql.Types.LONGVARCHAR";
  String DATE = "java.sql.Types.DATE";
  String TIME = "java.sql.Types.TIME";
  String TIMESTAMP = "java.sql.Types.TIMESTAMP";
  String BINARY = "java.sql.Types.BINARY";
  String VARBINARY = "java.sql.Types.VARBINARY";
  String LONGVARBINARY = "java.sql.Types.LONGVARBINARY";
  String NULL = "java.sql.Types.NULL";
  String OTHER = "java.sql.Types.OTHER";
  String JAVA_OBJECT = "java.sql.Types.JAVA_OBJECT";
  String DISTINCT = "java.sql.Types.DISTINCT";
  String STRUCT = "java.sql.Types.STRUCT";
  String ARRAY = "java.sql.Types.ARRAY";
  String BLOB = "java.sql.Types.BLOB";
  String CLOB = "java.sql.Types.CLOB";
  String REF = "java.sql.Types.REF";
  String BIND_ADAPTER_ARG = "BindAdapterArg";
  /**
   * Element and attribute names for the XML form. ARGUMENT_ELEMENT and MDATA_ELEMENT have the same
   * text as DataObjInOut's IS_A default and its META_DATA, and NAME_ATTR and JCLASS_ATTR match the
   * attribute names that its getXMLVersion writes.
   */
  String DOCUMENT_ELEMENT = "DataObject";
  String METHODS_ELEMENT = "Methods";
  String METHOD_ELEMENT = "Method";
  String RETURNVAL_ELEMENT = "ReturnValue";
  String ARGUMENTS_ELEMENT = "Arguments";
  String ARGUMENT_ELEMENT = "Argument";
  String GROUP_ELEMENT = "Group";
  String RESCOLS_ELEMENT = "ResultColumns";
  String RESCOL_ELEMENT = "ResultColumn";
  String OPTIONS_ELEMENT = "Options";
  String OPTION_ELEMENT = "Option";
  String MDATALIST_ELEMENT = "MetaDataList";
  String MDATA_ELEMENT = "MetaData";
  String NAME_ATTR = "name";
  String VALUE_ATTR = "value";
  String METHODID_ATTR = "methodId"; 
  String JCLASS_ATTR = "javaClass";
  String EDITORCLASS_ATTR = "editorClass";
  String CONTEXT_NODE_PATH = "BIND_DATAPROVIDER_CONTEXT_NODE_PATH";
  String XTRACT_PATH = "Xtract Path";
  String XTRACT_PATH_VAL = "Xtract Path Value";
  String GET_METADATA = "GetMetaData";
  String SET_METADATA = "SetMetaData";

  //Constants for relationship searches.
  int FIND_RELATED_VIAIMPEXP = 90;
  /**
   * Together with the line above, these are five consecutive, distinct codes from 90 to 94;
   * because each is a constant, they can be used as switch labels.
   */
  int FIND_RELATED_VIAIMPORT = 91;
  int FIND_RELATED_VIAEXPORT = 92;
  int FIND_RELATED_VIAXREF = 93;
  int FIND_RELATED_VIAINFER = 94;

}
