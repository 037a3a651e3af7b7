/*
 * Mappable tagged "Input" that stands for one filter argument, holding its key flag, mappedTo
 * value and metadata; DBFilterMap adds one for each filter argument that has none.
 */
package com.hp.mwlabs.persistence.db.entityMap;

import java.util.Hashtable;

import org.w3c.dom.Node;


public class Input extends Mappable {
    public Input() {
      super();

      setIsA("Input");
    }

    public Input(Input srcInput)
    {
        this(srcInput.m_owner, srcInput);
    }

    public Input(Object owner, Input srcInput)
    {
        super(owner, srcInput);
    }

    public Input(Object owner, String name, boolean isKey, String mappedTo, Hashtable metaData)
    {
        super(owner, "Input", name, isKey, mappedTo, metaData);
    }

    public Input(Object owner, Node node) throws XtractException {
      super(owner, node);

      setIsA("Input");
    }
}
