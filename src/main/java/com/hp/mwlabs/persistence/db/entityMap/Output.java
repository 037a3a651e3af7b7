package com.hp.mwlabs.persistence.db.entityMap;

import java.util.Hashtable;

import org.w3c.dom.Node;

/**
 * 
 * Represents an Output in an Xtract mapping.
 */
public class Output extends Mappable {

    /**
     * This constructor and the node constructor set the type to "Output", and
     * the others take it from their arguments or from the source.
     */
    public Output() {
        super();
        setIsA("Output");
    }

    public Output ( Output srcOutput ) {
        this( srcOutput.m_owner, srcOutput );
    }
    
    public Output ( Object owner, Output srcOutput ) {
        super( owner, srcOutput );
    }
    
    public Output(Object owner, String isA, String name,
                  boolean isKey, String mappedTo, Hashtable metaData ) {
        super(owner, isA, name, isKey, mappedTo, metaData);
    }

    public Output(Object owner, Node node) throws XtractException {
        super(owner, node);
        setIsA("Output");
    }
}
