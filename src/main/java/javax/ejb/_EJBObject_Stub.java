/*
 * Client-side stub for the same remote interface. Each method opens a request naming the
 * operation, writes any argument, sends it with _invoke and reads the typed result from the reply.
 * A declared exception that comes back as an ApplicationException is read from the reply and
 * rethrown if it matches the method's throws clause, and otherwise wrapped in UnexpectedException.
 * A RemarshalException retries the whole call by recursion, and CORBA system exceptions are
 * converted by mapSystemException. The reply stream is released in finally on every path.
 */
package javax.ejb;

public class _EJBObject_Stub extends javax.rmi.CORBA.Stub implements EJBObject {

    /**
     * Repository IDs returned by _ids here and by the servant's _all_interfaces, so both sides
     * advertise the same list.
     */
    public static final String[] _interfaces = {"RMI:javax.ejb.EJBObject:0000000000000000", ""};

    public void remove() throws java.rmi.RemoteException, RemoveException {
        // Starts null so the finally can release it even when _invoke throws before any reply
        // exists.
        org.omg.CORBA.portable.InputStream is = null;
        try {
            try {
                // The operation name must equal a key in the servant's method map, and true asks
                // for a response.
                org.omg.CORBA.portable.OutputStream os = _request("remove", true);
                is = (org.omg.CORBA.portable.InputStream) _invoke(os);
                return;
            } catch (org.omg.CORBA.portable.ApplicationException appEx) {
                is = appEx.getInputStream();
                // The exception is read with the stub's own class loader, so its class is resolved
                // in that loader.
                Exception __ex =
                        com.iona.gnippam.ValueHandler.readException(com.iona.gnippam.Util.getStubClassLoader(this), is);
                // Only the types remove declares are rethrown as they are; anything else cannot
                // leave this method unwrapped.
                if (__ex instanceof java.rmi.RemoteException) {
                    throw (java.rmi.RemoteException) __ex;
                } else if (__ex instanceof RemoveException) {
                    throw (RemoveException) __ex;
                } else {
                    throw new java.rmi.UnexpectedException("", __ex);
                }
            } catch (org.omg.CORBA.portable.RemarshalException remarshall) {
                // Each retry is a fresh call with its own stream and finally block; no retry count
                // is kept.
                remove();
            }
        } catch (org.omg.CORBA.SystemException sysEx) {
            // Covers failures from _request, _invoke and reading the reply alike; the converted
            // exception is what the caller sees.
            throw com.iona.gnippam.Util.mapSystemException(sysEx);
        } finally {
            // Runs on success, on exception and after a retry, releasing whichever reply stream
            // was obtained, or null.
            _releaseReply(is);
        }
    }
    /* remove */

    public EJBHome getEJBHome() throws java.rmi.RemoteException {
        org.omg.CORBA.portable.InputStream is = null;
        try {
            try {
                org.omg.CORBA.portable.OutputStream os = _request("getEJBHome", true);
                is = (org.omg.CORBA.portable.InputStream) _invoke(os);
                org.omg.CORBA.Object result = is.read_Object();
                // Mirrors the servant's writeRemoteObject: the home arrives as an object reference
                // and must be narrowed, not just cast.
                return (EJBHome) javax.rmi.PortableRemoteObject.narrow(result, ejbHomeClass == null ? (ejbHomeClass = classForName("javax.ejb.EJBHome")) : ejbHomeClass);
            } catch (org.omg.CORBA.portable.ApplicationException appEx) {
                is = appEx.getInputStream();
                Exception __ex =
                        com.iona.gnippam.ValueHandler.readException(com.iona.gnippam.Util.getStubClassLoader(this), is);
                if (__ex instanceof java.rmi.RemoteException) {
                    throw (java.rmi.RemoteException) __ex;
                } else {
                    throw new java.rmi.UnexpectedException("", __ex);
                }
            } catch (org.omg.CORBA.portable.RemarshalException remarshall) {
                // Retries by recursion, returning the retry's own result.
                return getEJBHome();
            }
        } catch (org.omg.CORBA.SystemException sysEx) {
            throw com.iona.gnippam.Util.mapSystemException(sysEx);
        } finally {
            _releaseReply(is);
        }
    }
    /* getEJBHome */

