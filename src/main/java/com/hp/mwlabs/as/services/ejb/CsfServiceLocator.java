/*
 * Looks up services by name in the service context given at construction.
 */
package com.hp.mwlabs.as.services.ejb;

import com.hp.mw.csf.ServiceContext;
import com.hp.mw.csf.ServiceException;
import com.hp.mwlabs.j2ee.containers.ejb.services.ServiceLocator;

public class CsfServiceLocator implements ServiceLocator {


    private ServiceContext m_serviceContext = null;

    public CsfServiceLocator( ServiceContext context ) {
	m_serviceContext = context;
    }


    public Object lookup( String name ) {
	Object obj = null;
	
	try { 

	    obj = m_serviceContext.acquireService( name );
	} catch ( ServiceException se ) {

	    // A ServiceException is swallowed, so callers see null instead of an exception when
	    // acquisition fails.
	    return null;
	}

	return ( obj );
    } //public Object lookup( String name ) 
} //public class CsfServiceLocator implements ServiceLocator
