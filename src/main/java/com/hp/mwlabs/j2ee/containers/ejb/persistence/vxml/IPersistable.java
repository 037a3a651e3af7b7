package com.hp.mwlabs.j2ee.containers.ejb.persistence.vxml;

/**
 * A marker interface that identifies whether an object can be persisted.
 */
public interface IPersistable
{
}
