/*
 * Adds to the base entity a mapped-to target, a key flag and a table of string metadata, and
 * writes them as XML with the metadata nested under a MetaDataItems element. Instances come from a
 * DOM node, from field values or by deep copy of another Mappable. Whether an entity is a key is
 * decided lazily: getIsKey also consults the metadata entry "isKey", and both the XML writer and
 * the descriptor reader go through it.
 */
package com.hp.mwlabs.persistence.db.entityMap;

import com.hp.mw.common.xml.DomUtils;
import com.hp.mwlabs.persistence.db.dataobject.XMLFormatUtils;

import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Node;

/**
 * 
 * Base class for Inputs and Outputs
 */
public class Mappable extends MapObj {

    public static final String META_DATA_ITEMS = "MetaDataItems";
    public static final String META_DATA = "MetaData";

    protected String m_mappedTo; // maps to ...
    protected boolean m_isKey; // is key, or portion of a composite key
    
    protected Hashtable m_metaData; // extra metadata
    
    /**
     * Gives a fresh empty metadata table; the node constructor relies on it before
     * initMappableFromDescriptor puts entries in.
     */
    protected void resetMappable( ) {
        m_isKey = false;
        m_mappedTo = "";
        m_metaData = new Hashtable();
    }

    public Mappable() {
        super();
        resetMappable();
    }

    public Mappable( Mappable srcMappable ) {
        this( srcMappable.m_owner, srcMappable );
    }
    
    /**
     * Deep-copies the metadata and casts every key and value to String, so a source table holding
     * other types causes a ClassCastException here.
     */
    public Mappable( Object owner, Mappable srcMappable ) {
        super( owner, srcMappable );
        resetMappable();
        
        m_isKey = srcMappable.m_isKey;
        m_mappedTo = new String( srcMappable.m_mappedTo );
        Enumeration mKeys = srcMappable.m_metaData.keys();
        while ( mKeys.hasMoreElements() ) {
            String mName = new String( (String) mKeys.nextElement() );
            String mVal = new String( (String) srcMappable.m_metaData.get(mName));
            m_metaData.put( mName, mVal );
        }
    }
    
    /**
     * The six-argument constructor stores the null table, which is then replaced with an empty one
     * so getMetaData and addMetaData have a table to use.
     */
    public Mappable(Object owner, String isA, String name,
            boolean isKey, String mappedTo ) {
        this( owner, isA, name, isKey, mappedTo, null );
        m_metaData = new Hashtable();
    }

    public Mappable(Object owner, String isA, String name,
            boolean isKey, String mappedTo, Hashtable metaData ) {
        super(owner, isA, name);
        m_isKey = isKey;
        m_mappedTo = mappedTo;
        m_metaData = metaData;
    }
    
    public Mappable(Object owner, Node node) throws XtractException {
        super(owner, node);
        resetMappable();
        initMappableFromDescriptor(owner, node);
    }

    public String getXML(int indent) {
        StringBuffer xml = new StringBuffer();
        xml.append(super.getBeginTag(indent));
        // getIsKey reads the metadata table, so it is called only when a table exists; with a null
        // table the plain flag decides.
        if (m_metaData != null ? getIsKey() : m_isKey) {
            XMLFormatUtils.appendAttribute(xml, "isKey", "True");
        }
        else {
            XMLFormatUtils.appendAttribute(xml, "isKey", "False");
        }
        XMLFormatUtils.appendAttribute(xml, "mappedTo", m_mappedTo);
        xml.append( " >\n" );

        // An empty MetaDataItems element is still written when there is no metadata.
        XMLFormatUtils.indent(xml, indent + 2);
        xml.append(XMLFormatUtils.makeStartTag(Mappable.META_DATA_ITEMS) + "\n");
        if ( m_metaData != null ) {
            for ( Enumeration e = m_metaData.keys(); e.hasMoreElements(); ) {
                String meta = (String) e.nextElement();
                XMLFormatUtils.indent(xml, indent + 3);
                xml.append("<" + Mappable.META_DATA + " ");
                XMLFormatUtils.appendAttribute(xml, "name", meta);
                XMLFormatUtils.appendAttribute(xml, "value", (String)m_metaData.get(meta));
                xml.append("/>\n");
            }
        }
        XMLFormatUtils.indent(xml, indent + 2);
        xml.append(XMLFormatUtils.makeEndTag(Mappable.META_DATA_ITEMS) + "\n");

        xml.append(super.getEndTag(indent));

        return xml.toString();
    }

    /**
     * Sets the key flag only for a case-insensitive "true", then reads mappedTo and the name and
     * value of the MetaData children under the first MetaDataItems element.
     */
    public void initMappableFromDescriptor(Object owner, Node node)
            throws XtractException {
        m_isKey = false;
        String isKeyStr = DomUtils.getAttributeValue(node, "isKey");
        if (isKeyStr != null && isKeyStr.equalsIgnoreCase("true")) {
            m_isKey = true;
        }
        m_mappedTo = DomUtils.getAttributeValue(node, "mappedTo");
        
        // here's where we push in the MetaDataItems, if any
        Node mItemsNode = DomUtils.getFirstChildElementByTagName(node,
                Mappable.META_DATA_ITEMS);
        // add all MetaData children of the items node to the hashtable
        for (Enumeration nodes = DomUtils.getChildrenWithTagName(mItemsNode,
                Mappable.META_DATA); nodes.hasMoreElements();) {
            Node aNode = (Node) nodes.nextElement();
            String mName = DomUtils.getAttributeValue(aNode, "name");
            String mVal = DomUtils.getAttributeValue(aNode, "value");
            m_metaData.put(mName, mVal);
        }
        // The result is discarded. The call latches m_isKey to true when the metadata carries
        // isKey="true", so either the attribute or the metadata can mark a key.
        getIsKey();
    }

    public String getMappedTo() {
        return m_mappedTo;
    }

    public void setMappedTo(String mappedTo) {
        m_mappedTo = mappedTo;
    }

    /**
     * Once m_isKey is true it stays true, because later calls return early. For example, after
     * setIsKey(false) on an entity whose metadata has isKey "TRUE", the next call sets the flag
     * back to true.
     */
    public boolean getIsKey() {
        // everytime we call, check meta data for "isKey"
        // this is in case the specification about whether
        // something is a key changes after initialization.       
        if (m_isKey)
            return m_isKey;
        String isKeyStr = getMetaData("isKey");
        if (isKeyStr != null && isKeyStr.equalsIgnoreCase("true")) {
            m_isKey = true;
        }

        return m_isKey;
    }

    public void setIsKey(boolean isKey) {
        m_isKey = isKey;
    }
    
    public Hashtable getMetaData() {
        return m_metaData;
    }
    
    public void setMetaData(Hashtable mList) {
        m_metaData = mList;
    }
    
    public String getMetaData(String metaName) {
        return (String) m_metaData.get(metaName);
    }
    
    /**
     * Null names or values are ignored, because Hashtable rejects nulls; an existing name is
     * overwritten.
     */
    public void addMetaData(String name, String val) {
        if ( name != null && val != null ) {
            m_metaData.put(name, val);
        }
    }
}
