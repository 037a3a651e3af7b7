package com.hp.mwlabs.j2ee.containers.ejb.state;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A streams and files based implementation of state storage.
 */
public class StateStore implements IStateStore
{
    //
    // The store root directory.
    //
    protected String m_storeRoot = ".";
    //
    // Used for the hash folder path.
    //
    protected int m_hashSize = 1024;
    //
    // Used as the store id.
    //
    protected UniqueId m_storeId = new UniqueId ();
    //
    // Used to uniquify temp names.
    //
    protected UniqueId m_tempId = new UniqueId ();
    //
    // The reusable temp directory.
    //
    protected File m_tempDir = null;
    //
    // The suffix appended to tags and the temp directory name (the JMX port).
    //
    protected String m_port = System.getProperty ("com.hp.cmdline.jmxport");
    
    /**
     * Constructor.
     * 
     * @param storeRoot
     *            Root path to use for the store.
     */
    public StateStore (String storeRoot)
    {
        // The port suffix comes from a system property. If it is unset, StringBuffer appends
        // "null", so the temp directory becomes "tempnull" and every tag ends in "null".
        m_storeRoot = storeRoot;
        
        // Builds the temp directory path.
        String p = new StringBuffer ().
            append ("temp").
            append (m_port).
            toString ();             
        
        // For a root of "/s" and a port of "9000", the temp directory is "/s/temp9000".
        m_tempDir = new File (m_storeRoot, p);
        
        // Creates the directory.
        if (!m_tempDir.exists ())
            m_tempDir.mkdirs ();        
    }
    
    /**
     * @see IStateStore#init()
     */
    public boolean init ()
    {
        return true;
    }

    /**
     * @see IStateStore#done()
     */
    public boolean done ()
    {
        return true;
    }

    /**
     * @see IStateStore#create(String, String, Object)
     */
    public String create (String handle, String tag, Object obj)
    {
        // A null handle gets a fresh id from m_storeId, which is shared with m_tempId through
        // UniqueId's static counter.
        if (handle == null)
            handle = Long.toString (m_storeId.get ());
    
        // Adds the port to the tag.
        tag = new StringBuffer ().append (tag).append (m_port).toString ();
        
        // Builds the object tag.
        String t = buildTag (handle, tag);
    
        // Gets the hashed folder path.
        File p = buildDir (t);
          
        // The object is written to a temp file and only then renamed into place. If writing
        // throws, the rename is skipped and null is returned.
        try
        {
            File tmpf = null;
            File objf = null;
            DataOutputStream o = null;
            
            // Creates a temp file.
            tmpf = new File (m_tempDir, Long.toString (m_tempId.get ()));
            o = new DataOutputStream (new FileOutputStream (tmpf));
         
            // Writes the object.
            try
            {
                ObjectStream.writeObj (o, obj);
            }
            catch (IOException e)
            {
                // Closes the stream and drops the partial temp file.
                o.close ();
                tmpf.delete ();
                throw e;
            }
            
            // Flushes and closes the stream.
            o.flush ();
            o.close ();
            o = null;
            
            // Gets the unique file.
            objf = new File (p, t);
            
            // If a file already exists for this handle and tag, fresh handles are drawn until a
            // free name is found. The returned handle can therefore differ from the one passed in.
            while (objf.exists ())
            {
                handle = Long.toString (m_storeId.get ());
                t = buildTag (handle, tag);
                p = buildDir (t);
                
                objf = new File (p, t);
            }
            
            // Moves the temp file to its unique location.
            if (!tmpf.renameTo (objf))
            {
                tmpf.delete ();
                handle = null;
            }
        }
        catch (IOException ioe)
        {
            handle = null;
        }
        
        return handle;
    }

