/*
 * Server-side CORBA skeleton for the EJBObject remote interface. The ORB calls _invoke with an
 * operation name, which is looked up in a static map of reflective Method objects built once in
 * the static initializer, and the matching two-argument wrapper is then invoked on this servant.
 * Each wrapper reads its arguments from the input stream and calls the abstract business method
 * that a subclass implements. It then writes either a normal reply or an exception reply through
 * the response handler. CORBA system exceptions from a wrapper pass through unchanged, and any
 * other throwable becomes UNKNOWN.
 */
package javax.ejb;

public abstract class _EJBObject_Servant extends org.omg.PortableServer.Servant
        implements org.omg.CORBA.portable.InvokeHandler, EJBObject {
    /**
     * Keyed by the operation name exactly as the ORB passes it to _invoke, and filled only by the
     * static block, so any name not put there yields BAD_OPERATION.
     */
    static java.util.Map methods = new java.util.HashMap();
    /**
     * Class objects cached on first use by the ternaries below; each stays null until classForName
     * fills it.
     */
    static Class inputStreamClass;
    static Class responseHandlerClass;
    static Class servantClass;

    static {
        // Every wrapper takes (InputStream, ResponseHandler), so this one array selects the
        // wrapper rather than the same-named no-argument business method; for example
        // getDeclaredMethod("remove", parameters) finds remove(InputStream, ResponseHandler), not
        // remove().
        Class[] parameters = {
            inputStreamClass == null ? (inputStreamClass = classForName("org.omg.CORBA.portable.InputStream")) : inputStreamClass,
            responseHandlerClass == null ? (responseHandlerClass = classForName("org.omg.CORBA.portable.ResponseHandler")) : responseHandlerClass
        };
        try {
            methods.put("remove", (servantClass == null ? (servantClass = classForName("javax.ejb._EJBObject_Servant")) : servantClass).getDeclaredMethod("remove", parameters));
            methods.put("getEJBHome", (servantClass == null ? (servantClass = classForName("javax.ejb._EJBObject_Servant")) : servantClass).getDeclaredMethod("getEJBHome", parameters));
            methods.put("getHandle", (servantClass == null ? (servantClass = classForName("javax.ejb._EJBObject_Servant")) : servantClass).getDeclaredMethod("getHandle", parameters));
            methods.put("getPrimaryKey", (servantClass == null ? (servantClass = classForName("javax.ejb._EJBObject_Servant")) : servantClass).getDeclaredMethod("getPrimaryKey", parameters));
            methods.put("isIdentical", (servantClass == null ? (servantClass = classForName("javax.ejb._EJBObject_Servant")) : servantClass).getDeclaredMethod("isIdentical", parameters));
            // getStubCodebase is registered although it has no business method, so it is
            // dispatchable by name like the interface operations.
            methods.put("getStubCodebase", (servantClass == null ? (servantClass = classForName("javax.ejb._EJBObject_Servant")) : servantClass).getDeclaredMethod("getStubCodebase", parameters));
        } catch (NoSuchMethodException nosuch) {
            // If any wrapper is renamed or its signature changes, class initialization fails here,
            // so the map keys and the declared wrappers must stay in step.
            throw new org.omg.CORBA.BAD_OPERATION(nosuch.toString());
        }
    }

    /**
     * Ignores poa and objectId: every instance reports the same repository IDs, the array the stub
     * also returns from _ids.
     */
    public String[] _all_interfaces(org.omg.PortableServer.POA poa, byte[] objectId) {
        return _EJBObject_Stub._interfaces;
    }

    public org.omg.CORBA.portable.OutputStream _invoke(String operation, org.omg.CORBA.portable.InputStream is, org.omg.CORBA.portable.ResponseHandler handler) {
        // Lookup is an exact, case-sensitive key match; a null or unknown name gives null and thus
        // BAD_OPERATION.
        java.lang.reflect.Method method = (java.lang.reflect.Method) methods.get(operation);
        if (method == null) {
            throw new org.omg.CORBA.BAD_OPERATION("no such method : " + operation);
        } else {
            try {
                // The wrapper's returned stream is the reply handed back to the ORB; the argument
                // order must match the parameters array used in the static block.
                return (org.omg.CORBA.portable.OutputStream) method.invoke(this, new Object[]{is, handler});
            } catch (java.lang.reflect.InvocationTargetException target) {
                // Reflection wraps whatever the wrapper threw, so the cause is unwrapped; a
                // SystemException keeps its own type, and anything else, such as a
                // RuntimeException from a subclass, is sent as UNKNOWN carrying only its toString
                // text.
                Throwable cause = target.getTargetException();
                if (cause instanceof org.omg.CORBA.SystemException) {
                    throw (org.omg.CORBA.SystemException) cause;
                }
                throw new org.omg.CORBA.UNKNOWN(cause.toString());
            } catch (IllegalAccessException access) {
                // Should not occur.
                throw new org.omg.CORBA.BAD_OPERATION();
            }
        }
    }
    /* _invoke */

    public org.omg.CORBA.portable.OutputStream remove(org.omg.CORBA.portable.InputStream is, org.omg.CORBA.portable.ResponseHandler handler) {
        // remove takes no arguments, so nothing is read from is; the business call runs before
        // createReply so that a failure only ever produces an exception reply, one for each of the
        // two declared exception types.
        org.omg.CORBA.portable.OutputStream os;
        try {
            remove();
            os = handler.createReply();
        } catch (java.rmi.RemoteException remoteEx) {
            os = handler.createExceptionReply();
            com.iona.gnippam.ValueHandler.writeException(os, remoteEx);
        } catch (RemoveException removeEx) {
            os = handler.createExceptionReply();
            com.iona.gnippam.ValueHandler.writeException(os, removeEx);
        }
        return os;
    }

    public org.omg.CORBA.portable.OutputStream getEJBHome(org.omg.CORBA.portable.InputStream is, org.omg.CORBA.portable.ResponseHandler handler) {
        org.omg.CORBA.portable.OutputStream os;
        try {
            // The home goes back as a remote object reference, which the stub reads with
            // read_Object and narrows to EJBHome.
            EJBHome result = getEJBHome();
            os = handler.createReply();
            javax.rmi.CORBA.Util.writeRemoteObject(os, result);

        } catch (java.rmi.RemoteException remoteEx) {
            os = handler.createExceptionReply();
            com.iona.gnippam.ValueHandler.writeException(os, remoteEx);
        }
        return os;
    }

    public org.omg.CORBA.portable.OutputStream getHandle(org.omg.CORBA.portable.InputStream is, org.omg.CORBA.portable.ResponseHandler handler) {
        org.omg.CORBA.portable.OutputStream os;
        try {
            Handle result = getHandle();
            os = handler.createReply();
            // The handle is sent by value, matched by the stub's readValue.
            com.iona.gnippam.ValueHandler.writeValue(os, result);
        } catch (java.rmi.RemoteException remoteEx) {
            os = handler.createExceptionReply();
            com.iona.gnippam.ValueHandler.writeException(os, remoteEx);
        }
        return os;
    }

    public org.omg.CORBA.portable.OutputStream getPrimaryKey(org.omg.CORBA.portable.InputStream is, org.omg.CORBA.portable.ResponseHandler handler) {
        org.omg.CORBA.portable.OutputStream os;
        try {
            Object result = getPrimaryKey();
            os = handler.createReply();
            // If the key is not Serializable, this cast throws ClassCastException, which the catch
            // below does not take; _invoke then reports it as UNKNOWN.
            com.iona.gnippam.ValueHandler.writeValue(os, (java.io.Serializable)result);
        } catch (java.rmi.RemoteException remoteEx) {
            os = handler.createExceptionReply();
            com.iona.gnippam.ValueHandler.writeException(os, remoteEx);
        }
        return os;
    }

    public org.omg.CORBA.portable.OutputStream isIdentical(org.omg.CORBA.portable.InputStream is, org.omg.CORBA.portable.ResponseHandler handler) {
        // The argument is read and narrowed before the try, so a failure here escapes the wrapper
        // instead of becoming an exception reply.
        EJBObject args0 // in obj
                = (EJBObject) javax.rmi.PortableRemoteObject.narrow(is.read_Object(), ejbObjectClass == null ? (ejbObjectClass = classForName("javax.ejb.EJBObject")) : ejbObjectClass);
        org.omg.CORBA.portable.OutputStream os;
        try {
            boolean result = isIdentical(args0);
            os = handler.createReply();
            // Written as a single CORBA boolean, which the stub reads with read_boolean.
            os.write_boolean(result);
        } catch (java.rmi.RemoteException remoteEx) {
            os = handler.createExceptionReply();
            com.iona.gnippam.ValueHandler.writeException(os, remoteEx);
        }
        return os;
    }

    public org.omg.CORBA.portable.OutputStream getStubCodebase(org.omg.CORBA.portable.InputStream is, org.omg.CORBA.portable.ResponseHandler handler) {
        // not remote interface operation.
        return com.iona.gnippam.Util.getStubCodebase(getClass(), is, handler);
    }

    public org.omg.CORBA.Object _this() {
        // Narrows this servant's own object reference to EJBObject; the cast then requires the
        // narrowed result to be a CORBA Object as well.
        return (org.omg.CORBA.Object) javax.rmi.PortableRemoteObject.narrow(_this_object(), ejbObjectClass == null ? (ejbObjectClass = classForName("javax.ejb.EJBObject")) : ejbObjectClass);
    }

    public org.omg.CORBA.Object _this(org.omg.CORBA.ORB orb) {
        // Same as the no-argument form, but the reference comes from the given ORB.
        return (org.omg.CORBA.Object) javax.rmi.PortableRemoteObject.narrow(_this_object(orb), ejbObjectClass == null ? (ejbObjectClass = classForName("javax.ejb.EJBObject")) : ejbObjectClass);
    }

    /**
     * Business operations a concrete subclass supplies; the wrappers call them and turn their
     * declared exceptions into exception replies.
     */
    public abstract void remove() throws java.rmi.RemoteException, RemoveException;

    public abstract boolean isIdentical(EJBObject arg1) throws java.rmi.RemoteException;

    public abstract Object getPrimaryKey() throws java.rmi.RemoteException;

    public abstract Handle getHandle() throws java.rmi.RemoteException;

    public abstract EJBHome getEJBHome() throws java.rmi.RemoteException;

    /**
     * Turns a missing class into NoClassDefFoundError, an Error, so it is not caught by the static
     * initializer's NoSuchMethodException handler.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Filled on the first isIdentical or _this call and reused afterwards.
     */
    static Class ejbObjectClass;
}
