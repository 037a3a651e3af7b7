/*
 * Wraps a DOM mapping document. The root element supplies the map's name, docType and location
 * attributes, and its first BeanEntity child element becomes the primary entity. setDocument
 * clears all state, stores the document and parses it through init, so a map built with a
 * constructor has no entities until a document or a primary entity is supplied. getXML writes the
 * same attributes and the primary entity's XML back out, and the findBeanEntity methods search by
 * name starting from the primary entity.
 */
package com.hp.mwlabs.persistence.db.entityMap;

import com.hp.mw.common.xml.DomUtils;
import com.hp.mwlabs.persistence.db.dataobject.XMLFormatUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Node;


public class BeanEntityMap {
    //Fields
    protected Document m_document;
    /**
     * Root of the entity tree; it is null until init or setPrimaryBeanEntity runs, and both
     * lookups return null while it is.
     */
    protected BeanEntity m_primaryEntity;
    protected String m_name;
    protected String m_docType;
    protected String m_location;

    //Methods

    protected void resetBeanEntityMap()
    {
        // Clears every field; setDocument calls this first so no value from a previously loaded
        // document survives a reload.
        m_document = null;
        m_primaryEntity = null;
        m_name = "";
        m_docType = "";
        m_location = "";
    }

    /**
     * Needs m_document set beforehand. It throws XtractException when the document is null or when
     * the root has no BeanEntity child, and in that case the attribute fields keep their reset
     * values. The primary entity receives this map as its owner and is flagged primary.
     */
    protected void init() throws XtractException
    {
    	if(m_document == null)
    		throw new XtractException("BeanEntityMap: Null document.  You must set the document using setDocument!!");
    	
        Node docEle = m_document.getDocumentElement();
        Node entity = DomUtils.getFirstChildElementByTagName(m_document.getDocumentElement(), "BeanEntity");
        if(entity == null)
        		throw new XtractException("BeanEntityMap: Invalid document.  No BeanEntity element in the map!!");
        	
        
        m_name = DomUtils.getAttributeValue(docEle, "name");
        m_docType = DomUtils.getAttributeValue(docEle, "docType");
        m_location = DomUtils.getAttributeValue(docEle, "location");
        m_primaryEntity = new BeanEntity(this, entity);
        m_primaryEntity.setIsPrimary(true);
    }

    public BeanEntityMap()
    {
        resetBeanEntityMap();
    }

    public BeanEntityMap(String name)
    {
        resetBeanEntityMap();
        m_name = name;
    }

    /**
     * The reset happens before init, so if init throws, the map holds the given document but no
     * primary entity and only empty attributes.
     */
    public void setDocument(Document doc) throws XtractException
    {
        resetBeanEntityMap();
        m_document = doc;
        init();
    }

    public Document getDocument()
    {
        return m_document;
    }

    /**
     * Requires a primary entity, since its getXML(0) output is appended between the opening and
     * closing BeanEntityMap tags.
     */
    public String getXML()
    {
        StringBuffer xml = new StringBuffer("<?xml version=\"1.0\"?>");
        xml.append("\n<BeanEntityMap ");
        XMLFormatUtils.appendAttribute(xml, "name", m_name);
        XMLFormatUtils.appendAttribute(xml, "docType", m_docType);
        XMLFormatUtils.appendAttribute(xml, "location", m_location);
        xml.append(" >\n");

        xml.append(m_primaryEntity.getXML(0)); 

        xml.append("</BeanEntityMap>");
        return xml.toString();
    }

    public BeanEntity createBeanEntity(String name, String path)
    {
        return new BeanEntity(this, name, path);
    }

    public BeanEntity findBeanEntity(String name)
    {
        if(m_primaryEntity == null)
        {
            return null;
        }
        // Only the primary entity is compared here; every other name is searched through the
        // primary entity's own findBeanEntity.
        if(name.equals(m_primaryEntity.getName()))
        {
            return m_primaryEntity;
        }
        else
        {
            return m_primaryEntity.findBeanEntity(name);
        }
    }

    public BeanEntity findBeanEntity(String parent, String name)
    {
        if(m_primaryEntity == null)
        {
            return null;
        }

        // A non-empty parent name narrows the search to that parent's subtree. A parent that
        // cannot be found, or a null or empty parent, falls back to the whole-map search by name
        // alone.
        if(parent != null && parent.length()>=1)
        {
            BeanEntity parentEntity = m_primaryEntity.findBeanEntity(parent);
            
            if(parentEntity == null)
            {
                return findBeanEntity(name);
            }
            else
            {
                return parentEntity.findBeanEntity(name);
            }
        }
        else
        {
            return findBeanEntity(name);
        }
    }

    public void setPrimaryBeanEntity(BeanEntity entity)
    {
        m_primaryEntity = entity;
        m_primaryEntity.setIsPrimary(true);
    }

    public BeanEntity getPrimaryBeanEntity()
    {
        return m_primaryEntity;
    }

    public void setName(String name)
    {
        m_name = name;
    }

    public String getName()
    {
        return m_name;
    }

    public void setDocType(String docType)
    {
        m_docType = docType;
    }

    public String getDocType()
    {
        return m_docType;
    }

    public void setLocation(String location)
    {
        m_location = location;
    }

    public String getLocation()
    {
        return m_location;
    }

}
