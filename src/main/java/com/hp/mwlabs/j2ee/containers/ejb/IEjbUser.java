package com.hp.mwlabs.j2ee.containers.ejb;

import java.security.Principal;

/**
 * This interface is used to associate a user with an ejb session
 */
public interface IEjbUser
{
    Principal getUser();
    /**
     * The boolean result lets an implementation refuse the principal, so callers should check it.
     */
    boolean setUser(Principal principal);  
}
