/*
 * Static helpers that translate type names between a few forms, with no state shared between
 * calls. isJavaType and getStringValFromJavaType work from the same eight simple wrapper names:
 * the first checks a name and the second turns a value of that wrapper into text. isJavaSQLType,
 * getJavaSQLTypeId and getJavaSQLTypeIdName move between the literal text "java.sql.Types.X" and
 * the matching int constant of java.sql.Types. SaArgBindTypeToNumCharDateType collapses a database
 * column or bind type name into one of the small category codes declared below.
 */
package com.hp.mwlabs.persistence.db.filter;

public class DbUtils
{
    /**
     * Category codes returned by SaArgBindTypeToNumCharDateType. Every name it knows maps to one
     * of NUM_TYPE, CHAR_TYPE, DATE_TYPE, NO_PARSE, BLOB_TYPE or TIME_TYPE, and anything else falls
     * back to CHAR_TYPE.
     */
    public static final int NUM_TYPE    = 0;
    public static final int CHAR_TYPE   = 1;
    public static final int DATE_TYPE   = 2;
    /**
     * Returned only for the literal bind type "NO_PARSE", compared case-insensitively.
     */
    public static final int NO_PARSE    = 3;
    /**
     * Returned for binary names such as SQL_BINARY, SQL_VARBINARY, SQL_LONGVARBINARY, VARBINARY
     * and BINARY.
     */
    public static final int BLOB_TYPE   = 4;

    // Java Sql date types.
    public static final int TIME_TYPE = 1001;
    /**
     * Kept well above the 0 to 4 category range so it can never be confused with those codes;
     * SQL_TIMESTAMP maps to TIME_TYPE, not to this value.
     */
    public static final int TIMESTAMP_TYPE = 1002;

    public static final int ORA_ARG = -7;

    /**
     * Every member is static, so an instance carries no state.
     */
    public DbUtils()
    {
    }

    /***
     * Is this a wrapper type or String?
     */
    public static boolean isJavaType(String ptype)
    {
        // A null name is simply not a wrapper type, rather than an error.
        if( null == ptype )
            return false;
        
        // Matching is exact and case-sensitive on the simple class name, so "Integer" passes while
        // "java.lang.Integer", "integer" or the primitive "int" return false. The eight names are
        // the same ones getStringValFromJavaType converts.
        if( ptype.equals("Boolean") )
            return true;
        else if( ptype.equals("Character") )
            return true;
        else if( ptype.equals("Double") )
            return true;
        else if( ptype.equals("Float") )
            return true;
        else if( ptype.equals("Integer") )
            return true;
        else if( ptype.equals("Long") )
            return true;
        else if( ptype.equals("Short") )
            return true;
        else if( ptype.equals("String") )
            return true;

        // Reached for every other name, including an empty string.
        return false;
    }

    /***
     * Is this a type listed in the java sql Types class?
     */
    public static boolean isJavaSQLType(String ptype)
    {
        // Null is treated as an unknown name and gives false.
        if( null == ptype )
            return false;
        
        // The whole qualified text must match exactly and case-sensitively:
        // "java.sql.Types.INTEGER" passes, but "INTEGER" or "java.sql.types.INTEGER" do not.
        if( ptype.equals("java.sql.Types.BIT") )
            return true;
        if( ptype.equals("java.sql.Types.TINYINT") )
            return true;
        if( ptype.equals("java.sql.Types.SMALLINT") )
            return true;
        if( ptype.equals("java.sql.Types.INTEGER") )
            return true;
        if( ptype.equals("java.sql.Types.BIGINT") )
            return true;
        if( ptype.equals("java.sql.Types.FLOAT") )
            return true;
        if( ptype.equals("java.sql.Types.REAL") )
            return true;
        if( ptype.equals("java.sql.Types.DOUBLE") )
            return true;
        if( ptype.equals("java.sql.Types.NUMERIC") )
            return true;
        if( ptype.equals("java.sql.Types.DECIMAL") )
            return true;
        if( ptype.equals("java.sql.Types.CHAR") )
            return true;
        if( ptype.equals("java.sql.Types.VARCHAR") )
            return true;
        if( ptype.equals("java.sql.Types.LONGVARCHAR") )
            return true;
        if( ptype.equals("java.sql.Types.DATE") )
            return true;
        if( ptype.equals("java.sql.Types.TIME") )
            return true;
        if( ptype.equals("java.sql.Types.TIMESTAMP") )
            return true;
        if( ptype.equals("java.sql.Types.BINARY") )
            return true;
        if( ptype.equals("java.sql.Types.VARBINARY") )
            return true;
        if( ptype.equals("java.sql.Types.LONGVARBINARY") )
            return true;
        if( ptype.equals("java.sql.Types.NULL") )
            return true;
        if( ptype.equals("java.sql.Types.OTHER") )
            return true;
        if( ptype.equals("java.sql.Types.JAVA_OBJECT") )
            return true;
        if( ptype.equals("java.sql.Types.DISTINCT") )
            return true;
        if( ptype.equals("java.sql.Types.STRUCT") )
            return true;
        if( ptype.equals("java.sql.Types.ARRAY") )
            return true;
        if( ptype.equals("java.sql.Types.BLOB") )
            return true;
        if( ptype.equals("java.sql.Types.CLOB") )
            return true;
        if( ptype.equals("java.sql.Types.REF") )
            return true;

        // No other name matches, so only the 27 names listed above give true.
        return false;
    }

