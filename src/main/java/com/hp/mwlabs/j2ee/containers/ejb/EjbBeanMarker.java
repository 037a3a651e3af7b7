package com.hp.mwlabs.j2ee.containers.ejb;

/**
 * EjbBeanMarker is just a marker interface for container EJB instances.
 */
public interface EjbBeanMarker {
}
