package com.hp.mwlabs.j2ee.containers.ejb;

public class SessionEjbMetaData extends EjbMetaData 
{
	/**
	* Session beans have no primary key class
	*/
	public Class getPrimaryKeyClass() {
		// Always throws an unchecked exception, because a session bean has no primary key class.
		throw new RuntimeException("No primary key class for a session bean.");
	}
}