    /***
     * Retrieve the final int type from the type argument.
     * Only works on java sql types; anything else maps to VARCHAR.
     */
    public static int getJavaSQLTypeId(String ptype)
    {
        // Null gets the same VARCHAR default as an unknown name instead of throwing.
        if( null == ptype )
            return java.sql.Types.VARCHAR;

        // Each branch returns the java.sql.Types constant with the same suffix. For example
        // "java.sql.Types.INTEGER" gives java.sql.Types.INTEGER, which is 4.
        if( ptype.equals("java.sql.Types.BIT") )
            return java.sql.Types.BIT;
        if( ptype.equals("java.sql.Types.TINYINT") )
            return java.sql.Types.TINYINT;
        if( ptype.equals("java.sql.Types.SMALLINT") )
            return java.sql.Types.SMALLINT;
        if( ptype.equals("java.sql.Types.INTEGER") )
            return java.sql.Types.INTEGER;
        if( ptype.equals("java.sql.Types.BIGINT") )
            return java.sql.Types.BIGINT;
        if( ptype.equals("java.sql.Types.FLOAT") )
            return java.sql.Types.FLOAT;
        if( ptype.equals("java.sql.Types.REAL") )
            return java.sql.Types.REAL;
        if( ptype.equals("java.sql.Types.DOUBLE") )
            return java.sql.Types.DOUBLE;
        if( ptype.equals("java.sql.Types.NUMERIC") )
            return java.sql.Types.NUMERIC;
        if( ptype.equals("java.sql.Types.DECIMAL") )
            return java.sql.Types.DECIMAL;
        if( ptype.equals("java.sql.Types.CHAR") )
            return java.sql.Types.CHAR;
        if( ptype.equals("java.sql.Types.VARCHAR") )
            return java.sql.Types.VARCHAR;
        if( ptype.equals("java.sql.Types.LONGVARCHAR") )
            return java.sql.Types.LONGVARCHAR;
        if( ptype.equals("java.sql.Types.DATE") )
            return java.sql.Types.DATE;
        if( ptype.equals("java.sql.Types.TIME") )
            return java.sql.Types.TIME;
        if( ptype.equals("java.sql.Types.TIMESTAMP") )
            return java.sql.Types.TIMESTAMP;
        if( ptype.equals("java.sql.Types.BINARY") )
            return java.sql.Types.BINARY;
        if( ptype.equals("java.sql.Types.VARBINARY") )
            return java.sql.Types.VARBINARY;
        if( ptype.equals("java.sql.Types.LONGVARBINARY") )
            return java.sql.Types.LONGVARBINARY;
        if( ptype.equals("java.sql.Types.NULL") )
            return java.sql.Types.NULL;
        if( ptype.equals("java.sql.Types.OTHER") )
            return java.sql.Types.OTHER;

        // Names that isJavaSQLType accepts but that have no branch above, such as
        // "java.sql.Types.BLOB", "java.sql.Types.STRUCT" or "java.sql.Types.REF", also end here
        // and come back as VARCHAR.
        return java.sql.Types.VARCHAR;
    }

