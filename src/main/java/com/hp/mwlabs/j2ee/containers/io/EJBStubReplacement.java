/*
 * Converts EJB object and home stubs to a serializable form and back. getReplacement turns a stub
 * that is also a CORBA object into the ORB's stringified reference plus the name of its EJB
 * interface; any other argument is returned unchanged. resolveReplacement reverses this: it
 * rebuilds the reference with the given ORB, loads the interface through the given class loader
 * and narrows the reference to that interface.
 */
package com.hp.mwlabs.j2ee.containers.io;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.ORB;

public class EJBStubReplacement implements Serializable {

    private String m_stringifiedObject;
    private String m_type;
    
    /**
     * The public no-arg constructor leaves both fields null; getReplacement fills them through the
     * private constructor.
     */
    public EJBStubReplacement() {
    }
    
    private EJBStubReplacement(String stringifiedObject, String type) {
	this.m_stringifiedObject = stringifiedObject;
	this.m_type = type;
    }

    public static Object getReplacement(Object argument, ORB orb)
                                               throws IOException, ClassNotFoundException {
        // Both tests must pass: the argument is an EJBObject or EJBHome, and it is also a CORBA
        // object that the ORB can turn into a string.
        if( ( (argument instanceof EJBObject) || (argument instanceof EJBHome) ) && (argument instanceof org.omg.CORBA.Object) ) {
            return new EJBStubReplacement(orb.object_to_string((org.omg.CORBA.Object)argument), getMostDerivedEJBInterface(argument.getClass()));
        } else {
            return argument;
        }
    }
    
    public static Object resolveReplacement(Object argument, ClassLoader loader, ORB orb)
                                                    throws IOException, ClassNotFoundException {
        if(argument instanceof EJBStubReplacement) {
            EJBStubReplacement replacement = (EJBStubReplacement)argument;
            // Loading the interface through the caller's loader ties the narrowed stub to the
            // classes visible there; a type name that loader cannot find raises
            // ClassNotFoundException.
            return (PortableRemoteObject.narrow(replacement.getCORBAObject(orb), Class.forName(replacement.getType(), true, loader)));
        } else {
            return argument;
        }
    }
    
    private Object getCORBAObject(ORB orb) throws IOException {
        return orb.string_to_object(m_stringifiedObject);
    }
    
    private String getType() {
	return (m_type);
    }
    
    /**
     * Returns the first directly declared interface, in the order InterfaceComparator gives, that
     * extends EJBObject or EJBHome. getInterfaces lists only the interfaces the class itself
     * declares, not those of its superclasses.
     */
    private static String getMostDerivedEJBInterface(Class mostDerivedType) throws ClassNotFoundException {
        Class[] interfaces = mostDerivedType.getInterfaces();
        // Sort the interfaces to ensure that they are always in the same order
        Arrays.sort(interfaces, new InterfaceComparator());
        for(int i = 0; i < interfaces.length; i++) {
            if( (ejbObjectClass != null ? ejbObjectClass : (ejbObjectClass = loadClass("javax.ejb.EJBObject"))).isAssignableFrom(interfaces[i]) ||
                (ejbHomeClass != null ? ejbHomeClass : (ejbHomeClass = loadClass("javax.ejb.EJBHome"))).isAssignableFrom(interfaces[i])) {
                // Get the class name for the most derived interface
                return (interfaces[i].getName());
            }
        }
        // Reached when none of the class's own interfaces extends either EJB interface.
        throw new ClassNotFoundException("Could not find interface derived from EJBObject or EJBHome for " + mostDerivedType);
    }
    
    // Lazy static members to assist resolving class literals
    static Class ejbObjectClass = null;
    /**
     * Both fields start null and are set the first time getMostDerivedEJBInterface needs them;
     * later calls reuse the loaded classes.
     */
    static Class ejbHomeClass = null;
    
    // Loads a class by name, failing the way a missing class literal would
    static Class loadClass(String className) {
        try {
            return (Class.forName(className));
        } catch(ClassNotFoundException ex) {
            // An Error is unchecked, so a failure here passes through getMostDerivedEJBInterface
            // instead of becoming its ClassNotFoundException.
            throw (new NoClassDefFoundError(ex.getMessage()));
        }
    }

}