    public Handle getHandle() throws java.rmi.RemoteException {
        org.omg.CORBA.portable.InputStream is = null;
        try {
            try {
                org.omg.CORBA.portable.OutputStream os = _request("getHandle", true);
                is = (org.omg.CORBA.portable.InputStream) _invoke(os);
                // Read by value with the stub's class loader, matching the servant's writeValue.
                return (Handle) com.iona.gnippam.ValueHandler.readValue(com.iona.gnippam.Util.getStubClassLoader(this), is);
            } catch (org.omg.CORBA.portable.ApplicationException appEx) {
                is = appEx.getInputStream();
                Exception __ex =
                        com.iona.gnippam.ValueHandler.readException(com.iona.gnippam.Util.getStubClassLoader(this), is);
                if (__ex instanceof java.rmi.RemoteException) {
                    throw (java.rmi.RemoteException) __ex;
                } else {
                    throw new java.rmi.UnexpectedException("", __ex);
                }
            } catch (org.omg.CORBA.portable.RemarshalException remarshall) {
                return getHandle();
            }
        } catch (org.omg.CORBA.SystemException sysEx) {
            throw com.iona.gnippam.Util.mapSystemException(sysEx);
        } finally {
            _releaseReply(is);
        }
    }
    /* getHandle */

    public Object getPrimaryKey() throws java.rmi.RemoteException {
        org.omg.CORBA.portable.InputStream is = null;
        try {
            try {
                org.omg.CORBA.portable.OutputStream os = _request("getPrimaryKey", true);
                is = (org.omg.CORBA.portable.InputStream) _invoke(os);
                // Returned uncast because the key's type is whatever the servant sent.
                return com.iona.gnippam.ValueHandler.readValue(com.iona.gnippam.Util.getStubClassLoader(this), is);
            } catch (org.omg.CORBA.portable.ApplicationException appEx) {
                is = appEx.getInputStream();
                Exception __ex =
                        com.iona.gnippam.ValueHandler.readException(com.iona.gnippam.Util.getStubClassLoader(this), is);
                if (__ex instanceof java.rmi.RemoteException) {
                    throw (java.rmi.RemoteException) __ex;
                } else {
                    throw new java.rmi.UnexpectedException("", __ex);
                }
            } catch (org.omg.CORBA.portable.RemarshalException remarshall) {
                return getPrimaryKey();
            }
        } catch (org.omg.CORBA.SystemException sysEx) {
            throw com.iona.gnippam.Util.mapSystemException(sysEx);
        } finally {
            _releaseReply(is);
        }
    }
    /* getPrimaryKey */

    public boolean isIdentical(EJBObject arg1) throws java.rmi.RemoteException {
        org.omg.CORBA.portable.InputStream is = null;
        try {
            try {
                org.omg.CORBA.portable.OutputStream os = _request("isIdentical", true);
                // For a dynamic proxy, its invocation handler is written in place of the proxy
                // object itself.
                if (arg1 instanceof java.lang.reflect.Proxy) {
                    java.lang.reflect.Proxy arg1proxy = (java.lang.reflect.Proxy) arg1;
                    javax.rmi.CORBA.Util.writeRemoteObject(os, java.lang.reflect.Proxy.getInvocationHandler(arg1proxy));
                } else {
                    javax.rmi.CORBA.Util.writeRemoteObject(os, arg1);
                }
                is = (org.omg.CORBA.portable.InputStream) _invoke(os);
                // Matches the servant's single write_boolean.
                boolean result = is.read_boolean();
                return result;
            } catch (org.omg.CORBA.portable.ApplicationException appEx) {
                is = appEx.getInputStream();
                Exception __ex =
                        com.iona.gnippam.ValueHandler.readException(com.iona.gnippam.Util.getStubClassLoader(this), is);
                if (__ex instanceof java.rmi.RemoteException) {
                    throw (java.rmi.RemoteException) __ex;
                } else {
                    throw new java.rmi.UnexpectedException("", __ex);
                }
            } catch (org.omg.CORBA.portable.RemarshalException remarshall) {
                return isIdentical(arg1);
            }
        } catch (org.omg.CORBA.SystemException sysEx) {
            throw com.iona.gnippam.Util.mapSystemException(sysEx);
        } finally {
            _releaseReply(is);
        }
    }
    /* isIdentical */

    public boolean _is_local() {
        // Whether the target is in-process is decided entirely by the delegated utility.
        return com.iona.corba.rmi.Utility.isLocal(this);
    }

    public String[] _ids() {
        return _interfaces;
    }

    /**
     * Same helper as the servant's: a missing class becomes NoClassDefFoundError.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Filled on the first getEJBHome that reaches the narrow, then reused.
     */
    static Class ejbHomeClass;
}
