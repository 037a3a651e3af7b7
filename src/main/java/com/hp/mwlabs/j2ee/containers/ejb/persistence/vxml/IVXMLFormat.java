package com.hp.mwlabs.j2ee.containers.ejb.persistence.vxml;

import java.util.Enumeration;

import org.w3c.dom.Node;

/**
 * A format populates itself from a DOM node and renders itself as XML text or as a Node. Failures
 * are reported as PersistenceException.
 */
public interface IVXMLFormat
{
	/**
	*getDocType
	*/
	public String getDocType();

	/**
	*getDocMethod
	*/
	public String getDocMethod();

	/**
	*fromNode
	* @param parent the node in the dom to populate from
	*/
	public void fromNode(Node parent) throws PersistenceException;
	/**
	* getXML
	*/
	public String getXML() throws PersistenceException;

	/**
	* getNode
	*/
	public Node getNode() throws PersistenceException;

	/**
	* getXMLBody
	*/
	public String getXMLBody() throws PersistenceException;

	/**
	* getInserted
	*/
	public Enumeration getInserted() throws PersistenceException;

	/**
	* getUpdated
	*/
	public Enumeration getUpdated() throws PersistenceException;

	/**
	* getDeleted
	*/
	public Enumeration getDeleted() throws PersistenceException;
	
	/**
	 * Builds XML text relative to another format instance.
	 */
	public String getUpdateXML(IVXMLFormat aFormat) throws PersistenceException;
	
}
