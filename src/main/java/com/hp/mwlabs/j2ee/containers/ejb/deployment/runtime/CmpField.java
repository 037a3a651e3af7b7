/*
 * Holds one cmp field of a bean, read from an XML element as the text of its field-name and
 * description children.
 */
package com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime;

import com.hp.mw.common.xml.DomUtils;

import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * This class represents a cmp field of a bean.
 */
public class CmpField implements IDDConstants, Serializable
{
    private String m_fieldName;
    private String m_description;

    public CmpField()
    {
    }

    /**
     * Each value is stored exactly as DomUtils.getTextFromTagName returns it, with no checks.
     */
    CmpField( Element cmpField )
    {
        m_fieldName = DomUtils.getTextFromTagName( cmpField, "field-name" );
        m_description = DomUtils.getTextFromTagName( cmpField, "description" );
    }

    public String getDescription()
    {
        return m_description;
    }

    public String getFieldName()
    {
        return m_fieldName;
    }
}
