package com.hp.mwlabs.j2ee.containers.ejb.persistence.vxml;

import java.util.Collection;
import java.util.Hashtable;

/**
 * Persistence operations on IPersistable objects. Every method reports failure as the unchecked
 * vxml PersistenceException.
 */
public interface IPersistenceManager
{
	/**
	 * Inserts a new VxmlEntity object into the persistence store.
	 * @param obj IPersistable 
	*/
	public void insert(IPersistable obj)
		throws PersistenceException;

	/**
	 * Similar to insert() except that it is used to insert related 
	 * Entities into the data store
	 * @param obj IPersistable
	*/
	public void insertRelated(IPersistable obj)
		throws PersistenceException;

	/**
	 * Updates the VxmlEntity to persistence store
	 * @param obj the entity to update
	*/
	public void update(IPersistable obj)
		throws PersistenceException;

	/**
	 * This method is used to update related entity
	 * @param obj the entity to update
	*/
	public void updateRelated(IPersistable obj)
		throws PersistenceException;

	/**
	 * Delete the entity from the persistence store
	 * @param obj the entity to delete
	*/
	public void delete(IPersistable obj)
		throws PersistenceException;

	/**
	 * This method is used to run a custom query
	 * @param codeName the class name of the query
	 * @param obj  the entity containing the search fields
	*/
	public void execute(String codeName, IPersistable obj)
		throws PersistenceException;

	/**
	 * Deletes the related entities
	 * @param obj the entity
	*/
	public void deleteRelated(IPersistable obj)
		throws PersistenceException;

	/**
	 * Finds an object that is update to date in the persistence store
	 * and returns that object
	 * @param obj the entity to find
	*/
	public IPersistable find(IPersistable obj)
		throws PersistenceException;

	/**
	 * This method takes in a query object(string) and returns a
	 * collection of the search entities that matches the query 
	 * @param qName
	 * @param obj
	*/
	public Collection query(String qName, IPersistable obj)
		throws PersistenceException;

	/**
	 * This method takes in a query object(string) and the search
	 * parameters and returns a collection of entities based on the 
	 * query and the search parameters
	 * @param qName
	 * @param pVals
	 * @param resultClass
	*/
	public Collection query(
		String qName,
		Hashtable pVals,
		Class resultClass)
		throws PersistenceException;
	
	/**
	 * Associates an XML element name with a class and returns a Class.
	 */
	public Class addElementToClassMapping(String elementName, Class aClass);

}
