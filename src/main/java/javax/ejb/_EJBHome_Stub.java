/*
 * Client-side proxy for the EJB home interface that turns each Java call into a CORBA request.
 * Each method opens a request under an operation name that matches the servant's table, writes its
 * arguments as values, sends it, and reads any result from the reply. An exception reply is
 * unmarshalled and rethrown when it is a declared type, a remarshal request resends by calling the
 * method again, and CORBA system exceptions are mapped to RemoteException. The reply stream is
 * released in a finally block on every path.
 */
package javax.ejb;

public class _EJBHome_Stub extends javax.rmi.CORBA.Stub 
    implements javax.ejb.EJBHome {

    /**
     * Sends remove__javax_ejb_Handle with the handle as its only value; the call is void, so it
     * returns once the reply arrives and reads nothing from it.
     */
    public void remove(javax.ejb.Handle handle) throws java.rmi.RemoteException, javax.ejb.RemoveException {
        org.omg.CORBA.portable.InputStream _in = null;
        try {
            try {
                org.omg.CORBA.portable.OutputStream _out;
                // The second argument, true, asks for a reply, so _invoke blocks until the server
                // answers.
                _out = (org.omg.CORBA.portable.OutputStream) this._request( "remove__javax_ejb_Handle", true);
                com.iona.gnippam.ValueHandler.writeValue( _out, handle);
                _in = (org.omg.CORBA.portable.InputStream) this._invoke( _out);
                return;
            }
            catch (org.omg.CORBA.portable.ApplicationException _ex) {
                // An ApplicationException means the server sent an exception reply; the marshalled
                // exception is read with the stub's class loader and rethrown only if it is a
                // declared type, otherwise it is wrapped in UnexpectedException.
                _in = (org.omg.CORBA.portable.InputStream) _ex.getInputStream();
                final Exception ex = (Exception)
                    com.iona.gnippam.ValueHandler.readException(com.iona.gnippam.Util.getStubClassLoader(this), _in);
                if (ex instanceof java.rmi.RemoteException)
                    throw (java.rmi.RemoteException) ex;
                else if (ex instanceof javax.ejb.RemoveException)
                    throw (javax.ejb.RemoveException) ex;
                else throw new java.rmi.UnexpectedException("", ex);
            }
            catch (org.omg.CORBA.portable.RemarshalException _exRM) {
                // The ORB asked for the request to be sent again.
                remove( handle);
            }
        }
        catch (org.omg.CORBA.SystemException _ex) {
            // CORBA system exceptions are converted into a RemoteException by the helper and
            // thrown.
            throw com.iona.gnippam.Util.mapSystemException( _ex);
        }
        finally {
            // Runs on every path, including retries; _in stays null unless a reply or exception
            // stream was obtained, and a retry's own reply is released by that retry's own
            // finally.
            this._releaseReply( _in);
        }
    }


    public void remove(java.lang.Object primaryKey) throws java.rmi.RemoteException, javax.ejb.RemoveException {
        org.omg.CORBA.portable.InputStream _in = null;
        try {
            try {
                org.omg.CORBA.portable.OutputStream _out;
                _out = (org.omg.CORBA.portable.OutputStream) this._request( "remove__java_lang_Object", true);
                // The primary key is cast to Serializable before writing, so a key that is not
                // Serializable fails here with ClassCastException before _invoke sends anything.
                com.iona.gnippam.ValueHandler.writeValue( _out, (java.io.Serializable) primaryKey);
                _in = (org.omg.CORBA.portable.InputStream) this._invoke( _out);
                return;
            }
            catch (org.omg.CORBA.portable.ApplicationException _ex) {
                _in = (org.omg.CORBA.portable.InputStream) _ex.getInputStream();
                final Exception ex = (Exception)
                    com.iona.gnippam.ValueHandler.readException(com.iona.gnippam.Util.getStubClassLoader(this), _in);
                if (ex instanceof java.rmi.RemoteException)
                    throw (java.rmi.RemoteException) ex;
                else if (ex instanceof javax.ejb.RemoveException)
                    throw (javax.ejb.RemoveException) ex;
                else throw new java.rmi.UnexpectedException("", ex);
            }
            catch (org.omg.CORBA.portable.RemarshalException _exRM) {
                // Retries by calling itself; each retry starts a new request, and nothing limits
                // how many times the ORB can ask for one.
                remove( primaryKey);
            }
        }
        catch (org.omg.CORBA.SystemException _ex) {
            throw com.iona.gnippam.Util.mapSystemException( _ex);
        }
        finally {
            this._releaseReply( _in);
        }
    }


    public javax.ejb.EJBMetaData getEJBMetaData() throws java.rmi.RemoteException {
        org.omg.CORBA.portable.InputStream _in = null;
        try {
            try {
                org.omg.CORBA.portable.OutputStream _out;
                _out = (org.omg.CORBA.portable.OutputStream) this._request( "getEJBMetaData", true);
                _in = (org.omg.CORBA.portable.InputStream) this._invoke( _out);
                // Reads the metadata value from the reply with the stub's class loader and casts
                // it to EJBMetaData.
                return (javax.ejb.EJBMetaData) com.iona.gnippam.ValueHandler.readValue(com.iona.gnippam.Util.getStubClassLoader(this), _in);
            }
            catch (org.omg.CORBA.portable.ApplicationException _ex) {
                _in = (org.omg.CORBA.portable.InputStream) _ex.getInputStream();
                final Exception ex = (Exception)
                    com.iona.gnippam.ValueHandler.readException(com.iona.gnippam.Util.getStubClassLoader(this), _in);
                // Only RemoteException is declared here, so any other exception from the server, a
                // RemoveException included, is wrapped in UnexpectedException.
                if (ex instanceof java.rmi.RemoteException)
                    throw (java.rmi.RemoteException) ex;
                else throw new java.rmi.UnexpectedException("", ex);
            }
            catch (org.omg.CORBA.portable.RemarshalException _exRM) {
                // Returns the retried call's result directly.
                return getEJBMetaData();
            }
        }
        catch (org.omg.CORBA.SystemException _ex) {
            throw com.iona.gnippam.Util.mapSystemException( _ex);
        }
        finally {
            this._releaseReply( _in);
        }
    }


    public javax.ejb.HomeHandle getHomeHandle() throws java.rmi.RemoteException {
        org.omg.CORBA.portable.InputStream _in = null;
        try {
            try {
                org.omg.CORBA.portable.OutputStream _out;
                _out = (org.omg.CORBA.portable.OutputStream) this._request( "getHomeHandle", true);
                _in = (org.omg.CORBA.portable.InputStream) this._invoke( _out);
                return (javax.ejb.HomeHandle) com.iona.gnippam.ValueHandler.readValue(com.iona.gnippam.Util.getStubClassLoader(this), _in);
            }
            catch (org.omg.CORBA.portable.ApplicationException _ex) {
                _in = (org.omg.CORBA.portable.InputStream) _ex.getInputStream();
                final Exception ex = (Exception)
                    com.iona.gnippam.ValueHandler.readException(com.iona.gnippam.Util.getStubClassLoader(this), _in);
                if (ex instanceof java.rmi.RemoteException)
                    throw (java.rmi.RemoteException) ex;
                else throw new java.rmi.UnexpectedException("", ex);
            }
            catch (org.omg.CORBA.portable.RemarshalException _exRM) {
                return getHomeHandle();
            }
        }
        catch (org.omg.CORBA.SystemException _ex) {
            throw com.iona.gnippam.Util.mapSystemException( _ex);
        }
        finally {
            this._releaseReply( _in);
        }
    }


    /**
     * Hands the locality check to a helper utility.
     */
    public boolean _is_local() {
        return com.iona.corba.rmi.Utility.isLocal(this);
    }


    public String[] _ids() {
        return _interfaces;
    }

    /**
     * Repository IDs reported by _ids and by the servant's _all_interfaces; the first entry names
     * the EJBHome interface.
     */
    public static final String[] _interfaces = new String[] {
        "RMI:javax.ejb.EJBHome:0000000000000000",
        ""
    };



}
