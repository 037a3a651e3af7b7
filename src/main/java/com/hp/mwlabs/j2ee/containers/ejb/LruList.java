package com.hp.mwlabs.j2ee.containers.ejb;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * This class lists is used to store contents of an LRU list
 * In practice, the obejcts are stored in a java.util.LinkedList in the order
 * in which access to the object has taken place (most recently used first)
 */
public class LruList implements Serializable
{
    /**
     * The head of the list is the most recently used object and the tail is the least. Every
     * mutator locks this list, so a caller that holds the same monitor while iterating blocks all
     * changes.
     */
    private LinkedList m_list = new LinkedList();

    /**
     * Default construstor
     */
    public LruList()
    {
    }
   /**
    * Called when a new object is to be created on the LruList. 
    * By default this places the object at the Mru position
    * @param object The object to be created (placed at the mru position)
    */
    public void addNewObject(Object object)
    {
        synchronized(m_list)
        {
            m_list.addFirst(object);
        }
    }
    
    /**
     * This method makes the object passed to the 'mru' position.
     * @param object The object to be made most recently used.
     */
    public void makeMru(Object object)
    {
        synchronized(m_list)
        {
            // remove() matches with equals and drops only the first match. An object not yet in
            // the list is simply added at the head.
            m_list.remove(object);
            m_list.addFirst(object);
        }
    }
    
    /**
     * This method gets the least recently used object in the list
     * @return The least recently used object 
     */
    public Object getLru()
    {
        synchronized(m_list)
        {
            // Throws NoSuchElementException when the list is empty.
            return m_list.getLast();
        }
    }
    
    /**
     * This removes an object from the LRU list
     * @param object The object to be removed
     */
    public void remove(Object object)
    {
        synchronized(m_list)
        {
            m_list.remove(object);
        }
    }

        
    /**
     * Returns the live list, not a copy. Its monitor is the lock callers must hold while they walk
     * an iterator.
     */
    public LinkedList getLinkedList()
    {
        return m_list;
    }
    
    /**
     * Iterator positioned after the least recently used object, to be walked with previous()
     */
    public ListIterator getLruIterator()
    {
        // Example: with size 3 the cursor starts after index 2, so previous() yields the least
        // recently used object first. Changes made outside the iterator make it throw
        // ConcurrentModificationException.
        return m_list.listIterator(getLinkedList().size());
    }
    
    public ListIterator getMruIterator()
    {
        return m_list.listIterator();
    }


}
