package com.hp.mwlabs.j2ee.containers.ejb.services;

/**
 *
 * This interface is used to ensure that the correct ClassLoader is loaded
 * by the Thread when calling other applications. If a reference to a 
 * different application's class is needed then the calling application's
 * ClassLoader is needed to be set.
 *
 */
public interface ApplicationClassLoaderManager
{
} // EOF interface ApplicationClassLoaderManager
