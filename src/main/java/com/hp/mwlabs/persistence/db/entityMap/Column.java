/*
 * Represents one table column as a Mappable tagged "Column", built from explicit values, by
 * copying another column, or from a DOM node. getDSQLStyleArg turns the column into an equality
 * clause with a typed placeholder. It uses the owning TableMap's name and the column's
 * SQL_DATA_TYPE metadata, which getTypeIDString converts into the source text of the matching
 * java.sql.Types constant.
 */
package com.hp.mwlabs.persistence.db.entityMap;

import java.sql.Types;
import java.util.Hashtable;

import org.w3c.dom.Node;


public class Column extends Mappable {
    //Fields
    public static final String IS_A = "Column";
    public static final int JAVA_OBJECT = 2000;
    public static final int DISTINCT = 2001;
    public static final int STRUCT = 2002;
    public static final int ARRAY = 2003;
    public static final int BLOB = 2004;
    public static final int CLOB = 2005;
    public static final int REF = 2006;    

    //Methods
    public Column() {
        super();

        setIsA(IS_A);
    }

    /**
     * Keeps the source column's owner, so the copy belongs to the same owner as the original.
     */
    public Column(Column srcCol)
    {
        this(srcCol.m_owner, srcCol);
    }

    public Column(Object owner, Column srcCol)
    {
        super(owner, srcCol);

        setIsA(IS_A);
    }

    public Column(Object owner, String name, boolean isKey, String mappedTo, Hashtable metaData)
    {
        super(owner, IS_A, name, isKey, mappedTo, metaData);

        setIsA(IS_A);
    }

    /**
     * Reads the column's attributes through the Mappable node constructor, then tags it as a
     * Column.
     */
    public Column(Object owner, Node node) throws XtractException {
        super(owner, node);

        setIsA(IS_A);
    }

    /**
     * The owner must be a TableMap, because its name prefixes both sides of the clause; the cast
     * fails otherwise. For table ORDERS and column ID whose type code maps to java.sql.Types.DATE,
     * the result is ORDERS.ID = #ORDERS_ID, java.sql.Types.DATE#.
     */
    public String getDSQLStyleArg()
    {
        TableMap tMap = (TableMap)m_owner;
        String clause = new StringBuffer().append(tMap.getName()).append(".").append(getName()).toString();
        // Missing or empty type metadata falls back to the code "12", which goes through the same
        // switch as any other code. A non-numeric value makes Integer.parseInt throw
        // NumberFormatException.
        String tStr = getMetaData("SQL_DATA_TYPE");
        if(tStr == null || tStr.length()<1)
            tStr="12";
                            
        String typeIdStr = Column.getTypeIDString(Integer.parseInt(tStr));
        clause = new StringBuffer().append(clause).append(" = #").append(tMap.getName()).append("_").append(getName()).append(", ").append(typeIdStr).append("#").toString();

        return clause;
    }

    /**
     * Returns the fully qualified source name of the java.sql.Types constant equal to typeID; any
     * code without its own case yields the OTHER name, so the result is never null.
     */
    public static String getTypeIDString(int typeID)
    {
        String ret = null;

        switch(typeID)
        {
            case Types.ARRAY:
              ret = "java.sql.Types.ARRAY";
            break;
            case Types.BIGINT:
              ret = "java.sql.Types.BIGINT";
            break;
            case Types.BINARY:
              ret = "java.sql.Types.BINARY";
            break;
            case Types.BIT:
              ret = "java.sql.Types.BIT";
            break;
            case Types.BLOB:
              ret = "java.sql.Types.BLOB";
            break;
            case Types.CHAR:
              ret = "java.sql.Types.CHAR";
            break;
            case Types.CLOB:
              ret = "java.sql.Types.CLOB";
            break;
            case Types.DATE:
              ret = "java.sql.Types.DATE";
            break;
            case Types.DECIMAL:
              ret = "java.sql.Types.DECIMAL";
            break;
            case Types.DISTINCT:
              ret = "java.sql.Types.DISTINCT";
            break;
            case Types.DOUBLE:
              ret = "java.sql.Types.DOUBLE";
            break;
            case Types.FLOAT:
              ret = "java.sql.Types.FLOAT";
            break;
            case Types.INTEGER:
              ret = "java.sql.Types.INTEGER";
            break;
            case Types.JAVA_OBJECT:
              ret = "java.sql.Types.JAVA_OBJECT";
            break;
            case Types.LONGVARBINARY:
              ret = "java.sql.Types.LONGVARBINARY";
            break;
            case Types.LONGVARCHAR:
              ret = "java.sql.Types.LONGVARCHAR";
            break;
            case Types.NULL:
              ret = "java.sql.Types.NULL";
            break;
            case Types.NUMERIC:
              ret = "java.sql.Types.NUMERIC";
            break;
            case Types.OTHER:
              ret = "java.sql.Types.OTHER";
            break;            
            case Types.REAL:
              ret = "java.sql.Types.REAL";
            break;
            case Types.REF:
              ret = "java.sql.Types.REF";
            break;
            case Types.SMALLINT:
              ret = "java.sql.Types.SMALLINT";
            break;
            case Types.STRUCT:
              ret = "java.sql.Types.STRUCT";
            break;
            case Types.TIME:
              ret = "java.sql.Types.TIME";
            break;
            case Types.TIMESTAMP:
              ret = "java.sql.Types.TIMESTAMP";
            break;
            case Types.TINYINT:
              ret = "java.sql.Types.TINYINT";
            break;
            case Types.VARBINARY:
              ret = "java.sql.Types.VARBINARY";
            break;
            case Types.VARCHAR:
              ret = "java.sql.Types.VARCHAR";
            break;
            // Unlisted codes share the OTHER text with Types.OTHER itself, so the output cannot
            // tell them apart.
            default:
              ret = "java.sql.Types.OTHER";
            break;
        }

        return ret;
    }

}