    /**
     * @see IStateStore#update(String, String, Object)
     */
    public String update (String handle, String tag, Object obj)
    {
        // Adds the port to the tag.
        tag = new StringBuffer ().append (tag).append (m_port).toString ();
        
        // Builds the object tag.
        String t = buildTag (handle, tag);
    
        // Gets the hashed folder path.
        File p = buildDir (t);
          
        // No check is made that the entry exists, so update writes the file whether or not create
        // ran first.
        try
        {
            File tmpf = null;
            File objf = null;
            DataOutputStream o = null;
            
            // Creates a temp file.
            tmpf = new File (m_tempDir, Long.toString (m_tempId.get ()));
            o = new DataOutputStream (new FileOutputStream (tmpf));
         
            // Writes the object.
            try
            {
                ObjectStream.writeObj (o, obj);
            }
            catch (IOException e)
            {
                // Closes the stream and drops the partial temp file.
                o.close ();
                tmpf.delete ();
                throw e;
            }
            
            // Flushes and closes the stream.
            o.flush ();
            o.close ();
            o = null;
            
            // Gets the file.
            objf = new File (p, t);

            // Deletes the existing file.
            objf.delete ();
            
            // Moves the temp file to its place.
            if (!tmpf.renameTo (objf))
            {
                tmpf.delete ();
                handle = null;
            }
        }
        catch (IOException ioe)
        {
            handle = null;
        }
        
        return handle;
    }

    /**
     * @see IStateStore#updateBytes(String, String, byte[])
     */
    public String updateBytes (String handle, String tag, byte[] bytes)
    {
        // Adds the port to the tag.
        tag = new StringBuffer ().append (tag).append (m_port).toString ();
        
        // Builds the object tag.
        String t = buildTag (handle, tag);
    
        // Gets the hashed folder path.
        File p = buildDir (t);
          
        try
        {
            File tmpf = null;
            File objf = null;
            FileOutputStream o = null;
            
            // Creates a temp file.
            tmpf = new File (m_tempDir, Long.toString (m_tempId.get ()));
            // The bytes are written raw, with no length prefix. Entries written here must be read
            // with queryBytes or deleteBytes, not with query or delete, and the reverse also
            // holds.
            o = new FileOutputStream (tmpf);
         
            // Writes the bytes.
            try
            {
                o.write (bytes);
            }
            catch (IOException e)
            {
                // Closes the stream and drops the partial temp file.
                o.close ();
                tmpf.delete ();
                throw e;
            }
            
            // Flushes and closes the stream.
            o.flush ();
            o.close ();
            o = null;
            
            // Gets the file.
            objf = new File (p, t);

            // Deletes the existing file.
            objf.delete ();
            
            // Moves the temp file to its place.
            if (!tmpf.renameTo (objf))
            {
                tmpf.delete ();
                handle = null;
            }
        }
        catch (IOException ioe)
        {
            handle = null;
        }
        
        return handle;
    }

    /**
     * @see IStateStore#query(String, String)
     */
    public Object query (String handle, String tag)
    {
        // Adds the port to the tag.
        tag = new StringBuffer ().append (tag).append (m_port).toString ();
        
        // Builds the object tag.
        String t = buildTag (handle, tag);
    
        // Gets the hashed folder path.
        File p = buildDir (t);
        
        Object o = null;
        
        try
        {
            // Gets the file.
            File objf = new File (p, t);
            
            // A missing file returns null, which looks the same as a stored null or a read
            // failure.
            if (objf.exists ())
            {
                // Gets the object stream.
                DataInputStream i = new DataInputStream (new FileInputStream (objf));
                
                // Reads the bytes.
                try
                {
                    o = ObjectStream.readObj (i);
                }
                finally
                {
                    // Closes the stream.
                    i.close ();
                }
            }
        }
        catch (IOException ioe)
        {
            o = null;
        }
        
        return o;        
    }

    /**
     * @see IStateStore#queryBytes(String, String)
     */
    public byte[] queryBytes (String handle, String tag)
    {
        // Adds the port to the tag.
        tag = new StringBuffer ().append (tag).append (m_port).toString ();
        
        // Builds the object tag.
        String t = buildTag (handle, tag);
    
        // Gets the hashed folder path.
        File p = buildDir (t);
        
        byte [] ba = null;
        
        try
        {
            // Gets the file.
            File objf = new File (p, t);
            
            // The array is sized to the whole file length, since updateBytes stores no length
            // prefix.
            if (objf.exists ())
            {
                // Allocates an array for the data.
                ba = new byte [(int) objf.length ()];
                
                // Gets the object stream.
                FileInputStream i = new FileInputStream (objf);
                
                // Reads the bytes.
                try
                {
                    new DataInputStream (i).readFully (ba);
                }
                finally
                {
                    // Closes the stream.
                    i.close ();
                }
            }
        }
        catch (IOException ioe)
        {
            ba = null;
        }
        
        return ba;        
    }
    
