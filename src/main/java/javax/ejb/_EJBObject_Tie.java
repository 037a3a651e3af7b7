/*
 * Forwards the EJBObject operations to a target object through reflection, so the target only
 * needs public methods with matching names and parameter types. The target sits in delegate and is
 * set by a constructor, _delegate or setTarget. Each forwarding method looks the method up on the
 * target's runtime class and invokes it. It then maps every failure to RemoteException, or to
 * RemoveException for remove. A target must be set before any forwarding call, and a POA given
 * here replaces the inherited default.
 */
package javax.ejb;

import java.rmi.RemoteException;

import org.omg.CORBA.ORB;
import org.omg.PortableServer.POA;

public class _EJBObject_Tie extends _EJBObject_Servant implements javax.rmi.CORBA.Tie {

    /**
     * Receives every forwarded call; while null, each forwarding method fails with a
     * RemoteException wrapping the NullPointerException from getClass().
     */
    Object delegate = null;
    /**
     * When left null, _default_POA defers to the superclass, so a POA needs setting only to
     * override the default.
     */
    POA poa = null;
    ORB orb = null;

    public _EJBObject_Tie() {}

    public _EJBObject_Tie(Object target) { this.delegate = target; }

    public _EJBObject_Tie(Object target, POA poa) { this.delegate = target; this.poa = poa; }

    public void _delegate(Object target) { this.delegate = target; }

    public Object _delegate() { return this.delegate; }

    public void _poa(POA poa) { this.poa = poa; }

    public POA _default_POA() {
        if (poa == null) return super._default_POA();
        return poa;
    }

    public org.omg.CORBA.Object thisObject() {
        try {
            // Any exception from the lookup, including the servant cast, falls back to _this()
            // rather than failing.
            return this._poa().servant_to_reference((org.omg.PortableServer.Servant)this);
        } catch (Exception ex) {
            return _this();
        }
    }

    public void deactivate() { }

    public ORB orb() { return this._orb(); }

    /**
     * The argument must be a CORBA_2_3 ORB or the cast throws ClassCastException; this tie is then
     * registered as the ORB's delegate.
     */
    public void orb(ORB orb) { ((org.omg.CORBA_2_3.ORB) orb).set_delegate(this); }

    /**
     * Shares the delegate field with _delegate, so setTarget and getTarget act on the same
     * reference.
     */
    public void setTarget(java.rmi.Remote target) { this._delegate(target); }

    /**
     * Throws ClassCastException if the stored target is not a java.rmi.Remote.
     */
    public java.rmi.Remote getTarget() { return (java.rmi.Remote)this._delegate(); }

    public void remove() throws RemoteException, RemoveException {
        java.lang.Class[] parameterTypes = {};
        try {
            // getMethod finds only public methods; a missing one raises NoSuchMethodException,
            // which the last catch wraps in RemoteException.
            java.lang.reflect.Method theMethod = this.delegate.getClass().getMethod("remove",parameterTypes);
            Object[] theArguments = {};
            theMethod.invoke(this.delegate,theArguments);
        } catch (java.lang.reflect.InvocationTargetException ite)  {
            // RemoveException is tested first because it is not a RemoteException; any other
            // exception from the target is wrapped with an empty message.
            if (ite.getTargetException() instanceof RemoveException)
                throw (RemoveException)ite.getTargetException();
            else
                if (ite.getTargetException() instanceof RemoteException)
                    throw (RemoteException)ite.getTargetException();
                else
                    throw new RemoteException("",ite.getTargetException());
        } catch (RuntimeException re) {
            // Comes before the general clause so unchecked failures, such as a null delegate,
            // become RemoteException.
            throw new RemoteException("",re);
        } catch (Exception ex) {
            // A RemoteException reaching this clause passes through unchanged instead of being
            // wrapped twice.
            if (ex instanceof RemoteException)
                throw (RemoteException)ex;
            throw new RemoteException("",ex);
        }
    }

