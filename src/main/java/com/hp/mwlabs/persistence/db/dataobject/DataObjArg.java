/*
 * Models one named, typed argument of a data object, with a value code and metadata taken over
 * from DataObjInOut. getXMLVersion writes it as an XML element with a nested MetaDataItems list,
 * which DataObjArgs.init reads back. The static helpers read the "isKey" and "DATA_TYPE" metadata
 * to find key columns and JDBC type codes. setStmtValue uses that metadata to bind a string to a
 * PreparedStatement parameter through setNull, a typed setter or setString.
 */
package com.hp.mwlabs.persistence.db.dataobject;

import com.hp.mwlabs.persistence.db.jdbc.SQLTypeConverter;
import com.hp.mwlabs.persistence.db.jdbc.TableDriver;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Enumeration;

public class DataObjArg extends DataObjInOut implements IDataObjArg {
    /**
     * Starts as the four-letter text "null", which getXMLVersion writes as the valueCode attribute
     * until setValueCode replaces it.
     */
    String m_valueCode = "null";

    public DataObjArg(String name) {
	super(name);
    }
    
    public DataObjArg(String name, String javaClass) {
	super(name, javaClass, null);
    }
    
    public DataObjArg(String name, String javaClass, Object value) {
	super(name, javaClass, value);
	// IS_A is a static field of DataObjInOut, so this assignment changes the element name that
	// getXMLVersion writes for every instance, not just this one.
	DataObjInOut.IS_A = "Argument";
    }
    
    public String getValueCode() {
	return(m_valueCode);
    }

    public void  setValueCode( String code ) {
	m_valueCode = code;
    }

    /**
     * Writes one element named by IS_A with name, javaClass, value and valueCode attributes, then
     * a MetaDataItems child holding one MetaData element per metadata entry. Only a String value
     * is written; any other value type gives an empty value attribute. The element sits at level
     * indent+1 and each MetaData item at indent+3.
     */
    public String getXMLVersion(boolean inclVersionStr, int indent) {
	StringBuffer xml;
	if (inclVersionStr == true) {
	    xml = new StringBuffer("<?xml version=\"1.0\"?>\n");
	} else {
	    xml = new StringBuffer();
	}
	
	Enumeration       e;
	String            mName;
	
        XMLFormatUtils.indent(xml, indent+1);        
	xml.append("<"+DataObjInOut.IS_A+" ");
	XMLFormatUtils.appendAttribute(xml, "name", m_name);
	XMLFormatUtils.appendAttribute(xml, "javaClass", m_javaClass);
	if( m_value instanceof String )
	    XMLFormatUtils.appendAttribute(xml, "value", XMLFormatUtils.replaceCharEntities((String)m_value));
 	else
	    XMLFormatUtils.appendAttribute(xml, "value", "");
	
	XMLFormatUtils.appendAttribute(
	  xml, "valueCode", XMLFormatUtils.replaceCharEntities(m_valueCode));	
	xml.append(" >\n");
        XMLFormatUtils.indent(xml, indent+2);        
	xml.append(XMLFormatUtils.makeStartTag("MetaDataItems")+"\n");
	if( m_metaDataList != null ) {
	    for( e = m_metaDataList.keys(); e.hasMoreElements(); ) {
		mName = (String) e.nextElement();
                XMLFormatUtils.indent(xml, indent+3);        
		xml.append("<MetaData ");
		XMLFormatUtils.appendAttribute(xml, "name", mName);
		// Each metadata value is cast to String, so a non-String value throws ClassCastException
		// here.
		XMLFormatUtils.appendAttribute(xml, "value", XMLFormatUtils.replaceCharEntities((String)m_metaDataList.get( mName )));
		xml.append("/>\n");
	    }
	}
        XMLFormatUtils.indent(xml, indent+2);        
	xml.append(XMLFormatUtils.makeEndTag("MetaDataItems")+"\n");
        XMLFormatUtils.indent(xml, indent+1);        
	xml.append(XMLFormatUtils.makeEndTag(DataObjInOut.IS_A)+"\n");
	return( xml.toString());
    }

    /* ------------------------------------------------------------------------- *
	* Static methods                                                            *
	* ------------------------------------------------------------------------- */
    