    /***
     * Returns the string name for this id, or an empty string if unknown.
     */
    public static String getJavaSQLTypeIdName(int ptypeid)
    {
        // Covers the same 21 constants that getJavaSQLTypeId can return. So for any of those 21
        // names, getJavaSQLTypeIdName(getJavaSQLTypeId(name)) returns the name unchanged, and the
        // result of getJavaSQLTypeId never maps to an empty string here.
        if( ptypeid == java.sql.Types.BIT )
            return "java.sql.Types.BIT";
        if( ptypeid == java.sql.Types.TINYINT )
            return "java.sql.Types.TINYINT";
        if( ptypeid == java.sql.Types.SMALLINT )
            return "java.sql.Types.SMALLINT";
        if( ptypeid == java.sql.Types.INTEGER )
            return "java.sql.Types.INTEGER";
        if( ptypeid == java.sql.Types.BIGINT )
            return "java.sql.Types.BIGINT";
        if( ptypeid == java.sql.Types.FLOAT )
            return "java.sql.Types.FLOAT";
        if( ptypeid == java.sql.Types.REAL )
            return "java.sql.Types.REAL";
        if( ptypeid == java.sql.Types.DOUBLE )
            return "java.sql.Types.DOUBLE";
        if( ptypeid == java.sql.Types.NUMERIC )
            return "java.sql.Types.NUMERIC";
        if( ptypeid == java.sql.Types.DECIMAL )
            return "java.sql.Types.DECIMAL";
        if( ptypeid == java.sql.Types.CHAR )
            return "java.sql.Types.CHAR";
        if( ptypeid == java.sql.Types.VARCHAR )
            return "java.sql.Types.VARCHAR";
        if( ptypeid == java.sql.Types.LONGVARCHAR )
            return "java.sql.Types.LONGVARCHAR";
        if( ptypeid == java.sql.Types.DATE )
            return "java.sql.Types.DATE";
        if( ptypeid == java.sql.Types.TIME )
            return "java.sql.Types.TIME";
        if( ptypeid == java.sql.Types.TIMESTAMP )
            return "java.sql.Types.TIMESTAMP";
        if( ptypeid == java.sql.Types.BINARY )
            return "java.sql.Types.BINARY";
        if( ptypeid == java.sql.Types.VARBINARY )
            return "java.sql.Types.VARBINARY";
        if( ptypeid == java.sql.Types.LONGVARBINARY )
            return "java.sql.Types.LONGVARBINARY";
        if( ptypeid == java.sql.Types.NULL )
            return "java.sql.Types.NULL";
        if( ptypeid == java.sql.Types.OTHER )
            return "java.sql.Types.OTHER";

        // Any other id gives an empty string, for example java.sql.Types.BLOB or this class's own
        // codes such as TIME_TYPE (1001).
        return "";
    }

    /**
     * Just make use of the wrapper class. The value should be a
     * Boolean, Character, Double, Float, Integer, Long, Short or String;
     * any other type name gives null.
     */
    public static String getStringValFromJavaType(Object pval, String pvaltype)
    {
        // Starts as null and stays null when pvaltype is none of the eight wrapper names, so
        // callers must check for null.
        String cstrping = null;
        
        // A null value or a null type name returns null before any cast is tried.
        if( null == pval || null == pvaltype )
            return cstrping;

        // The cast follows the declared type name, not the object's real class. If pvaltype and
        // pval disagree, for example an Integer passed with "Long", the cast throws
        // ClassCastException. A match on "Integer" with the value 42 gives "42", and a Boolean
        // gives "true" or "false".
        if( pvaltype.equals("Boolean") )
            cstrping = ((Boolean)pval).toString();
        else if( pvaltype.equals("Character") )
            cstrping = ((Character)pval).toString();
        else if( pvaltype.equals("Double") )
            cstrping = ((Double)pval).toString();
        else if( pvaltype.equals("Float") )
            cstrping = ((Float)pval).toString();
        else if( pvaltype.equals("Integer") )
            cstrping = ((Integer)pval).toString();
        else if( pvaltype.equals("Long") )
            cstrping = ((Long)pval).toString();
        else if( pvaltype.equals("Short") )
            cstrping = ((Short)pval).toString();
        else if( pvaltype.equals("String") )
            cstrping = (String)pval;

        // For the "String" case this is the same reference that was passed in, since only a cast
        // is applied.
        return cstrping;
    }

