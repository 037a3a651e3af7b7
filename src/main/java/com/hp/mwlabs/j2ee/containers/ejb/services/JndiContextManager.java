package com.hp.mwlabs.j2ee.containers.ejb.services;

import com.hp.mwlabs.j2ee.containers.ejb.EjbHome;
import com.hp.mwlabs.j2ee.containers.ejb.mdb.MessageEjbBean;

public 
interface JndiContextManager
/*
 * Defines the operations by which an EJB container
 * sets / unsets the management of a naming context.
 *
 * Some users or policies may dictate the management of the
 * operating system's name spaces.
 * 
 * The Container's classes will utilize these class before / after 
 * they are about to enter application code. 
 */
{  

/**
 * Each setContext is meant to pair with the matching unsetContext for the same home or message
 * bean, around entry into application code.
 */
public
void
setContext( EjbHome home );



public
void
setContext( MessageEjbBean mdb );



public
void
unsetContext( EjbHome home );



public
void
unsetContext( MessageEjbBean mdb );
  

} // EOF Interface JndiContextManager
