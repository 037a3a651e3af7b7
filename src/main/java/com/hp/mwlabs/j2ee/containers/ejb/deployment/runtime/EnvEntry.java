/*
 * Holds one env-entry element from a deployment descriptor as four strings. They are read once at
 * construction through DomUtils and exposed through the container-level EnvEntry interface.
 */
package com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime;

import com.hp.mw.common.xml.DomUtils;

import java.io.Serializable;

import org.w3c.dom.Element;

public class EnvEntry implements IDDConstants, Serializable, com.hp.mwlabs.j2ee.containers.deployment.EnvEntry {
    String m_description;

    String m_envEntryName;

    String m_envEntryType;

    String m_envEntryValue;
    
    /**
     * Leaves every field null. Only code in this package can create or fill such an entry, since
     * the fields and constructors are package-private.
     */
    EnvEntry() {
    }

    EnvEntry(Element entry) {
	this.m_description = DomUtils.getTextFromTagName(entry, "description");
	this.m_envEntryName = DomUtils.getTextFromTagName(entry,
	        "env-entry-name");
	this.m_envEntryType = DomUtils.getTextFromTagName(entry,
	        "env-entry-type");
	this.m_envEntryValue = DomUtils.getTextFromTagName(entry,
	        "env-entry-value");
    }

    public String getDescription() {
	return this.m_description;
    }

    public String getEnvEntryName() {
	return this.m_envEntryName;
    }

    public String getEnvEntryType() {
	return this.m_envEntryType;
    }

    public String getEnvEntryValue() {
	return this.m_envEntryValue;
    }
}
