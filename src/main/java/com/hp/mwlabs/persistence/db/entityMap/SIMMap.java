/*
 * Holds a SIM mapping's type and impclass attributes on top of AMap and writes them as XML, with
 * the input maps nested inside. Every constructor forces the element type to SIMMap. The node
 * constructor then reads type and impclass from the descriptor.
 */
package com.hp.mwlabs.persistence.db.entityMap;

import com.hp.mw.common.xml.DomUtils;
import com.hp.mwlabs.persistence.db.dataobject.XMLFormatUtils;

import org.w3c.dom.Node;

/**
 * 
 * Represents a SIMMap in an Xtract mapping.
 */
public class SIMMap extends AMap {

    public static final String IS_A = "SIMMap";
    public static final String INSERT = "insert";
    public static final String UPDATE = "update";
    public static final String DELETE = "delete";
    
    protected String m_type;
    protected String m_impclass;
    
    protected void resetSIMMap() {
        m_type = "";
        m_impclass = "";
    }

    public SIMMap() {
        super();
        setIsA(IS_A);
        resetSIMMap();
    }

    public SIMMap(SIMMap srcMap) {
        this(srcMap.m_owner, srcMap);
    }

    /**
     * resetSIMMap runs before the fields are copied, because running it afterwards would blank
     * them. The node constructor keeps the same order before it reads the descriptor.
     */
    public SIMMap(Object owner, SIMMap srcMap) {
        super(owner, srcMap);
        setIsA(IS_A);
        resetSIMMap();
        m_type = srcMap.m_type;
        m_impclass = srcMap.m_impclass;
    }

    public SIMMap(Object owner, Node node) throws XtractException {
        super(owner, node);
        setIsA(IS_A);
        resetSIMMap();
        initSIMMapFromDescriptor(owner, node);
    }

    public String getType()    {
        return m_type;
    }
    
    public void setType(String type)     {
        m_type = type;
    }
    
    public String getImpClass()    {
        return m_impclass;
    }
    
    public void setImpClass(String impclass)     {
        m_impclass = impclass;
    }
    
    /**
     * Produces a start tag carrying name, type and impclass, then each input map one indent
     * deeper, then the end tag. Every element of the input-map vector is cast to Input.
     */
    public String getXML(int indent) {
        StringBuffer xml = new StringBuffer();
        xml.append(super.getBeginTag(indent));
        XMLFormatUtils.appendAttribute(xml, "type", m_type);
        XMLFormatUtils.appendAttribute(xml, "impclass", m_impclass);
        
        xml.append( " >\n" );
        
        // input maps
        if ( m_inputMaps != null ) {
            int len = m_inputMaps.size();
            for ( int i = 0; i<len; i++ )
            {
                Input aMap = (Input) m_inputMaps.elementAt(i);
                xml.append(aMap.getXML(indent+1));
            }
        }

        xml.append(super.getEndTag(indent));

        return xml.toString();
    }

    /**
     * Overwrites both fields with the attribute values, so it must run after resetSIMMap.
     */
    public void initSIMMapFromDescriptor(Object owner, Node node)
            throws XtractException {
        
        m_type = DomUtils.getAttributeValue(node, "type");
        m_impclass = DomUtils.getAttributeValue(node, "impclass");
    }
}
