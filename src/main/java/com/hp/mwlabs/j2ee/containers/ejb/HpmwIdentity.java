package com.hp.mwlabs.j2ee.containers.ejb;

import java.security.Identity;

/**
 *	This class represents an Identity in a programmatic login.
 *	Identity extends Principal and acts as an abstraction for an entity's identity such as:
 *	o a corporate identity (ID #, email address, ...)
 *	o a login ID
 *
 *	This class also does not store any other identifying credentials such as passwords.
 */
public class HpmwIdentity extends Identity {


    /********************************************************************************************
     * Constructors
     ********************************************************************************************
	 * @param nm
	 */
	public HpmwIdentity(String nm) {
        // All state lives in java.security.Identity, which the platform deprecates. This class
        // adds only a constructor that takes a name.
        super(nm);
    }
}
