package com.hp.mwlabs.j2ee.containers.ejb;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * SerializableEnumeration provides a serializable implementations
 * of java.util.Enumeration
 */
public class SerializableEnumeration
    implements Enumeration, Serializable
{
    private Vector vector;
    /**
     * The index only moves forward and is never reset, so each enumeration gives one pass.
     */
    private int index = 0;

    /**
     * Leaves the vector null, so hasMoreElements throws NullPointerException until a vector is
     * present.
     */
    public SerializableEnumeration() {}

    public SerializableEnumeration (Vector vector)
    {        
        // The vector is shared, not copied, so later changes to it show up in the enumeration.
        this.vector = vector;
    }

    /**
     * Returns true if more elements are accessible. The elements
     * are gleened from the vector passed to the constructor.
     * 
     * @return boolean
     */
    public boolean hasMoreElements()
    {
        return ( index < vector.size() );
    }

    /**
     * Returns the next element in the vector.
     * @return Object
     * @throws NoSuchElementException.
     */
    public Object nextElement()
    {
        if (hasMoreElements()) {
            Object object = vector.elementAt(index);
            index++;
            return object;
        } 
        throw new NoSuchElementException();
    }
         
}
