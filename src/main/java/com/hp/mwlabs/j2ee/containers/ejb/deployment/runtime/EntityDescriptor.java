/*
 * Holds one entity bean from ejb-jar.xml. The base descriptor handles the common elements; this
 * constructor reads the persistence type, primary key class, primary key field and reentrant flag
 * as text, then collects the cmp-field children. The boolean queries interpret those stored
 * strings on each call.
 */
package com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime;

import com.hp.mw.common.xml.DomUtils;

import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Element;

public class EntityDescriptor extends DeploymentDescriptor implements
	IDDConstants {
    Hashtable m_cmpFields = new Hashtable();

    String m_persistenceType;

    String m_primaryKeyClass;

    String m_reentrant;
    
    String m_primaryKeyField;

    EntityDescriptor(Element bean) {
	super(bean);
	this.m_persistenceType = DomUtils.getTextFromTagName(bean,
		"persistence-type");
	this.m_primaryKeyClass = DomUtils.getTextFromTagName(bean,
		"prim-key-class");
	this.m_reentrant = DomUtils.getTextFromTagName(bean, "reentrant");
        this.m_primaryKeyField = DomUtils.getTextFromTagName(bean,
                "primkey-field");
	loadCmpFields(bean);
    }

    public int getEjbType() {
	return 0;
    }

    /**
     * Collects cmp-field elements only when persistence-type is exactly "Container". They are
     * keyed by field name in a Hashtable, so a repeated name keeps the last one and enumeration
     * order is not document order.
     */
    protected void loadCmpFields(Element bean) {
	if (isContainerManaged()) {
	    Enumeration eCmpFields = DomUtils.getChildrenWithTagName(bean,
		    "cmp-field");
	    if (eCmpFields != null) {
		while (eCmpFields.hasMoreElements()) {
		    Element cmpField = (Element) eCmpFields.nextElement();
		    CmpField saCmpField = new CmpField(cmpField);
		    m_cmpFields.put(saCmpField.getFieldName(), saCmpField);
		}
	    }
	}
    }

    public String getPersistenceType() {
	return this.m_persistenceType;
    }

    /**
     * This method and isBeanManaged both compare case-sensitively. A missing value, or any other
     * value such as "container", makes both return false.
     */
    public boolean isContainerManaged() {
	boolean result = false;
	String type = getPersistenceType();
	if (type != null) {
	    result = type.equals("Container");
	}
	return result;
    }

    public boolean isBeanManaged() {
	boolean result = false;
	String type = getPersistenceType();
	if (type != null) {
	    result = type.equals("Bean");
	}
	return result;
    }

    public String getPrimaryKeyClass() {
	return this.m_primaryKeyClass;
    }

    /**
     * Only the exact text "True" yields true. "False", a missing element or any other spelling
     * yields false.
     */
    public boolean isReentrant() {
	boolean result = false;
	if (this.m_reentrant != null) {
	    if (this.m_reentrant.equals("True")) {
		result = true;
	    } else {
		if (this.m_reentrant.equals("False")) {
		    result = false;
		}
	    }
	}
	return result;
    }

    public boolean hasCmpFields() {
	return m_cmpFields.size() > 0;
    }

    public Enumeration getCmpFieldNames() {
	return m_cmpFields.keys();
    }

    public Enumeration getCmpFields() {
	return m_cmpFields.elements();
    }

    public CmpField getCmpField(String name) {
	return (CmpField) m_cmpFields.get(name);
    }

    public String getPrimaryKeyField() {
        return m_primaryKeyField;
    }    
}
