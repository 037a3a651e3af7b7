package com.hp.mwlabs.j2ee.containers.ejb;

import com.hp.mwlabs.common.util.corba.ORBHolder;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.HomeHandle;
import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.ORB;

/**
 * This handle keeps the home reference together with its interface class. A CORBA reference is
 * turned into a string for serialization, and rebuilt on first use.
 */
public class EjbHomeHandle implements HomeHandle {
    private EJBHome m_home;
    private String m_stringifiedHome = null;
    private Class m_homeIClass;
    private String m_homeIClassName = null;
    
    public EjbHomeHandle()
    {
    }
    public EjbHomeHandle(EJBHome home, Class homeIClass) {
        m_homeIClassName = homeIClass.getName();
        m_homeIClass = homeIClass;
        m_home = home;
    }

    /**
     * Return a reference a HomeObject.
     * @return the home object.
     */
    public EJBHome getEJBHome() throws RemoteException 
    { 
        // This recovers the home lazily. If no stringified form was kept, the result stays null.
        if (this.m_home == null)
            this.attemptHomeRecovery();
            
        return this.m_home; 
    }
    
    /**
     * Rebuilds the home reference from its stringified CORBA form.
     */
    private void attemptHomeRecovery()
    {
        try
        {
            // With no stringified form there is nothing to rebuild, and no error is raised.
            if (m_stringifiedHome != null)
            {
                ORB orb = ORBHolder.getORB();
                org.omg.CORBA.Object obj = orb.string_to_object( m_stringifiedHome );
                // The narrowed type is the stored home interface class.
                m_home = (EJBHome)PortableRemoteObject.narrow(obj, m_homeIClass);
            }
        }
        catch (Exception e)
        {
            // Any failure, including a missing ORB, becomes an EJBException without the cause.
            throw new EJBException("Could not recover home");
        }
    }
    
    /**
     * Stringifies a CORBA home before serialization.
     */
    private void writeObject(ObjectOutputStream stream) throws IOException
    {
        try 
        {
            if (m_home != null)
            {
                // check whether home is an instance of CORBA.Object or not
                if (m_home instanceof org.omg.CORBA.Object)
                {
                    ORB orb = ORBHolder.getORB();
                    // The reference is dropped even in the writing instance. Later calls to
                    // getEJBHome on it go through recovery.
                    m_stringifiedHome = orb.object_to_string((org.omg.CORBA.Object)m_home);
                    m_home = null;
                }
                // if home is not an instance of CORBA.Object, serialize the variable as is
                else
                {
                    // This clears a string left over from an earlier write, so only a non-CORBA
                    // home is serialized as is.
                    m_stringifiedHome = null;
                }
            }
        }
        catch (Exception e) 
        {
            // If stringifying fails, the handle is not written and keeps its reference.
            IOException ioe = new IOException("Could not stringify home");
            ioe.initCause(e);
            throw ioe;
        }
        
        stream.defaultWriteObject();
    }
    
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
    {
        // After default reading, the interface class is reloaded by name through this class's
        // loader if it is missing.
        stream.defaultReadObject();
        
        // after deserialization, if m_homeIClass is still null but m_homeIClassName is set,
        // load the class back in.
        if (m_homeIClass == null && m_homeIClassName != null)
            m_homeIClass = this.getClass().getClassLoader().loadClass(m_homeIClassName);
    }    
}
