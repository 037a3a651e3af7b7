/*
 * Binds a plain target object to the servant skeleton so that incoming home calls reach it. The
 * servant's abstract business methods are implemented by looking up the public method of the same
 * name on the delegate by reflection and invoking it. Failures are then translated: declared
 * exceptions pass through, and everything else becomes a RemoteException. The delegate, and
 * optionally a POA, come in through the constructors or setters and must be present before
 * requests arrive. The remaining methods give the RMI-IIOP tie view of this servant: its target,
 * its reference and its ORB.
 */
package javax.ejb;

public class _EJBHome_Tie extends _EJBHome_Servant implements javax.rmi.CORBA.Tie {

    /**
     * Object that calls are forwarded to; if it is still null when a call arrives,
     * delegate.getClass() throws NullPointerException inside the try, which is caught and rethrown
     * as a RemoteException.
     */
    Object delegate;
    /**
     * Optional POA override; null makes _default_POA fall back to the inherited default.
     */
    org.omg.PortableServer.POA poa;
    org.omg.CORBA.ORB orb;


    /**
     * Leaves delegate null until _delegate or setTarget is called.
     */
    public _EJBHome_Tie() {
        super();
    }


    public _EJBHome_Tie(Object delegate) {
        super();
        this.delegate = delegate;
    }


    public _EJBHome_Tie(Object delegate, org.omg.PortableServer.POA poa) {
        super();
        this.delegate = delegate;
        this.poa = poa;
    }


    public void _delegate(Object delegate) {
        this.delegate = delegate;
    }


    public Object _delegate() {
        return this.delegate;
    }


    public void _poa(org.omg.PortableServer.POA poa) {
        this.poa = poa;
    }


    public org.omg.PortableServer.POA _default_POA() {
        if (this.poa == null)
            return super._default_POA();
        else {
            return this.poa;
        }
    }


    public org.omg.CORBA.Object thisObject() {
        org.omg.CORBA.Object ref;
        try {
            // The no-argument _poa() is the POA lookup inherited from Servant, not the setter
            // declared above.
            ref = _poa().servant_to_reference(this);
        }
        catch (Exception ex) {
            // Not active in the POA; fall back to implicit activation.
            ref = _this();
        }
        return ref;
    }


    public void deactivate() {
    }


    public org.omg.CORBA.ORB orb() {
        return _orb();
    }


    /**
     * Registers this servant with the given ORB by setting it as the ORB's delegate; the argument
     * must be a CORBA_2_3 ORB, or the cast fails.
     */
    public void orb(org.omg.CORBA.ORB the_orb) {
        ((org.omg.CORBA_2_3.ORB) the_orb).set_delegate(this);
    }


    /**
     * setTarget and getTarget are the RMI-IIOP tie view of the same delegate field; getTarget's
     * cast fails if an Object constructor set the delegate to something that is not Remote.
     */
    public void setTarget(java.rmi.Remote obj) {
        _delegate(obj);
    }


    public java.rmi.Remote getTarget() {
        return (java.rmi.Remote) this._delegate();
    }


    /**
     * Forwards to the delegate's public remove(Handle), found by reflection, and rethrows its
     * declared exceptions unchanged.
     */
    public void 
    remove(javax.ejb.Handle handle) throws java.rmi.RemoteException, javax.ejb.RemoveException {

        java.lang.Class[] params = new java.lang.Class[] {
            handleClass == null
            ? handleClass = loadClass("javax.ejb.Handle")
            : handleClass
        };

        try {
            // getMethod matches exact parameter types, so the delegate must have a public
            // remove(Handle); a remove that takes a subtype of Handle is not found, and the
            // NoSuchMethodException ends up wrapped in a RemoteException.
            java.lang.reflect.Method method = (delegate.getClass()).getMethod("remove", params);
            java.lang.Object[] args = new java.lang.Object[] {handle};
            method.invoke(delegate, args);
            return;
        }

        catch (java.lang.reflect.InvocationTargetException exception) {
            // RemoveException is tested first and rethrown as is, then RemoteException; anything
            // else the delegate throws, such as an IllegalStateException, becomes a
            // RemoteException with that cause.
            if (exception.getTargetException() instanceof javax.ejb.RemoveException)
                throw (javax.ejb.RemoveException) exception.getTargetException();
            if (exception.getTargetException() instanceof java.rmi.RemoteException)
                throw (java.rmi.RemoteException) exception.getTargetException();
            else throw new java.rmi.RemoteException("", exception.getTargetException());
        }
        catch (RuntimeException exception) {
            // Runtime failures from the reflection calls themselves, such as a null delegate or a
            // wrong argument, are wrapped in RemoteException.
            throw new java.rmi.RemoteException("", exception);
        }
        catch (Exception exception) {
            // Remaining checked reflection failures, such as NoSuchMethodException or
            // IllegalAccessException, are wrapped in RemoteException.
            if (exception instanceof java.rmi.RemoteException)
                throw (java.rmi.RemoteException) exception;
            else throw new java.rmi.RemoteException("", exception);
        }

    }


