/*
 * Declares handlers that take a parsed DOM Document, with or without an extra parameter
 * collection, and return a Collection.
 */
package com.hp.mwlabs.j2ee.containers.ejb.persistence.vxml;

import java.util.Collection;

import org.w3c.dom.Document;

public interface IXMLOutputHandler 
{
	public Collection handleDocument(Document d) throws PersistenceException;

	public Collection handleDocument(Document d, Collection parms)
		throws PersistenceException;
}
