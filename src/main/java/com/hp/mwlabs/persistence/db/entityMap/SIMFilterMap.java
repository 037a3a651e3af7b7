/*
 * A FilterMap variant whose no-argument constructor sets the type to SIMFilterMap; the node and
 * copy constructors only delegate to FilterMap.
 */
package com.hp.mwlabs.persistence.db.entityMap;

import org.w3c.dom.Node;

/**
 * Represents a SIMFilterMap in an Xtract mapping.
 */
public class SIMFilterMap extends FilterMap {

    public SIMFilterMap() {
        super();
        setIsA("SIMFilterMap");
    }

    public SIMFilterMap(Object owner, Node node) throws XtractException {
        super(owner, node);
    }
    
    public SIMFilterMap(SIMFilterMap srcMap) {
        this(srcMap.m_owner, srcMap);
    }

    public SIMFilterMap(Object owner, SIMFilterMap srcMap) {
        super(owner, srcMap);
    }
    
}
