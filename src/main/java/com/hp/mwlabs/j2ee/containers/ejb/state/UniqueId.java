package com.hp.mwlabs.j2ee.containers.ejb.state;

import java.util.Date;

/**
 * Used to provide a unique but sequential identifier in 64 bits.
 * No inter-JVM concurrency is available.
 */
public class UniqueId
{
    //
    // The base reference time of Feb 1, 1999.
    //
    
    private static long m_baseId = (new Date (99, 1, 1)).getTime ();
    
    //
    // The next available identifier.
    //
    
    private static long m_nextId = System.currentTimeMillis() - m_baseId;

    /**
     * Gets the next unique value.
     * 
     * @return The next unique value.
     */    
    public synchronized long get ()
    {
        synchronized (UniqueId.class)
        {
        // Grab the number.
        long id = m_nextId;
        
        // See if we need to wait for the ID to catch up to reality.
        long wait = m_nextId - (System.currentTimeMillis () - m_baseId);
        // If ids have run ahead of the milliseconds elapsed since the base, the call sleeps to
        // catch up. For example, next id 1000 with 995 ms elapsed sleeps 5 ms. An interrupt ends
        // the sleep early without error.
        if (wait > 0) // Don't wait if a negative value (-/+)
        {
            try
            {
                Thread.sleep (wait); // Wait until ID catches up to reality.
            }
            catch (InterruptedException ex)
            { // Do nothing.
            } // try
        } // if    
        
        // Bump index up to next number.
        ++m_nextId;
    
        // The counter is static, so all instances draw from one sequence. The value returned is
        // the one before the increment.
        return id;
        } // synchronized
    }
    
    /**
     * Books a range of unique values.
     * 
     * @param books
     *            Number of ids to book.
     * @return The base of the booked range.
     */    
    public synchronized long get (int books)
    {
        synchronized (UniqueId.class)
        {
        // Grab the number.
        long id = m_nextId;
        
        // See if we need to wait for the ID to catch up to reality.
        long wait = m_nextId - (System.currentTimeMillis () - m_baseId);
        if (wait > 0) // Don't wait if a negative value (-/+)
        {
            try
            {
                Thread.sleep (wait); // Wait until ID catches up to reality.
            }
            catch (InterruptedException ex)
            { // Do nothing.
            } // try
        } // if    
        
        // Bump index up to next number.
        m_nextId = m_nextId + books;
    
        // The caller owns id through id + books - 1. Booking 10 from 500 reserves 500 to 509, and
        // the next id is 510.
        return id;
        } // synchronized
    }      
}
