package com.hp.mwlabs.j2ee.containers.ejb.state;

import com.hp.mwlabs.common.io.AdaptableObjectInputStreamWithLoader;
import com.hp.mwlabs.common.io.AdaptableObjectOutputStream;
import com.hp.mwlabs.common.io.ObjectInputStreamAdapter;
import com.hp.mwlabs.common.io.ObjectOutputStreamAdapter;
import com.hp.mwlabs.j2ee.containers.ejb.ServiceRepository;
import com.hp.mwlabs.j2ee.containers.io.EJBStubReplacement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

/**
 * Utilities to read and write objects to/from byte streams.
 */
public class ObjectStream
{
    //
    // our output object stream adapter replaces EJB stubs with their
    // serializable replacements, using the ORB.
    //

    private static final ObjectOutputStreamAdapter OUTPUT_ADAPTER =
        new ObjectOutputStreamAdapter()
        {
            // Every object written through the stream passes here, so EJB stubs are swapped for
            // their serializable replacements using the ORB from ServiceRepository. replaceObject
            // may only throw IOException, so ClassNotFoundException is rewrapped; only its message
            // is kept.
            public Object replaceObject (Object o) throws IOException
            {
                try
                {
                    return EJBStubReplacement.getReplacement(o,
                        ServiceRepository.getORB());
                }
                catch (ClassNotFoundException e)
                {
                    throw new IOException(e.getMessage());
                }
            }
        };
        
    /**
     * Reads a generic object from an input stream.
     *  
     * @param in Stream to read from.
     * @return The bytes or null if none.
     */
    public static byte [] readObjBytes (DataInputStream in)
        throws java.io.IOException
    {
        // The record format is a 4-byte length followed by that many bytes, with -1 meaning null,
        // as writeObjBytes and writeObj produce. Any negative length returns null, and a length of
        // zero returns an empty array.
        byte [] ba = null;
        int sz = 0;
        
        try
        {
            // Reads the size of the data section.
            sz = in.readInt ();
            
            // Allocates a byte array.
            if (sz >= 0)
            {
                // The length read from the stream sizes the allocation directly, so a large value
                // can raise OutOfMemoryError, which is passed on to the caller unchanged.
                ba = new byte [sz];
                
                // Reads the data.
                in.readFully (ba);
            }
        }
        catch (java.io.IOException ioe)
        {
            throw ioe;
        }
        catch (OutOfMemoryError oome)
        {
            throw oome;
        }
        
        return ba;        
    } // readObjBytes
    
    /**
     * Reads an object from an input stream (using System classloader).
     *  
     * @param in Stream to read from.
     * @return The object or null if none.
     */
    public static Object readObj (DataInputStream in)
        throws java.io.IOException
    {
        // Classes are resolved only through the system class loader. Use the two-argument overload
        // when the stored classes come from another loader.
        return readObj (in, ClassLoader.getSystemClassLoader());
    }

    /**
     * Reads an object from an input stream
     *  
     * @param in Stream to read from.
     * @param myClassLoader the classloader to use
     * @return The object or null if none.
     */
    public static Object readObj (DataInputStream in, ClassLoader myClassLoader)
        throws java.io.IOException
    {
        ObjectInputStream ois = null;
        Object obj = null;
        
        try
        {
            // Reads the byte data.
            byte [] ba = readObjBytes (in);
            
            // A null record (negative length) yields null without opening an object stream.
            if (ba != null)
            {
                // Creates an object stream.
                ois = new AdaptableObjectInputStreamWithLoader (
                        new ByteArrayInputStream (ba), myClassLoader,
                        newObjectInputStreamAdapter(myClassLoader));
        
                // Reads the object.
                obj = ois.readObject ();
                
                // Closes the stream.
                ois.close ();
                ois = null;
                ba = null;
            }
        }
        catch (Exception e)
        {
            // Every failure, including ClassNotFoundException and the IOExceptions thrown by the
            // adapters, reaches the caller as an IOException that carries only the original's
            // toString.
            throw new java.io.IOException (e.toString ());
        }
        
        return obj;
    } // readObj
    
    /**
     * Reads an integer from an input stream.
     * 
     * @param in Stream to read from.
     * @return The object or null if none.
     */
    public static Integer readInt (DataInputStream in)
        throws java.io.IOException
    {
        // The cast sits outside readObj's catch, so a stored object of another type raises
        // ClassCastException, not IOException. The same applies to the other typed readers.
        return (Integer) readObj (in);
    }

    /**
     * Reads a long from an input stream.
     * 
     * @param in Stream to read from.
     * @return The object or null if none.
     */
    public static Long readLng (DataInputStream in)
        throws java.io.IOException
    {
        return (Long) readObj (in);
    }
    
    /**
     * Reads a float from an input stream.
     * 
     * @param in Stream to read from.
     * @return The object or null if none.
     */
    public static Float readFlt (DataInputStream in)
        throws java.io.IOException
    {
        return (Float) readObj (in);
    }
    
    /**
     * Reads a double from an input stream.
     * 
     * @param in Stream to read from.
     * @return The object or null if none.
     */
    public static Double readDbl (DataInputStream in)
        throws java.io.IOException
    {
        return (Double) readObj (in);
    }
    
    /**
     * Reads a boolean from an input stream.
     * 
     * @param in Stream to read from.
     * @return The object or null if none.
     */
    public static Boolean readBool (DataInputStream in)
        throws java.io.IOException
    {
        return (Boolean) readObj (in);
    }
    
