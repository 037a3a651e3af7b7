/*
 * Adds a stylesheet name, a translator name and a use-document-directory flag to AMap for filter
 * maps. Every constructor applies the defaults through resetFilterMap before copying from a source
 * map or reading the descriptor. getBeginTag writes the three values as attributes after AMap's
 * and leaves the tag open, so subclasses can append their own attributes and close it.
 */
package com.hp.mwlabs.persistence.db.entityMap;

import com.hp.mw.common.xml.DomUtils;
import com.hp.mwlabs.persistence.db.dataobject.XMLFormatUtils;

import org.w3c.dom.Node;


public class FilterMap extends AMap {
    //Fields
    public static final String IS_A = "FilterMap";
    public static final String DEFAULT_STYLESHEET = "DefaultStyleSheet";
    public static final String DEFAULT_TRANSLATOR = "";

    protected String m_styleSheet = DEFAULT_STYLESHEET;
    protected String m_translator = DEFAULT_TRANSLATOR;
    protected boolean m_useDocDir = true;

    //Methods
    protected void resetFilterMap() {
        m_styleSheet = DEFAULT_STYLESHEET;
        m_translator = DEFAULT_TRANSLATOR;
        m_useDocDir = true;
    }

    public FilterMap() {
        super();

        setIsA(IS_A);

        resetFilterMap();
    }

    public FilterMap(FilterMap srcMap) {
        this(srcMap.m_owner, srcMap);
    }

    /**
     * The source strings are copied with new String, so srcMap's stylesheet and translator must
     * not be null.
     */
    public FilterMap(Object owner, FilterMap srcMap) {
        super(owner, srcMap);

        setIsA(IS_A);

        resetFilterMap();

        m_styleSheet = new String(srcMap.m_styleSheet);
        m_translator = new String(srcMap.m_translator);
        m_useDocDir = srcMap.m_useDocDir;
    }

    /**
     * Unlike the other constructors, this one keeps the isA value passed in, which lets subclasses
     * such as DBFilterMap supply their own.
     */
    public FilterMap(Object owner, String isA, String name) {
        super(owner, isA, name);

        resetFilterMap();
    }
    
    public FilterMap(Object owner, Node node) throws XtractException {

        super(owner, node);

        setIsA(IS_A);

        resetFilterMap();

        initFilterMapFromDescriptor(owner, node);
    }    

    public String getStyleSheet()
    {
        return m_styleSheet;
    }

    public void setStyleSheet(String stylesheet)
    {
        m_styleSheet = stylesheet;
    }

    public String getTranslator()
    {
        return m_translator;
    }

    public void setTranslator(String trans)
    {
        m_translator = trans;
    }

    public boolean getUseDocDir()
    {
        return m_useDocDir;
    }

    public void setUseDocDir(boolean flag)
    {
        m_useDocDir = flag;
    }

    /**
     * Returns the opening tag without its closing '>'; callers must append the remaining
     * attributes and the close themselves.
     */
    public String getBeginTag(int indent)
    {
        StringBuffer xml = new StringBuffer();

        xml.append(super.getBeginTag(indent)); 

        XMLFormatUtils.appendAttribute(xml, "stylesheet", m_styleSheet);
        XMLFormatUtils.appendAttribute(xml, "translator", m_translator);
        if(m_useDocDir)
            XMLFormatUtils.appendAttribute(xml, "usedocdir", "true");
        else
            XMLFormatUtils.appendAttribute(xml, "usedocdir", "false");
            
        return xml.toString();
    }

    /**
     * Stylesheet and translator take the attribute values as returned, with no fallback to
     * DEFAULT_STYLESHEET or DEFAULT_TRANSLATOR.
     */
    public void initFilterMapFromDescriptor(Object owner, Node node) throws XtractException {

        m_styleSheet = DomUtils.getAttributeValue(node, "stylesheet");

        m_translator = DomUtils.getAttributeValue(node, "translator");

        String useDocDir = DomUtils.getAttributeValue(node, "usedocdir");
        // A missing or empty value keeps the default true; any other value than "true", ignoring
        // case, sets the flag to false.
        if(useDocDir == null || useDocDir.length() == 0 || useDocDir.equalsIgnoreCase("true"))
            m_useDocDir = true;
        else
            m_useDocDir = false;
    }
}
