/*
 * Serializable handle to a remote EJBObject. When it is written, a CORBA object is turned into a
 * stringified reference through the shared ORB, and the live reference on this handle is cleared.
 * When it is read, the remote interface class is reloaded by name if absent. getEJBObject then
 * rebuilds the object from the string and narrows it to that interface.
 */
package com.hp.mwlabs.j2ee.containers.ejb;

import com.hp.mwlabs.common.util.corba.ORBHolder;

import java.io.IOException;
import java.io.Serializable;
import java.rmi.RemoteException;

import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.rmi.PortableRemoteObject;

public class EjbHandle implements Handle, Serializable {

    private EJBObject 	m_ejbObject = null;
    /**
     * Kept together with its name so that readObject can reload it through this class's loader.
     */
    private Class		m_remoteIClass;
    private String		m_remoteIClassName = null;
	private String 		m_stringifiedEJBObject = null;
	

    public EjbHandle()
    {

    }


    /**
     * Constructor for EjbHandle.
     */
    public EjbHandle(EJBObject ejbObject, Class remoteIClass)
    {
        m_ejbObject = ejbObject;
        m_remoteIClass = remoteIClass;
        m_remoteIClassName = remoteIClass.getName();
     }


    /**
     * @see javax.ejb.Handle#getEJBObject()
     */
    public EJBObject getEJBObject() throws RemoteException
    {
        if (m_ejbObject == null)
		{
			attemptRemoteRecovery();
		}
		
        return m_ejbObject;
    }

	private void attemptRemoteRecovery() throws RemoteException	
	{
		try {
			// With no stringified form the reference stays null, and getEJBObject returns null.
			if (m_stringifiedEJBObject != null)
			{
				org.omg.CORBA.ORB orb = ORBHolder.getORB();
				org.omg.CORBA.Object obj = orb.string_to_object(m_stringifiedEJBObject);
				
				m_ejbObject = (EJBObject)PortableRemoteObject.narrow(obj, m_remoteIClass);
			}			
		} catch (Exception e) {
			throw new RemoteException("Could not recover EJBObject");
		}
	}
	
	private void writeObject(java.io.ObjectOutputStream out) throws IOException
	{
		try {
		
			if (m_ejbObject != null)
			{
				if (m_ejbObject instanceof org.omg.CORBA.Object) 
				{
					org.omg.CORBA.ORB orb = ORBHolder.getORB();		

					m_stringifiedEJBObject = orb.object_to_string((org.omg.CORBA.Object)m_ejbObject);

					// Clearing the reference makes defaultWriteObject write the string instead;
					// this handle then recovers lazily as well.
					m_ejbObject = null;
				}
				else m_stringifiedEJBObject = null;
			}
		} catch (Exception e) {
			IOException ioe = new IOException("Could not stringify EJBObject");
			ioe.initCause(e);
			throw ioe;
		}

		out.defaultWriteObject();
	}

	private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException 
	{
        in.defaultReadObject();

        if (m_remoteIClass == null && m_remoteIClassName != null)
        {
			m_remoteIClass = getClass().getClassLoader().loadClass(m_remoteIClassName);
        }
	}	

}
