/*
 * Holds the container-side stateful bean behind a client proxy and keeps one in-memory bean per
 * session across Java serialization. On write it records the bean's session key; on read it looks
 * that key up in the shared EjbObjectHolder and either rebinds to the bean already registered
 * there or registers the freshly read one, so later copies resolve to the same instance.
 */
package com.hp.mwlabs.j2ee.containers.ejb;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public abstract class SessionSerializationController 
extends SerializationController
implements Serializable {
    protected StatefulSessionEjbBean m_impl;
    private String	m_inMemoryHashKey = null;  // lets us re use same in memory object
    /**
     * The argument must be a StatefulSessionEjbBean; any other SessionEjbBean fails the cast.
     */
    public SessionSerializationController( SessionEjbBean ejb) {
    	m_impl = (StatefulSessionEjbBean)ejb;
    	
   }

    private void writeObject(ObjectOutputStream out) throws IOException {
    	// The key is taken just before default serialization so that it is written with the stream
    	// for readObject to use.
    	m_inMemoryHashKey = m_impl.getObjectSessionKey();
		out.defaultWriteObject();
	}
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
    	EjbObjectHolder objHold = EjbObjectHolder.instance();
    	// have to synchronize since remote object is static!
    	synchronized(objHold) {
			StatefulSessionEjbBean remote = (StatefulSessionEjbBean)objHold.get(m_inMemoryHashKey);
			if (remote != null) {
				 m_impl = (StatefulSessionEjbBean)remote;
   			}
			else {
    				// First time here with this object
    				objHold.putByKey(m_inMemoryHashKey,m_impl);
			}
		}
	}
  protected final void setImpl(EjbBean ejb) {
     this.m_impl = (StatefulSessionEjbBean)ejb;
   }

   public final EjbBean getImpl() {
    return m_impl;
   }


	
}
