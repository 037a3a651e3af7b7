/*
 * Shared base for mapping entities. It keeps a name, a type string that is written as the XML
 * element name, the owner object and, when built from a DOM node, that node. Subclasses build
 * their XML by taking getBeginTag, appending their own attributes and body, and finishing with
 * getEndTag, so both calls need the same indent. Each constructor first calls resetMapObj, so
 * unset strings are empty rather than null.
 */
package com.hp.mwlabs.persistence.db.entityMap;

import com.hp.mw.common.xml.DomUtils;
import com.hp.mwlabs.persistence.db.dataobject.XMLFormatUtils;

import org.w3c.dom.Node;

/**
 * 
 * Base class for classes representing entities in an Xtract mapping.
 */
public abstract class MapObj {

    /**
     * Name of the MapObj object.
     */
    protected String m_name; // name of object
    /**
     * Type of the MapObj object.
     */
    protected String m_isA; // type 
    /**
     * Saved descriptor node 
     */
    protected Node m_node = null;
    /**
     * Object that 'owns' this MapObj object.
     */
    protected Object m_owner; // owner of this object

    protected void resetMapObj() {
        m_node = null;
        m_isA = "";
        m_name = "";
        m_owner = null;
    }

    public MapObj() {
        resetMapObj();
    }

    public MapObj ( MapObj srcObj ) {
        this(srcObj.m_owner, srcObj);
    }

    /**
     * Copies the name and type into new strings but not the node, so a copy's getNode returns
     * null. The owner comes from the argument, which lets a parent take ownership of copied
     * children.
     */
    public MapObj ( Object owner, MapObj srcObj ) {
        resetMapObj();
        m_name = new String(srcObj.m_name);
        m_isA = new String(srcObj.m_isA);
        m_owner = owner;
    }

    public MapObj(Object owner, String isA, String name) {
        resetMapObj();
        m_owner = owner;
        m_name = name;
        m_isA = isA;
    }

    public MapObj(Object owner, Node node) throws XtractException {
        resetMapObj();
        initMapObjFromDescriptor(owner, node);
    }

    abstract public String getXML(int indent);

    /**
     * The start tag is left open after the name attribute, so callers append further attributes
     * and then the closing bracket themselves.
     */
    protected String getBeginTag(int indent) {
        StringBuffer xml = new StringBuffer();

        XMLFormatUtils.indent( xml, indent + 1 );
        xml.append("<" + m_isA + " ");
        XMLFormatUtils.appendAttribute(xml, "name", m_name);

        return xml.toString();
    }

    protected String getEndTag(int indent) {
        StringBuffer xml = new StringBuffer();

        XMLFormatUtils.indent( xml, indent + 1 );
        xml.append(XMLFormatUtils.makeEndTag(m_isA) + "\n");

        return xml.toString();
    }

    /**
     * Reads only the name attribute; the type is never taken from the node and stays as the
     * subclass constructor sets it. A null node is rejected with an XtractException before any
     * field changes.
     */
    protected void initMapObjFromDescriptor(Object owner, Node node)
            throws XtractException {
        if (node == null) {
            throw new XtractException("Input: initFromDescriptor: Node is null!!");
        }
        m_owner = owner;
        m_node = node;
        m_name = DomUtils.getAttributeValue(node, "name");
    }

    protected Node getNode() {
        return m_node;
    }

    public Object getOwner() {
        return m_owner;
    }

    public void setOwner( Object owner ) {
        m_owner = owner;
    }

    public String getIsA() {
        return m_isA;
    }

    public void setIsA(String isA) {
        m_isA = isA;
    }

    public String getName() {
        return m_name;
    }

    public void setName(String name) {
        m_name = name;
    }
}