    /**
     * Same forwarding as remove(Handle), but the lookup uses Object as the parameter type, so the
     * delegate needs exactly remove(Object); a delegate with only remove(String), for example,
     * fails the lookup.
     */
    public void remove(java.lang.Object primaryKey) throws java.rmi.RemoteException, javax.ejb.RemoveException {

        java.lang.Class[] params = new java.lang.Class[] {
            objectClass == null
            ? objectClass = loadClass("java.lang.Object")
            : objectClass
        };

        try {
            java.lang.reflect.Method method = (delegate.getClass()).getMethod("remove", params);
            java.lang.Object[] args = new java.lang.Object[] {primaryKey};
            method.invoke(delegate, args);
            return;
        }

        catch (java.lang.reflect.InvocationTargetException exception) {
            if (exception.getTargetException() instanceof javax.ejb.RemoveException)
                throw (javax.ejb.RemoveException) exception.getTargetException();
            if (exception.getTargetException() instanceof java.rmi.RemoteException)
                throw (java.rmi.RemoteException) exception.getTargetException();
            else throw new java.rmi.RemoteException("", exception.getTargetException());
        }
        catch (RuntimeException exception) {
            throw new java.rmi.RemoteException("", exception);
        }
        catch (Exception exception) {
            if (exception instanceof java.rmi.RemoteException)
                throw (java.rmi.RemoteException) exception;
            else throw new java.rmi.RemoteException("", exception);
        }

    }


    /**
     * Empty parameter and argument arrays select the no-argument getEJBMetaData; only
     * RemoteException passes through unchanged, and everything else is wrapped.
     */
    public javax.ejb.EJBMetaData getEJBMetaData() throws java.rmi.RemoteException {

        java.lang.Class[] params = new java.lang.Class[] {
        };

        try {
            java.lang.reflect.Method method = (delegate.getClass()).getMethod("getEJBMetaData", params);
            java.lang.Object[] args = new java.lang.Object[] {
            };
            // The result is cast to EJBMetaData; a delegate that returns another type throws
            // ClassCastException here, which the RuntimeException catch wraps.
            return (javax.ejb.EJBMetaData) method.invoke(delegate, args);
        }

        catch (java.lang.reflect.InvocationTargetException exception) {
            if (exception.getTargetException() instanceof java.rmi.RemoteException)
                throw (java.rmi.RemoteException) exception.getTargetException();
            else throw new java.rmi.RemoteException("", exception.getTargetException());
        }
        catch (RuntimeException exception) {
            throw new java.rmi.RemoteException("", exception);
        }
        catch (Exception exception) {
            if (exception instanceof java.rmi.RemoteException)
                throw (java.rmi.RemoteException) exception;
            else throw new java.rmi.RemoteException("", exception);
        }

    }


    /**
     * Mirrors getEJBMetaData, forwarding to the delegate's no-argument getHomeHandle.
     */
    public javax.ejb.HomeHandle getHomeHandle() throws java.rmi.RemoteException {

        java.lang.Class[] params = new java.lang.Class[] {
        };

        try {
            java.lang.reflect.Method method = (delegate.getClass()).getMethod("getHomeHandle", params);
            java.lang.Object[] args = new java.lang.Object[] {
            };
            return (javax.ejb.HomeHandle) method.invoke(delegate, args);
        }

        catch (java.lang.reflect.InvocationTargetException exception) {
            if (exception.getTargetException() instanceof java.rmi.RemoteException)
                throw (java.rmi.RemoteException) exception.getTargetException();
            else throw new java.rmi.RemoteException("", exception.getTargetException());
        }
        catch (RuntimeException exception) {
            throw new java.rmi.RemoteException("", exception);
        }
        catch (Exception exception) {
            if (exception instanceof java.rmi.RemoteException)
                throw (java.rmi.RemoteException) exception;
            else throw new java.rmi.RemoteException("", exception);
        }

    }


    /**
     * Does the same conversion as the servant's loadClass; it is declared again here and used for
     * the parameter types of the remove lookups.
     */
    static java.lang.Class loadClass(String className) {
        try {
            return java.lang.Class.forName(className);
        }
        catch (java.lang.ClassNotFoundException ex) {
            throw new java.lang.NoClassDefFoundError(ex.getMessage());
        }
    }


    /**
     * Class objects for the remove lookups, filled on first use; declaring them after the methods
     * works because static fields are visible throughout the class.
     */
    static java.lang.Class handleClass;
    static java.lang.Class objectClass;

}
