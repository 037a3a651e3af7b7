package com.hp.mwlabs.j2ee.containers.ejb;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;

/**
 * This class is used to get the base class that user code implements from an EJB
 * Object or EJB Home.
 *
 */
public class EjbBaseClassAcquisition {

    /**
     * Return the EJB Base Class from the EJB Object.
     * The EJB Object might be an identity object, so peel back the proxy layers.
     *
     * @param ejbObject the EJB Object
     * @return EjbBean
     */
    public static EjbBean getEjbBaseClass(EJBObject ejbObject) {
        // A serialization proxy is unwrapped to its implementation. Anything else must itself be
        // an EjbBean or the cast throws ClassCastException. Null returns null.
        if (ejbObject instanceof SerializationController) {
            return ((SerializationController)ejbObject).getImpl();
        }
        return (EjbBean)ejbObject;
    }


    /**
     * Return the EJB Base Class from the EJB Home.
     * The EJB Home might be an identity object, so peel back the proxy layers.
     *
     * @param ejbHome the EJB Home
     * @return EjbHome
     */
    public static EjbHome getEjbBaseClass(EJBHome ejbHome) {
        // A home serialization proxy is unwrapped. Anything else must itself be an EjbHome or the
        // cast throws ClassCastException. Null returns null.
        if (ejbHome instanceof HomeSerializationController) {
            return ((HomeSerializationController)ejbHome).getHome();
        }
        return (EjbHome)ejbHome;
    }



}