    public static boolean  isKeyCol( IDataObjArg arg ) {
	// A null arg or a missing "isKey" entry counts as not a key; only "true", in any letter case,
	// marks a key column.
	boolean  isKey = false;
	if( arg != null ) {
	    String isKeyStr = arg.getMetaData("isKey");
	    if ( (isKeyStr != null) && (isKeyStr.equalsIgnoreCase("true")) )
		isKey = true;			
	}
	return( isKey );
    }
    
    /**
     * Reads DATA_TYPE as a java.sql.Types code, so "4" gives INTEGER; a missing or empty entry
     * falls back to VARCHAR, and non-numeric text makes parseInt throw NumberFormatException.
     */
    public static int  getJavaSQLType(IDataObjArg arg) {
	String jTypeStr = arg.getMetaData("DATA_TYPE");
	if( (jTypeStr != null) && (jTypeStr.length() > 0) ) {
	    return( Integer.parseInt(jTypeStr) );
	} else {
	    return( java.sql.Types.VARCHAR );	/* default */
	}
    }
    
    /**
     * Same lookup as getJavaSQLType, but returns the name SQLTypeConverter gives for the code; the
     * fallback is the literal text "java.sql.Types.VARCHAR".
     */
    public static String  getJavaSQLTypeName(IDataObjArg arg) {
	String jTypeStr = arg.getMetaData("DATA_TYPE");
	if( (jTypeStr != null) && (jTypeStr.length() > 0) ) {
	    return( SQLTypeConverter.getJavaSQLTypeIdName( Integer.parseInt(jTypeStr) ) );
	} else {
	    return( "java.sql.Types.VARCHAR" );	/* default */
	}
    }

    /**
    * This method will set a value in a prepared statement according to the data
    * type specified in the arg object. 
    * @param prepStmt the prepared statement
    * @param index the index
    * @param arg the arg object
    * @param val the value
    */
    
    public static boolean setStmtValue(PreparedStatement prepStmt, int index,
							 IDataObjArg arg, String val ) throws SQLException, Exception {
	// Passes useDefault as false, so the typed setters are tried.
	return( setStmtValue(prepStmt, index, arg, val, false) );
    }

    /**
    * This method will set a value in a prepared statement according to the data
    * type specified in the arg object. 
    * @param prepStmt the prepared statement
    * @param index the index
    * @param arg the arg object
    * @param val the value
    * @param useDefault do not try to call explicit setXxx method, just use setString
    */
    
