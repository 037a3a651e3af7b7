/*
 * Turns integer SQL type codes into text in two ways. getJavaSQLTypeIdName returns the name of the
 * matching constant, such as "java.sql.Types.VARCHAR". getJavaNativeTypeFromSQLType returns a Java
 * type name such as "int" or "String". Both are static chains of equality tests that keep no
 * state, so they can be called in any order. They differ on codes they do not list: the first
 * returns an empty string and the second returns "String".
 */
package com.hp.mwlabs.persistence.db.jdbc;

/**
 * All members are static, so the class is used without creating an instance.
 */
public class SQLTypeConverter {

    /**
     * Each of these constants holds a qualified constant name as plain text. getJavaSQLTypeIdName
     * returns them, so callers can compare its result against these fields by equals.
     */
    public static final String BIT  = "java.sql.Types.BIT";
    public static final String TINYINT  = "java.sql.Types.TINYINT";
    public static final String SMALLINT  = "java.sql.Types.SMALLINT";
    public static final String INTEGER  = "java.sql.Types.INTEGER";
    public static final String BIGINT  = "java.sql.Types.BIGINT";
    public static final String FLOAT  = "java.sql.Types.FLOAT";
    public static final String REAL  = "java.sql.Types.REAL";
    public static final String DOUBLE  = "java.sql.Types.DOUBLE";
    public static final String NUMERIC  = "java.sql.Types.NUMERIC";
    public static final String DECIMAL  = "java.sql.Types.DECIMAL";
    public static final String CHAR  = "java.sql.Types.CHAR";
    public static final String VARCHAR  = "java.sql.Types.VARCHAR";
    public static final String LONGVARCHAR   = "java.sql.Types.LONGVARCHAR";
    public static final String DATE  = "java.sql.Types.DATE";
    public static final String TIME  = "java.sql.Types.TIME";
    public static final String TIMESTAMP  = "java.sql.Types.TIMESTAMP";
    public static final String BINARY  = "java.sql.Types.BINARY";
    public static final String VARBINARY  = "java.sql.Types.VARBINARY";
    public static final String LONGVARBINARY  = "java.sql.Types.LONGVARBINARY";
    public static final String NULL  = "java.sql.Types.NULL";
    public static final String OTHER  = "java.sql.Types.OTHER";
    public static final String JAVA_OBJECT  = "java.sql.Types.JAVA_OBJECT";
    public static final String DISTINCT  = "java.sql.Types.DISTINCT";
    public static final String STRUCT  = "java.sql.Types.STRUCT";
    public static final String ARRAY  = "java.sql.Types.ARRAY";
    public static final String BLOB  = "java.sql.Types.BLOB";
    public static final String CLOB  = "java.sql.Types.CLOB";
    public static final String REF  = "java.sql.Types.REF";

    /**
     * These hold Java type names as text. getJavaNativeTypeFromSQLType returns its own string
     * literals with the same text rather than these fields, so editing a field here does not
     * change what that method returns.
     */
    public static final String JAVA_INTEGER  = "int";
    public static final String JAVA_LONG  = "long";
    public static final String JAVA_STRING  = "String";
    
    public static final String JAVA_BOOLEAN  = "boolean";
    public static final String JAVA_CHAR  = "char";
    public static final String JAVA_DOUBLE  = "double";
    public static final String JAVA_FLOAT  = "float";
    public static final String JAVA_SHORT  = "short";
    public static final String JAVA_BYTE  = "byte";
    public static final String JAVA_BIGDECIMAL  = "java.math.BigDecimal";
    

    /**
     * Returns the constant paired with the given code. For example, 12 gives VARCHAR, whose value
     * is "java.sql.Types.VARCHAR", and 2005 gives CLOB. Any code not listed, such as 9999, gives
     * an empty string rather than null, so callers must check for "" to detect an unknown code.
     */
    public static String getJavaSQLTypeIdName( int typeid ){
        // Each code is tested only once in this chain, so reordering the tests would not change
        // any result.
        if( typeid == -7 )
            return BIT  ;
        else if( typeid == -6 )
            return TINYINT  ;
        else if( typeid == 5 )
            return SMALLINT  ;
        else if( typeid == 4 )
            return INTEGER  ;
        else if( typeid == -5 )
            return BIGINT  ;
        else if( typeid == 6)
            return FLOAT  ;
        else if( typeid == 7 )
            return REAL  ;
        else if( typeid == 8)
            return DOUBLE  ;
        else if( typeid == 2)
            return NUMERIC  ;
        else if( typeid == 3 )
            return DECIMAL  ;
        else if( typeid == 1 )
            return CHAR  ;
        else if( typeid == 12 )
            return VARCHAR  ;
        else if( typeid == -1 )
            return LONGVARCHAR   ;
        else if( typeid == 91 )
            return DATE  ;
        else if( typeid == 92 )
            return TIME  ;
        else if( typeid == 93)
            return TIMESTAMP  ;
        else if( typeid == -2 )
            return BINARY  ;
        else if( typeid == -3 )
            return VARBINARY  ;
        else if( typeid == -4 )
            return LONGVARBINARY  ;
        else if( typeid == 0 )
            return NULL  ;
        else if( typeid == 1111 )
            return OTHER  ;
        else if( typeid == 2000)
            return JAVA_OBJECT  ;
        else if( typeid == 2001)
            return DISTINCT  ;
        else if( typeid == 2002)
            return STRUCT  ;
        else if( typeid == 2003 )
            return ARRAY  ;
        else if( typeid == 2004 )
            return BLOB  ;
        else if( typeid == 2005)
            return CLOB  ;
        else if( typeid == 2006 )
            return REF  ;
        else
            return "";
}
    /**
     * Converts java.sql.Types integer into a Java String representation of the Java data type name
     */
    public static String getJavaNativeTypeFromSQLType(int typeid){
        // Several codes share a result. The codes 1, 12, -1 and 91 all give "String", as do -2, -3
        // and -4. Both 2 and 3 give "java.math.BigDecimal", 2003 gives "Collection" and 2004 gives
        // "byte". The final else also returns "String", so a code not listed here, such as 9999,
        // cannot be told apart from a listed code that maps to "String".
        if( typeid == -5 )
            return "long";
        else if( typeid == -7 )
            return "boolean";
        else if( typeid == 1 )
            return "String";
        else if( typeid == 91 )
            return "String";
        else if( typeid == 3 )
            return "java.math.BigDecimal";
        else if( typeid == 8 )
            return "double";
        else if( typeid == 6)
            return "float";
        else if( typeid == 4)
            return "int";
        else if( typeid == 2 )
            return "java.math.BigDecimal";
        else if( typeid == 7 )
            return"float";
        else if( typeid == 5 )
            return "short";
        else if( typeid == -6)
            return "byte";
        else if( typeid == 12)
            return "String";
        else if( typeid == -1)
            return "String";
        else if( typeid == -2)
            return "String";
        else if( typeid == -3)
            return "String";
        else if( typeid == -4)
            return "String";
        else if( typeid == 0 )
            return "String";
        else if( typeid == 1111)
            return "String";
        else if( typeid == 2000)
            return "String";
        else if( typeid == 2001 )
            return "String";
        else if( typeid == 2002 )
            return "String";
        else if( typeid == 2003 )
            return "Collection";
        else if( typeid == 2004 )
            return "byte";
        else if( typeid == 2005 )
            return "String";
        else if( typeid == 2006 )
            return "String";
        else
            return "String";
    }
}
