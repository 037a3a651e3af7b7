/*
 * Exception that can carry a context object and a wrapped exception. When built from an
 * SQLException it also records the SQLState, the vendor error code and the messages of the chained
 * exceptions.
 */
package com.hp.mwlabs.persistence.db;

import java.sql.SQLException;
import java.util.Vector;

public class XmlException extends Exception {
    public Object  m_context = null;
    public Exception m_origException = null;
    public String m_message;
    public String m_messageNum;
    public String m_state;
    public Vector m_stackTrace;
    public String m_xmlError = null;

    public XmlException( String msg ) {
	this( msg, (Object)null );
    }
    
    public XmlException( String msg, Object context ) {
	super( msg );
	this.m_context = context;
    }

    public XmlException(Exception exeption, Object context) {
	this( exeption.getMessage() , context);
	m_origException = exeption;
    }

    public XmlException( SQLException sqle, Object context ) {
	this( sqle.getMessage(), context );
	m_state = sqle.getSQLState();
	// The vendor code is kept as decimal text, so error code 1017 is stored as "1017".
	m_messageNum = Integer.toString(sqle.getErrorCode());
	m_origException = sqle;

	SQLException lastSQLE = sqle;
	while( true ) {
	    if( (lastSQLE = lastSQLE.getNextException() ) == null )
		break;
	    m_message += ("\n" + lastSQLE.getMessage());
	}
    }

    protected void toXML( ) {
	StringBuffer xml = new StringBuffer("<?xml version=\"1.0\"?>");
	m_xmlError = xml.toString();
    }
}
