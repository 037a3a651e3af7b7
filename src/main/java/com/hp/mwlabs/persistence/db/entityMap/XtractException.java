/*
 * Checked exception for mapping processing that carries a severity and an action code alongside
 * its message. Without explicit values it reports ERROR and ABORT_PROCESSING.
 */
package com.hp.mwlabs.persistence.db.entityMap;

/**
 * 
 * Exception class indicating some error has occurred during Xtract processing
 */
public class XtractException extends Exception {

    /**
     * Severities are 0 and 1 and actions are 2 and 3, all plain ints; nothing checks that an
     * argument comes from the matching pair.
     */
    public static int ERROR               = 0;
    public static int WARNING             = 1;
    public static int OK_TO_CONTINUE      = 2;
    public static int ABORT_PROCESSING    = 3;

    protected int m_severity = ERROR;
    protected int m_action = ABORT_PROCESSING;
    
    public XtractException( String msg ) {
        this( msg, ERROR, ABORT_PROCESSING );
    }

    public XtractException( String msg, int severity ) {
        this( msg, severity, ABORT_PROCESSING );
    }

    public XtractException( String msg, int severity, int action ) {
        super( msg );
        m_severity = severity;
        m_action = action;
    }

    public void setSeverity(int level) {
        m_severity = level;
    }

    public int getSeverity() {
        return m_severity;
    }
    
    public void setAction(int action) {
        m_action = action;
    }
    
    public int getAction() {
        return m_action;
    }
}
