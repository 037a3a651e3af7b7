package com.hp.mwlabs.j2ee.containers.ejb.services;

import com.hp.mw.security.RoleCallback;
import com.hp.mwlabs.j2ee.containers.ejb.util.EjbMethodKey;

import java.security.Principal;

import javax.security.auth.Subject;

/**
 * This interface exposes higher level security services which the container
 * may need to use.
 *
 */
public interface SecurityManager
{


/**
 * Returns true if the subject may invoke the method identified by methodKey, with roles obtained
 * through the callback.
 */
boolean
isAuthorized( Subject subject,
              RoleCallback roleCallback,
              EjbMethodKey methodKey );



/**
 * Checks the subject against a list of role names instead of a method key.
 */
boolean
isAuthorized( Subject subject, String[] acceptedRoles );



/**
 * Returns true if the subject holds the named role.
 */
boolean
isCallerInRole(Subject subject, String roleName);




/**
 * Returns a named "container" Subject.
 */
Subject
getSubject(String name);



/**
 * Gets this servers default security Subject. If none has been set then a
 * new default Subject will be set and returned based on the default login
 * associated to this implementation.
 * 
 * @return The Subject which represents the server's default authenticated
 * subject.
 */
Subject
getDefaultSubject();




/**
 * 
 * Gets the authenticated Subject associated with the passed <code>role</code>
 * 
 * @param role The role's identifying name
 * @return The associated or newly created Subject which may be used
 *         for any operation which requires a real Subject.
 */
Subject
getSubjectForRole(String role);




/**
 * Returns the primary principal used by the implmentation to 
 * execute container work.
 * 
 * @param subject
 * @return 
 */
Principal
getPrincipal(Subject subject);


} // EOF interface SecurityManager