    public EJBHome getEJBHome() throws RemoteException {
        java.lang.Class[] parameterTypes = {};
        try {
            java.lang.reflect.Method theMethod = this.delegate.getClass().getMethod("getEJBHome",parameterTypes);
            Object[] theArguments = {};
            // The cast sits inside the try, so a result that is not an EJBHome gives a
            // ClassCastException that is wrapped as RemoteException.
            return (EJBHome)theMethod.invoke(this.delegate,theArguments);
        } catch (java.lang.reflect.InvocationTargetException ite)  {
            if (ite.getTargetException() instanceof RemoteException)
                throw (RemoteException)ite.getTargetException();
            else
                throw new RemoteException("",ite.getTargetException());
        } catch (RuntimeException re) {
            throw new RemoteException("",re);
        } catch (Exception ex) {
            if (ex instanceof RemoteException)
                throw (RemoteException)ex;
            throw new RemoteException("",ex);
        }
    }

    public Handle getHandle() throws RemoteException {
        java.lang.Class[] parameterTypes = {};
        try {
            java.lang.reflect.Method theMethod = this.delegate.getClass().getMethod("getHandle",parameterTypes);
            Object[] theArguments = {};
            return (Handle)theMethod.invoke(this.delegate,theArguments);
        } catch (java.lang.reflect.InvocationTargetException ite)  {
            if (ite.getTargetException() instanceof RemoteException)
                throw (RemoteException)ite.getTargetException();
            else
                throw new RemoteException("",ite.getTargetException());
        } catch (RuntimeException re) {
            throw new RemoteException("",re);
        } catch (Exception ex) {
            if (ex instanceof RemoteException)
                throw (RemoteException)ex;
            throw new RemoteException("",ex);
        }
    }

    public Object getPrimaryKey() throws RemoteException {
        java.lang.Class[] parameterTypes = {};
        try {
            java.lang.reflect.Method theMethod = this.delegate.getClass().getMethod("getPrimaryKey",parameterTypes);
            Object[] theArguments = {};
            // The result is returned without a cast, so a key of any type passes through.
            return theMethod.invoke(this.delegate,theArguments);
        } catch (java.lang.reflect.InvocationTargetException ite)  {
            if (ite.getTargetException() instanceof RemoteException)
                throw (RemoteException)ite.getTargetException();
            else
                throw new RemoteException("",ite.getTargetException());
        } catch (RuntimeException re) {
            throw new RemoteException("",re);
        } catch (Exception ex) {
            if (ex instanceof RemoteException)
                throw (RemoteException)ex;
            throw new RemoteException("",ex);
        }
    }

    public boolean isIdentical(EJBObject o) throws RemoteException {
        // getMethod matches parameter types exactly, so the target must declare
        // isIdentical(EJBObject), not an overload taking a subtype; the Class is resolved once and
        // cached.
        java.lang.Class[] parameterTypes = {(ejbObjectClass == null ? (ejbObjectClass = classForName("javax.ejb.EJBObject")) : ejbObjectClass)};
        try {
            java.lang.reflect.Method theMethod = this.delegate.getClass().getMethod("isIdentical",parameterTypes);
            Object[] theArguments = {o};
            // A null result from the target fails unboxing, and the NullPointerException is
            // wrapped as RemoteException.
            return ((Boolean)theMethod.invoke(this.delegate,theArguments)).booleanValue();
        } catch (java.lang.reflect.InvocationTargetException ite)  {
            if (ite.getTargetException() instanceof RemoteException)
                throw (RemoteException)ite.getTargetException();
            else
                throw new RemoteException("",ite.getTargetException());
        } catch (RuntimeException re) {
            throw new RemoteException("",re);
        } catch (Exception ex) {
            if (ex instanceof RemoteException)
                throw (RemoteException)ex;
            throw new RemoteException("",ex);
        }
    }

    // Lazily loaded Class for javax.ejb.EJBObject
    static Class ejbObjectClass = null;

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError, an Error raised before isIdentical's
     * try, so none of its clauses catch it.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
