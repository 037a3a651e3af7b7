package com.hp.mwlabs.j2ee.containers.ejb;

/**
 * Exposes the getImpl() method of SerializationController instances
 * to callers outside their class hierarchy.
 */
public class RemoteSerializationControllerUtil
{
    /**
     * Private constructor, since only the static method is used.
     */
    private RemoteSerializationControllerUtil()
    {
    }
   
    /**
     * Retrieves on a remote call the delegator object
     * @param behaviourController Serialization controller instance to retrieve from
     * @return ejbBean The ejbBean instance
     */
    public static EjbBean getRemote(SerializationController behaviourController)
    {
    	// getImpl is protected, and protected members are also reachable from the same package,
    	// which is why this call compiles here.
    	return behaviourController.getImpl();
    }
}
