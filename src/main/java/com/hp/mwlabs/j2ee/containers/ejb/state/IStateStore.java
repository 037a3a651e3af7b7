package com.hp.mwlabs.j2ee.containers.ejb.state;

/**
 * Defines the methods needed to have persistence/retrieval of state information for a client.
 */
public interface IStateStore
{
    /**
     * Initialize the object.
     * 
     * @return true if successful; otherwise, false.
     */
    public boolean init ();

    /**
     * Terminate the object.
     * 
     * @return true if successful; otherwise, false.
     */
    public boolean done ();

    /**
     * Creates an entry in the store for an object.
     * 
     * @param handle
     *            Handle to use for the entry; can be null if one should be assigned.
     * @param tag
     *            Tag to use for the entry.
     * @param obj
     *            Object to store.
     * @return The handle used for the entry; null if failed.
     */
    public String create (String handle, String tag, Object obj);
    
    /**
     * Updates an entry in the store for an object.
     * 
     * @param handle
     *            Handle to use for the entry.
     * @param tag
     *            Tag to use for the entry.
     * @param obj
     *            Object to store.
     * @return The handle used for the entry; null if failed.
     */
    public String update (String handle, String tag, Object obj);

    /**
     * Updates an entry in the store for a set of bytes.
     * 
     * @param handle
     *            Handle to use for the entry.
     * @param tag
     *            Tag to use for the entry.
     * @param bytes
     *            Bytes to store.
     * @return The handle used for the entry; null if failed.
     */
    public String updateBytes (String handle, String tag, byte[] bytes);

    /**
     * Retrieves an entry from the store for an object.
     * 
     * @param handle
     *            Handle to use for the entry.
     * @param tag
     *            Tag to use for the entry.
     * @return The object or null if not present.
     */
    public Object query (String handle, String tag);

    /**
     * Retrieves an entry from the store for a set of bytes.
     * 
     * @param handle
     *            Handle to use for the entry.
     * @param tag
     *            Tag to use for the entry.
     * @return The bytes or null if not present.
     */
    public byte [] queryBytes (String handle, String tag);

    /**
     * Deletes an entry from the store for an object.
     * 
     * @param handle
     *            Handle to use for the entry.
     * @param tag
     *            Tag to use for the entry.
     * @param loader the class loader to use
     * @return The object or null if not present.
     */
    public Object delete (String handle, String tag, ClassLoader loader);
    
    /**
     * Deletes an entry from the store for a set of bytes.
     * 
     * @param handle
     *            Handle to use for the entry.
     * @param tag
     *            Tag to use for the entry.
     * @return The bytes or null if not present.
     */
    public byte [] deleteBytes (String handle, String tag);
    
    /**
     * Deletes all entries in the store.
     */
    public void clear ();
}
