/*
 * Dispatches incoming CORBA requests for the EJB home interface to Java methods. When the class
 * loads, a static block finds one skeleton method per operation by reflection and stores it under
 * the operation's wire name. _invoke looks up that name, calls the skeleton with the request
 * stream and response handler, and returns the reply stream the skeleton builds. Each skeleton
 * unmarshals its arguments, calls an abstract business method that a subclass implements, and
 * writes either a normal reply or an exception reply. The table keys must match the operation
 * names the client stub sends.
 */
package javax.ejb;

public abstract class _EJBHome_Servant extends org.omg.PortableServer.Servant
    implements org.omg.CORBA.portable.InvokeHandler, javax.ejb.EJBHome {


    // Maps each operation name to the skeleton method that unmarshals and dispatches it.
    static java.util.Map methods = new java.util.HashMap();


    /**
     * Class objects filled on first use by the ternary-assign pattern below and reused after that;
     * ejbHomeClass is only filled by the first _this call.
     */
    static java.lang.Class inputStreamClass;
    static java.lang.Class responseHandlerClass;
    static java.lang.Class ejbHomeServantClass;
    static java.lang.Class ejbHomeClass;


    static {

        // Every skeleton takes the same two parameters, the request stream and the response
        // handler, so one params array serves all five reflective lookups.
        java.lang.Class[] params = new java.lang.Class[] {
            inputStreamClass == null
            ? inputStreamClass = loadClass("org.omg.CORBA.portable.InputStream")
            : inputStreamClass,
            responseHandlerClass == null
            ? responseHandlerClass = loadClass("org.omg.CORBA.portable.ResponseHandler")
            : responseHandlerClass
        };

        // Keys must equal the operation names the stub passes to _request; the Handle overload of
        // remove, for example, is keyed remove__javax_ejb_Handle, which keeps the two remove
        // overloads apart.
        try {
            methods.put("remove__javax_ejb_Handle",
                        (ejbHomeServantClass == null
                         ? ejbHomeServantClass = loadClass("javax.ejb._EJBHome_Servant")
                         : ejbHomeServantClass)
                        .getDeclaredMethod("remove__javax_ejb_Handle", params));
            methods.put("remove__java_lang_Object",
                        (ejbHomeServantClass == null
                         ? ejbHomeServantClass = loadClass("javax.ejb._EJBHome_Servant")
                         : ejbHomeServantClass)
                        .getDeclaredMethod("remove__java_lang_Object", params));
            methods.put("getEJBMetaData",
                        (ejbHomeServantClass == null
                         ? ejbHomeServantClass = loadClass("javax.ejb._EJBHome_Servant")
                         : ejbHomeServantClass)
                        .getDeclaredMethod("getEJBMetaData", params));
            methods.put("getHomeHandle",
                        (ejbHomeServantClass == null
                         ? ejbHomeServantClass = loadClass("javax.ejb._EJBHome_Servant")
                         : ejbHomeServantClass)
                        .getDeclaredMethod("getHomeHandle", params));
            methods.put("getStubCodebase",
                        (ejbHomeServantClass == null
                         ? ejbHomeServantClass = loadClass("javax.ejb._EJBHome_Servant")
                         : ejbHomeServantClass)
                        .getDeclaredMethod("getStubCodebase", params));
        }
        catch (java.lang.NoSuchMethodException nosuch) {
            // Because it is thrown from a static initializer, this unchecked exception surfaces as
            // ExceptionInInitializerError and leaves the class unusable.
            throw new org.omg.CORBA.BAD_OPERATION(nosuch.toString());
        }
    }


    /**
     * Returns the stub's repository ID array, so server and client report the same type IDs; the
     * POA and object ID are ignored.
     */
    public String [] _all_interfaces(org.omg.PortableServer.POA poa, 
                                     byte [] objectId)
    {
        return _EJBHome_Stub._interfaces;
    }


    public org.omg.CORBA.portable.OutputStream 
    _invoke(String operation, 
            org.omg.CORBA.portable.InputStream is,
            org.omg.CORBA.portable.ResponseHandler handler)
    {

        // An operation missing from the table, such as a misspelled name, yields a null Method and
        // is rejected as BAD_OPERATION before any reflection runs.
        java.lang.reflect.Method method = (java.lang.reflect.Method) methods.get(operation);
        if (method == null) {
            throw new org.omg.CORBA.BAD_OPERATION("no such method : " + operation);
        }
        try {
            // The skeleton creates and fills the reply stream itself; _invoke only hands it back
            // to the ORB.
            return (org.omg.CORBA.portable.OutputStream)
                    method.invoke(this, new Object[] {is, handler});
        }
        catch (java.lang.reflect.InvocationTargetException target) {
            // Unwraps the reflection wrapper: runtime exceptions, which include CORBA system
            // exceptions, and errors propagate unchanged so the ORB can report them, and any other
            // throwable becomes UNKNOWN carrying its text.
            java.lang.Throwable thrown = target.getTargetException();
            if (thrown instanceof java.lang.RuntimeException) {
                throw (java.lang.RuntimeException) thrown;
            }
            if (thrown instanceof java.lang.Error) {
                throw (java.lang.Error) thrown;
            }
            throw new org.omg.CORBA.UNKNOWN(thrown.toString());
        }
        catch (java.lang.IllegalAccessException access) {
            // A failure to access the skeleton method is reported as BAD_OPERATION with no detail.
            throw new org.omg.CORBA.BAD_OPERATION();
        }
    }


    /**
     * Skeleton for remove(Handle): reads the handle as a value from the request, calls the
     * abstract remove, and answers with an empty normal reply.
     */
    public org.omg.CORBA.portable.OutputStream 
    remove__javax_ejb_Handle(org.omg.CORBA.portable.InputStream is,
                             org.omg.CORBA.portable.ResponseHandler handler)
    {

        javax.ejb.Handle handle = (javax.ejb.Handle)com.iona.gnippam.ValueHandler.readValue(is);

        org.omg.CORBA.portable.OutputStream os;

        try {
            remove(handle);
            // The reply is created only after remove returns, so a failed call never leaves a
            // half-written normal reply; each declared exception instead gets an exception reply
            // holding the marshalled exception, which the stub reads back and rethrows.
            os = (org.omg.CORBA.portable.OutputStream) handler.createReply();
            return os;
        }
        catch (java.rmi.RemoteException ex1) {
            os = (org.omg.CORBA.portable.OutputStream) handler.createExceptionReply();
            com.iona.gnippam.ValueHandler.writeException(os, ex1);
            return os;
        }
        catch (javax.ejb.RemoveException ex1) {
            os = (org.omg.CORBA.portable.OutputStream) handler.createExceptionReply();
            com.iona.gnippam.ValueHandler.writeException(os, ex1);
            return os;
        }

    }


    /**
     * Same shape as the Handle skeleton, but the argument is read as an arbitrary value, the
     * primary key, and the Object overload of remove is called.
     */
    public org.omg.CORBA.portable.OutputStream 
    remove__java_lang_Object(org.omg.CORBA.portable.InputStream is,
                             org.omg.CORBA.portable.ResponseHandler handler)
    {

        java.lang.Object primaryKey = com.iona.gnippam.ValueHandler.readValue(is);

        org.omg.CORBA.portable.OutputStream os;

        try {
            remove(primaryKey);
            os = (org.omg.CORBA.portable.OutputStream) handler.createReply();
            return os;
        }
        catch (java.rmi.RemoteException ex1) {
            os = (org.omg.CORBA.portable.OutputStream) handler.createExceptionReply();
            com.iona.gnippam.ValueHandler.writeException(os, ex1);
            return os;
        }
        catch (javax.ejb.RemoveException ex1) {
            os = (org.omg.CORBA.portable.OutputStream) handler.createExceptionReply();
            com.iona.gnippam.ValueHandler.writeException(os, ex1);
            return os;
        }

    }


    /**
     * Reads no arguments; the metadata is fetched first and then written as a serializable value
     * into a new normal reply.
     */
    public org.omg.CORBA.portable.OutputStream 
    getEJBMetaData(org.omg.CORBA.portable.InputStream is,
                   org.omg.CORBA.portable.ResponseHandler handler)
    {

        org.omg.CORBA.portable.OutputStream os;

        try {
            EJBMetaData metaData = getEJBMetaData();
            os = (org.omg.CORBA.portable.OutputStream) handler.createReply();
            com.iona.gnippam.ValueHandler.writeValue(os, (java.io.Serializable) metaData);
            return os;
        }
        catch (java.rmi.RemoteException ex1) {
            os = (org.omg.CORBA.portable.OutputStream) handler.createExceptionReply();
            com.iona.gnippam.ValueHandler.writeException(os, ex1);
            return os;
        }

    }


    /**
     * Mirrors the metadata skeleton, writing the HomeHandle value into the reply.
     */
    public org.omg.CORBA.portable.OutputStream 
    getHomeHandle(org.omg.CORBA.portable.InputStream is,
                  org.omg.CORBA.portable.ResponseHandler handler)
    {

        org.omg.CORBA.portable.OutputStream os;

        try {
            HomeHandle homeHandle = getHomeHandle();
            os = (org.omg.CORBA.portable.OutputStream) handler.createReply();
            com.iona.gnippam.ValueHandler.writeValue(os, homeHandle);
            return os;
        }
        catch (java.rmi.RemoteException ex1) {
            os = (org.omg.CORBA.portable.OutputStream) handler.createExceptionReply();
            com.iona.gnippam.ValueHandler.writeException(os, ex1);
            return os;
        }

    }


    /**
     * Passes the whole codebase request to the helper, using the runtime class of this servant
     * rather than this abstract class.
     */
    public org.omg.CORBA.portable.OutputStream 
    getStubCodebase(org.omg.CORBA.portable.InputStream is,
                    org.omg.CORBA.portable.ResponseHandler handler)
    {

        return com.iona.gnippam.Util.getStubCodebase(getClass(), is, handler);

    }


    /**
     * Business methods the skeletons call; a subclass supplies them, and only the exceptions
     * declared here are turned into exception replies.
     */
    public abstract void 
    remove(javax.ejb.Handle handle) throws java.rmi.RemoteException, javax.ejb.RemoveException;


    public abstract void 
    remove(java.lang.Object primaryKey) throws java.rmi.RemoteException, javax.ejb.RemoveException;


    public abstract HomeHandle 
    getHomeHandle() throws java.rmi.RemoteException;


    public abstract EJBMetaData 
    getEJBMetaData() throws java.rmi.RemoteException;


    /**
     * Returns this servant's CORBA reference narrowed to EJBHome; the overload that takes an ORB
     * does the same against the given ORB.
     */
    public org.omg.CORBA.Object _this() {
        return (org.omg.CORBA.Object) 
            javax.rmi.PortableRemoteObject.narrow(_this_object(),
                                                  ejbHomeClass == null
                                                  ? ejbHomeClass = loadClass("javax.ejb.EJBHome")
                                                  : ejbHomeClass);
    }


    public org.omg.CORBA.Object _this(org.omg.CORBA.ORB orb) {
        return (org.omg.CORBA.Object)
            javax.rmi.PortableRemoteObject.narrow(_this_object(orb),
                                                  ejbHomeClass == null
                                                  ? ejbHomeClass = loadClass("javax.ejb.EJBHome")
                                                  : ejbHomeClass);
    }


    /**
     * Turns ClassNotFoundException into the unchecked NoClassDefFoundError so the lookup can sit
     * inside field and initializer expressions that cannot throw checked exceptions.
     */
    static java.lang.Class loadClass(String className) {
        try {
            return java.lang.Class.forName(className);
        }
        catch (java.lang.ClassNotFoundException ex) {
            throw new java.lang.NoClassDefFoundError(ex.getMessage());
        }
    }

}