    /**
     * @see IStateStore#delete(String, String, ClassLoader)
     */
    public Object delete (String handle, String tag, ClassLoader loader)
    {
        // Adds the port to the tag.
        tag = new StringBuffer ().append (tag).append (m_port).toString ();
        
        // Builds the object tag.
        String t = buildTag (handle, tag);
    
        // Gets the hashed folder path.
        File p = buildDir (t);
        
        Object o = null;
        
        try
        {
            // Gets the file.
            File objf = new File (p, t);
            
            // The file is deleted only after the object has been read. If reading throws, the
            // entry stays in place and null is returned.
            if (objf.exists ())
            {
                // Gets the object stream.
                DataInputStream i = new DataInputStream (new FileInputStream (objf));
                
                // Reads the bytes.
                try
                {
                    o = ObjectStream.readObj (i, loader);
                }
                finally
                {
                    // Closes the stream.
                    i.close ();
                }
                
                // Deletes the object entry.
                objf.delete ();
            }
        }
        catch (IOException ioe)
        {
            o = null;
        }
        
        return o;
    }
    
    /**
     * @see IStateStore#deleteBytes(String, String)
     */
    public byte[] deleteBytes (String handle, String tag)
    {
        // Adds the port to the tag.
        tag = new StringBuffer ().append (tag).append (m_port).toString ();
        
        // Builds the object tag.
        String t = buildTag (handle, tag);
    
        // Gets the hashed folder path.
        File p = buildDir (t);
        
        byte [] ba = null;
        
        try
        {
            // Gets the file.
            File objf = new File (p, t);
            
            // The file is deleted only after its bytes have been read. If reading throws, the
            // entry stays in place.
            if (objf.exists ())
            {
                // Allocates an array for the data.
                ba = new byte [(int) objf.length ()];
                
                // Gets the object stream.
                FileInputStream i = new FileInputStream (objf);
                
                // Reads the bytes.
                try
                {
                    new DataInputStream (i).readFully (ba);
                }
                finally
                {
                    // Closes the stream.
                    i.close ();
                }
                
                // Deletes the object entry.
                objf.delete ();
            }
        }
        catch (IOException ioe)
        {
            ba = null;
        }
        
        return ba;        
    }

    /**
     * @see IStateStore#clear()
     */
    public void clear ()
    {
        // Not implemented; stored entries are left in place.
    }
    
    //
    // Utility methods.
    //
    
    /**
     * Builds the tag for an object in concatenated form.
     * 
     * @param handle
     *            Client identifier to use for the object.
     * @param tag
     *            The tag for the object.
     * @return The concatenated tag for the object.
     */
    protected String buildTag (String handle, String tag)
    {
        // A handle of "42" and a tag of "cart9000" give "42.cart9000". A null handle gives the
        // prefix "null.".
        return new StringBuffer ().append (handle).append (".").append (tag).toString ();
    }

    /**
     * Builds the path to the directory where the object resides.
     * 
     * @param oid
     *            The object tag.
     * @return The object directory path.
     */
    protected File buildDir (String oid)
    {
        // Creates the hashed directory path.
        String p = Integer.toString (Math.abs (oid.hashCode ()) % m_hashSize);

        // Gets the directory.
        File f = new File (m_storeRoot, p);
        
        // Creates the directory.
        if (!f.exists ())
            f.mkdirs ();
        
        // The folder depends only on the tag's hashCode, so the same handle and tag always land in
        // the same folder. That is how query and delete find what create wrote. A hashCode of 5000
        // gives 5000 % 1024 = 904, so the folder is root/904.
        return f;
    }    

}