    public static boolean setStmtValue(PreparedStatement prepStmt, int index,
							 IDataObjArg arg, String val, 
                                                         boolean useDefault) 
    throws SQLException, Exception 
    {
	// Computed before anything else, so a non-numeric DATA_TYPE throws even when useDefault is
	// true.
	int     jSQLTy = getJavaSQLType( arg );
	String  op;
	String  jTypeStr;
	boolean useSetString = false;
	
	// A null or empty value is bound as SQL NULL only when "Null Value" is "true" in any case and
	// DATA_TYPE is set; setNull then uses that type code. Otherwise the value goes on to the
	// setters below unchanged.
	if( (val == null) || (val.length() < 1) ) {
	    op = arg.getMetaData( "Null Value" );
	    if( (op != null) && (op.equalsIgnoreCase("True")) ) {
		TableDriver.showDebugMessage("index = "+index+", NULL_VAL_OPTION is TRUE");
		jTypeStr = arg.getMetaData( "DATA_TYPE"); 
		if( (jTypeStr != null) && (jTypeStr.length() > 0) ) {
		    TableDriver.showDebugMessage("index = "+index+", Calling setNull using data type "+
					   jTypeStr+"("+
					   arg.getMetaData( "TYPE_NAME")+")" );
		    prepStmt.setNull( index, Integer.parseInt(jTypeStr) );
		    return(true);
		}
	    }
	}
	
	// With useDefault the type is ignored and the raw text is bound with setString.
	if( useDefault ) {
	    useSetString = true;
	} else {
	    TableDriver.showDebugMessage("TableDriver---->getJavaSQLType returned:"+jSQLTy);
	    // Each branch parses the text with the matching valueOf, so text that does not fit the
	    // type throws NumberFormatException or IllegalArgumentException out of this method.
	    if( jSQLTy == java.sql.Types.BIGINT ) {
		TableDriver.showDebugMessage("Type---->BIGINT: -5");
		prepStmt.setLong(index, Long.valueOf(val).longValue());
	    } else if( jSQLTy == java.sql.Types.BIT ) {
		TableDriver.showDebugMessage("Type---->BIT: -7");
		// "true" in any case, or "1", binds true. Any other text binds false.
		prepStmt.setBoolean(index, Boolean.valueOf(val).booleanValue() || val.trim().equals("1"));
	    } else if( jSQLTy == java.sql.Types.DATE ) {
		TableDriver.showDebugMessage("Type---->DATE: 91");
		prepStmt.setDate( index, java.sql.Date.valueOf(val) );
	    } else if( jSQLTy == java.sql.Types.DECIMAL ) {
		TableDriver.showDebugMessage("Type---->DECIMAL: 3");
		// DECIMAL and NUMERIC go through BigDecimal, which keeps every digit of the text, and
		// setObject is told the target type.
		prepStmt.setObject(index, new BigDecimal(val), java.sql.Types.DECIMAL);
	    } else if( jSQLTy == java.sql.Types.DOUBLE ) {
		TableDriver.showDebugMessage("Type---->DOUBLE: 8");
		prepStmt.setDouble(index, Double.valueOf(val).doubleValue());
	    } else if( jSQLTy == java.sql.Types.FLOAT ) {
		TableDriver.showDebugMessage("Type---->FLOAT: 6");
		prepStmt.setFloat(index, Float.valueOf(val).floatValue());
	    } else if( jSQLTy == java.sql.Types.INTEGER ) {
		TableDriver.showDebugMessage("Type---->INTEGER: 4");
		prepStmt.setInt(index, Integer.valueOf(val).intValue());
	    } else if( jSQLTy == java.sql.Types.NUMERIC ) {
		TableDriver.showDebugMessage("Type---->DATE: 91");
		prepStmt.setObject(index, new BigDecimal(val), java.sql.Types.NUMERIC);
	    } else if( jSQLTy == java.sql.Types.REAL ) {
		TableDriver.showDebugMessage("Type---->REAL: 7"+"Note: "+
					   "Using 'setFloat(index, Float.valueOf("+val+").floatValue())'");
		prepStmt.setFloat(index, Float.valueOf(val).floatValue());
	    } else if( jSQLTy == java.sql.Types.SMALLINT ) {
		TableDriver.showDebugMessage("Type---->SMALLINT: 5");
		prepStmt.setShort(index, Short.valueOf(val).shortValue());
	    } else if( jSQLTy == java.sql.Types.TIME ) {
		TableDriver.showDebugMessage("Type---->TIME: 92");
		prepStmt.setTime(index, java.sql.Time.valueOf(val));
	    } else if( jSQLTy == java.sql.Types.TIMESTAMP ) { 
		TableDriver.showDebugMessage("Type---->TIMESTAMP: 93");
		try {
		    // Timestamp.valueOf needs a time part; text holding only a date makes it throw, and
		    // the value is then bound as a DATE. Text that fits neither format throws from
		    // Date.valueOf.
		    prepStmt.setTimestamp(index, java.sql.Timestamp.valueOf(val));
		} catch (IllegalArgumentException e) {
		    TableDriver.showDebugMessage("Exception caught in using TimeStamp.... Trying Date");
		    TableDriver.showDebugMessage("Type---->DATE: 91");
		    prepStmt.setDate( index, java.sql.Date.valueOf(val) );			
		}
	    } else if( jSQLTy == java.sql.Types.TINYINT ) {
		TableDriver.showDebugMessage("Type---->TINYINT: -6");
		prepStmt.setByte(index, Byte.valueOf(val).byteValue());
	    } else {
		TableDriver.showDebugMessage("Type---->DEFAULT: VARCHAR");
		useSetString = true;
	    }
	}
	
	// Set only by useDefault or by a type code that no branch above handles, such as VARCHAR or
	// CHAR; a typed setter never leads here.
	if( useSetString ) {
	    prepStmt.setString(index, val);	/* DEFAULT */
	}
	// Every path that does not throw returns true, so failures show up only as exceptions.
	return(true);
    }

}
