/*
 * Installs and removes a per-thread naming context around calls into an EJB home or message bean.
 * setContext pushes a layer for the object and sets the URL context provider property.
 * unsetContext pops the layer for the same object, so each set needs a matching unset.
 */
package com.hp.mwlabs.as.services.ejb;

import com.hp.mw.common.lang.ThreadContextManager;
import com.hp.mwlabs.common.naming.spi.url.URLContextProvider;
import com.hp.mwlabs.j2ee.containers.ejb.EjbHome;
import com.hp.mwlabs.j2ee.containers.ejb.mdb.MessageEjbBean;
import com.hp.mwlabs.j2ee.containers.ejb.services.JndiContextManager;

public class CsfJndiContextManager implements JndiContextManager
{
    public void setContext( EjbHome home )
    {
        ThreadContextManager.pushContextLayer( home );
        ThreadContextManager.setContextProperty( URLContextProvider.PROPERTY_NAME, home.getURLContextProvider() );
    }
    
    public void setContext( MessageEjbBean bean )
    {
        ThreadContextManager.pushContextLayer( bean );
        // A message bean serves as its own URL context provider, whereas a home supplies a
        // separate one.
        ThreadContextManager.setContextProperty( URLContextProvider.PROPERTY_NAME, bean );
    }
    
    public void unsetContext( EjbHome home )
    {
        ThreadContextManager.popContextLayer( home );
    }
    
    public void unsetContext( MessageEjbBean bean )
    {
        ThreadContextManager.popContextLayer( bean );
    }
}