    /**
     * Reads a string from an input stream.
     * 
     * @param in Stream to read from.
     * @return The object or null if none.
     */
    public static String readStr (DataInputStream in)
        throws java.io.IOException
    {
        return (String) readObj (in);
    }
    
    /**
     * Reads a vector from an input stream.
     * 
     * @param in Stream to read from.
     * @return The vector or null if none.
     */
    public static Vector readVec (DataInputStream in)
        throws java.io.IOException
    {
        return (Vector) readObj (in);
    }

    /**
     * Writes an array of bytes to an output stream.
     *  
     * @param out Stream write to.
     * @param bytes The array of bytes to write.  Can be null.
     */
    static public void writeObjBytes (DataOutputStream out, byte [] bytes)
        throws java.io.IOException
    {
        try
        {
            // A null array writes -1, which readObjBytes turns back into null. An empty array
            // writes 0 and reads back as an empty array, so the two stay distinct.
            if (bytes == null)
                out.writeInt (-1);
            else
            {
                // Writes the size of the data section.
                out.writeInt (bytes.length);
                
                // Writes the data.
                out.write (bytes);
            }
        }
        catch (java.io.IOException ioe)
        {
            throw ioe;
        }        
    } // writeObjBytes
    
    /**
     * Writes an object to an output stream.
     *  
     * @param out Stream write to.
     * @param obj The object to write.  Can be null.
     */
    public static void writeObj (DataOutputStream out, Object obj)
        throws java.io.IOException
    {
        try
        {
            // This is the same -1 marker as in writeObjBytes, so readObj returns null for it.
            if (obj == null)
                out.writeInt (-1);
            else
            {
                // Creates a buffer for serializing into.
                ByteArrayOutputStream bos = new ByteArrayOutputStream (1024);
                
                // Creates an object output stream.
                ObjectOutputStream oos = (ObjectOutputStream) new AdaptableObjectOutputStream(bos, OUTPUT_ADAPTER);
        
                // Writes the object.
                oos.writeObject (obj);
                
                // Writes the size and data of the bytes.
                out.writeInt (bos.size ());
                // The object is buffered in memory first because its length must precede the data.
                // For a 200-byte serialized form, the record is the 4-byte length 200 followed by
                // those 200 bytes, 204 bytes in all.
                bos.writeTo (out);
                
                // Closes the stream.
                oos.close ();
                oos = null;
                bos = null;
            }       
        }
        catch (java.io.IOException ioe)
        {
            throw ioe;
        }        
    } // writeObj
    
    /**
     * Writes an integer to an output stream.
     *  
     * @param out Stream write to.
     * @param val The integer value to write.  Can be null.
     */
    public static void writeInt (DataOutputStream out, Integer val)
        throws java.io.IOException
    {
        // This writes a length-prefixed serialized Integer, not a raw int. Read it back with
        // readInt here, never with DataInputStream.readInt. The same holds for the other typed
        // writers.
        writeObj (out, val);
    }
 
    /**
     * Writes a long to an output stream.
     *  
     * @param out Stream to write to.
     * @param val The long value to write.  Can be null.
     */
    public static void writeLng (DataOutputStream out, Long val)
        throws java.io.IOException
    {
        writeObj (out, val);
    }
 
    /**
     * Writes a float to an output stream.
     *  
     * @param out Stream to write to.
     * @param val The float value to write.  Can be null.
     */
    public static void writeFlt (DataOutputStream out, Float val)
        throws java.io.IOException
    {
        writeObj (out, val);
    }
 
    /**
     * Writes a double to an output stream.
     *  
     * @param out Stream to write to.
     * @param val The double value to write.  Can be null.
     */
    public static void writeDbl (DataOutputStream out, Double val)
        throws java.io.IOException
    {
        writeObj (out, val);
    }

    /**
     * Writes a boolean to an output stream.
     *  
     * @param out Stream to write to.
     * @param val The boolean value to write.  Can be null.
     */
    public static void writeBool (DataOutputStream out, Boolean val)
        throws java.io.IOException
    {
        writeObj (out, val);
    }
 
    /**
     * Writes a string to an output stream.
     *  
     * @param out Stream to write to.
     * @param val The string value to write.  Can be null.
     */
    public static void writeStr (DataOutputStream out, String val)
        throws java.io.IOException
    {
        writeObj (out, val);
    }
 
    /**
     * Writes a vector to an output stream.
     *  
     * @param out Stream to write to.
     * @param val The vector to write.  Can be null.
     */
    public static void writeVec (DataOutputStream out, Vector val)
        throws java.io.IOException
    {
        writeObj (out, val);
    }
    
    /**
     * This is the reading counterpart of OUTPUT_ADAPTER: it turns stub replacements back into
     * stubs. The loader is captured per call, so each readObj resolves classes through its own
     * loader.
     */
    private static ObjectInputStreamAdapter newObjectInputStreamAdapter (
        final ClassLoader loader)
    {
        return new ObjectInputStreamAdapter ()
            {
                public Object resolveObject (Object object)
                    throws IOException
                {
                    try
                     {
                        return EJBStubReplacement.resolveReplacement (
                                object, loader, ServiceRepository.getORB ());
                     }
                     catch (ClassNotFoundException e)
                     {
                        throw new IOException(
                            "Could not load class due to " + e);
                     }
                }
            };
    }
    
} // ObjectStream
