package com.hp.mwlabs.j2ee.containers.ejb.transport.corba;

import com.hp.mwlabs.j2ee.Application;
import com.hp.mwlabs.j2ee.corba.EJBObjectID;

/**
 * Identifier for stateful session beans.
 */
public class StatefulSessionObjectID extends EJBObjectID
{



    /**
     * The session key that the stateful locator hands to the home to find the session for a
     * request.
     */
    private String m_uuid = null;



    /**
     * Construct the object identifier with the given values.
     *
     * @param application Application associated with this object identifier.
     * @param ejbName EJB name associated with this identifier.
     * @param uuid Stateful session key associated with this object identifier.
     */ 
    public StatefulSessionObjectID( Application application,
                                    String ejbName,
                                    String uuid )
    {
        super( application, ejbName );
        // The uuid is stored as given; it is not checked for null or empty here.
        m_uuid = uuid;
    }



    /**
     * Returns the stateful session key associated with this stateful session object
     * identifier.
     */
    public String getUuid()
    {
        return m_uuid;
    }

}