    /**
     * Works with db2, sybase, and oracle
     */
    public static int SaArgBindTypeToNumCharDateType(String prawargbindtype)
    {
        // Surrounding spaces are removed, so " number " matches NUMBER. A null argument is not
        // handled and makes trim() throw NullPointerException.
        String cstype = prawargbindtype.trim();

        // Comparisons ignore case and the first matching branch wins, so a name listed in several
        // vendor sections always takes the result of its earliest entry. Worked examples:
        // "sql_time" gives TIME_TYPE (1001), "SQL_BINARY" gives BLOB_TYPE (4), "NO_WRAP" gives
        // NUM_TYPE (0) and "WRAP" gives CHAR_TYPE (1).
        if(cstype.equalsIgnoreCase("CHAR"))
            return CHAR_TYPE;
        else if(cstype.equalsIgnoreCase("NO_WRAP"))
            return NUM_TYPE;
        else if(cstype.equalsIgnoreCase("WRAP"))
            return CHAR_TYPE;
        else if(cstype.equalsIgnoreCase("DATE"))
            return DATE_TYPE;
        else if(cstype.equalsIgnoreCase("NO_PARSE"))
            return NO_PARSE;
        else if(cstype.equalsIgnoreCase("SQL_CHAR"))
            return CHAR_TYPE;
        else if(cstype.equalsIgnoreCase("SQL_VARCHAR"))
            return CHAR_TYPE;
        else if(cstype.equalsIgnoreCase("SQL_LONGVARCHAR"))
            return CHAR_TYPE;
        else if(cstype.equalsIgnoreCase("SQL_DECIMAL"))
            return NUM_TYPE;
        else if(cstype.equalsIgnoreCase("SQL_NUMERIC"))
            return NUM_TYPE;
        else if(cstype.equalsIgnoreCase("SQL_BIT"))
            return NUM_TYPE;
        else if(cstype.equalsIgnoreCase("SQL_TINYINT"))
            return NUM_TYPE;
        else if(cstype.equalsIgnoreCase("SQL_SMALLINT"))
            return NUM_TYPE;
        else if(cstype.equalsIgnoreCase("SQL_INTEGER"))
            return NUM_TYPE;
        else if(cstype.equalsIgnoreCase("SQL_BIGINT"))
            return NUM_TYPE;
        else if(cstype.equalsIgnoreCase("SQL_REAL"))
            return NUM_TYPE;
        else if(cstype.equalsIgnoreCase("SQL_FLOAT"))
            return NUM_TYPE;
        else if(cstype.equalsIgnoreCase("SQL_DOUBLE"))
            return NUM_TYPE;
        else if(cstype.equalsIgnoreCase("SQL_BINARY"))
            return BLOB_TYPE;
        else if(cstype.equalsIgnoreCase("SQL_VARBINARY"))
            return BLOB_TYPE;
        else if(cstype.equalsIgnoreCase("SQL_LONGVARBINARY"))
            return BLOB_TYPE;
        else if(cstype.equalsIgnoreCase("SQL_DATE"))
            return DATE_TYPE;
        else if(cstype.equalsIgnoreCase("SQL_TIMESTAMP"))
            return TIME_TYPE;
        else if(cstype.equalsIgnoreCase("SQL_TIME"))
            return TIME_TYPE;
        // Sybase stuff
        else if(cstype.equalsIgnoreCase("VARCHAR"))
            return CHAR_TYPE;
        else if(cstype.equalsIgnoreCase("INT"))
            return NUM_TYPE;
        else if(cstype.equalsIgnoreCase("DATETIME"))
            return DATE_TYPE;
        else if(cstype.equalsIgnoreCase("NUMERIC"))
            return NUM_TYPE;
        else if(cstype.equalsIgnoreCase("DECIMAL"))
            return NUM_TYPE;
        else if(cstype.equalsIgnoreCase("MONEY"))
            return NUM_TYPE;
        else if(cstype.equalsIgnoreCase("FLOAT"))
            return NUM_TYPE;
        else if(cstype.equalsIgnoreCase("TINYINT"))
            return NUM_TYPE;
        else if(cstype.equalsIgnoreCase("SMALLINT"))
            return NUM_TYPE;
        else if(cstype.equalsIgnoreCase("REAL"))
            return NUM_TYPE;
        else if(cstype.equalsIgnoreCase("BIT"))
            return NUM_TYPE;
        else if(cstype.equalsIgnoreCase("SMALLDATETIME"))
            return DATE_TYPE;
        else if(cstype.equalsIgnoreCase("SMALLMONEY"))
            return NUM_TYPE;
        else if(cstype.equalsIgnoreCase("VARBINARY"))
            return BLOB_TYPE;
        else if(cstype.equalsIgnoreCase("BINARY"))
            return BLOB_TYPE;
        else if(cstype.equalsIgnoreCase("SYSNAME"))
            return CHAR_TYPE;
        else if(cstype.equalsIgnoreCase("NVARCHAR"))
            return CHAR_TYPE;
        else if(cstype.equalsIgnoreCase("NCHAR"))
            return CHAR_TYPE;
        else if(cstype.equalsIgnoreCase("TIMESTAMP"))
            return DATE_TYPE;
        else if(cstype.equalsIgnoreCase("NUMERICN"))
            return NUM_TYPE;
        else if(cstype.equalsIgnoreCase("DECIMALN"))
            return NUM_TYPE;

        // Oracle stuff
        else if(cstype.equalsIgnoreCase("VARCHAR2"))
            return CHAR_TYPE;
        else if(cstype.equalsIgnoreCase("CHAR"))
            return CHAR_TYPE;
        else if(cstype.equalsIgnoreCase("VARCHAR"))
            return CHAR_TYPE;
        else if(cstype.equalsIgnoreCase("CHARACTER"))
            return CHAR_TYPE;
        else if(cstype.equalsIgnoreCase("NUMBER"))
            return NUM_TYPE;
        else if(cstype.equalsIgnoreCase("DATE"))
            return DATE_TYPE;
        else if(cstype.equalsIgnoreCase("RAW"))
            return CHAR_TYPE;
        else if(cstype.equalsIgnoreCase("ROWID"))
            return CHAR_TYPE;
        else if(cstype.equalsIgnoreCase("MLSLABEL"))
            return CHAR_TYPE;

        // DB2 stuff
        else if(cstype.equalsIgnoreCase("CHAR"))
            return CHAR_TYPE;
        else if(cstype.equalsIgnoreCase("CHARACTER"))
            return CHAR_TYPE;
        else if(cstype.equalsIgnoreCase("VARCHAR"))
            return CHAR_TYPE;
        else if(cstype.equalsIgnoreCase("DATE"))
            return DATE_TYPE;
        else if(cstype.equalsIgnoreCase("DATETIME"))
            return DATE_TYPE;
        else if(cstype.equalsIgnoreCase("DEC"))
            return NUM_TYPE;
        else if(cstype.equalsIgnoreCase("DECIMAL"))
            return NUM_TYPE;
        else if(cstype.equalsIgnoreCase("FLOAT"))
            return NUM_TYPE;
        else if(cstype.equalsIgnoreCase("INT"))
            return NUM_TYPE;
        else if(cstype.equalsIgnoreCase("INTEGER"))
            return NUM_TYPE;
        else if(cstype.equalsIgnoreCase("INTERVAL"))
            return CHAR_TYPE;
        else if(cstype.equalsIgnoreCase("MONEY"))
            return NUM_TYPE;
        else if(cstype.equalsIgnoreCase("REAL"))
            return NUM_TYPE;
        else if(cstype.equalsIgnoreCase("SERIAL"))
            return NUM_TYPE;
        else if(cstype.equalsIgnoreCase("SMALLFLOAT"))
            return NUM_TYPE;
        else if(cstype.equalsIgnoreCase("SMALLINT"))
            return NUM_TYPE;
        // informix includes the following
        else if(cstype.equalsIgnoreCase("NCHAR"))
            return CHAR_TYPE;
        else if(cstype.equalsIgnoreCase("NVARCHAR"))
            return CHAR_TYPE;
        else if(cstype.equalsIgnoreCase("TEXT"))
            return CHAR_TYPE;
        else if(cstype.equalsIgnoreCase("BYTE"))
            return NUM_TYPE;

        // Unlisted names, such as "CLOB" or an empty string after trimming, are treated as
        // character data.
        return CHAR_TYPE;
    }
}
