/*
 * Stores objects under generated or caller-supplied string keys, with reads, writes, removals and
 * clearing done while holding the map's lock.
 */
package com.hp.mwlabs.j2ee.containers.ejb;

import java.util.Collection;
import java.util.HashMap;

public class UniqueObjectHash {

	private HashMap m_hash = new HashMap();

    /**
     * Starts one above Long.MIN_VALUE; store wraps it from Long.MAX_VALUE - 1 back to this value,
     * so neither Long.MIN_VALUE nor Long.MAX_VALUE is ever used.
     */
    private long m_keyCount= -9223372036854775807L;

    public UniqueObjectHash()
    {
    }

    /**
        Inserts the object into the hash table and returns the key needed to access the object.
        @param object Object to be inserted into the hash table
    **/
    
    public String store(Object object)
    {
        return store(object, null); 
    }

    public String store(Object object, String keySubelement)
    {
        synchronized (m_hash)
        {
            synchronized(this)
            {
                if (m_keyCount == 9223372036854775806L)
                    m_keyCount = -9223372036854775807L;
                else
                    m_keyCount++;
            }

            String key = null;
            if (keySubelement != null) {
                // The key joins the counter, the object's toString, the optional subelement and
                // the current time in milliseconds; for example counter 5, object text A and time
                // 1000 give 5A1000.
                key = new String(m_keyCount + object.toString() + keySubelement + System.currentTimeMillis());
            } else {
                key = new String(m_keyCount + object.toString() + System.currentTimeMillis());
            }
            m_hash.put(key,object);

            return key;
        }
    }

    public void putByKey (String key, Object object) {
        synchronized (m_hash)
        {
            m_hash.put(key,object);
        }
    }

    public Object retrieve(String key)
    {
        synchronized (m_hash)
        {
            // Removes and returns the entry, or null if the key is absent.
            return m_hash.remove(key);
        }
    }

    public Object get(String key)
    {
        synchronized (m_hash)
        {
            return m_hash.get(key);
        }
    }
    /**
     * Returns a collection of all values in the hash.
     */
    protected Collection getValues()
    {
        // Returns HashMap's live values view, which reflects later changes to the map.
        return m_hash.values();
    }

    void flush()
    {
        synchronized (m_hash)
        {
            m_hash.clear(); 
        }
    }
}
