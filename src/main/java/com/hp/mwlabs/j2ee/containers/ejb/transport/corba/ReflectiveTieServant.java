package com.hp.mwlabs.j2ee.containers.ejb.transport.corba;

import com.sun.corba.ee.impl.presentation.rmi.ReflectiveTie;
import com.sun.corba.ee.spi.orb.ORB;

import java.rmi.NoSuchObjectException;
import java.rmi.Remote;

import javax.rmi.CORBA.Tie;

import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.UserException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.CORBA.portable.UnknownException;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;

/**
 * The servant of a home or bean object under the CORBA transport: the ORB's reflective tie over the
 * target, a generated delegator that implements the home or remote interface (the ORB's class is
 * final, so this one holds it). The transport loads ties by name, so the deployment tool writes a
 * subclass <code>_&lt;Interface&gt;_Tie</code> with an <code>(Object)</code> constructor for each home
 * and remote interface; clients use the ORB's dynamic stubs.
 */
public abstract class ReflectiveTieServant extends Servant implements Tie {
  private final ReflectiveTie m_tie = new ReflectiveTie(ORB.getPresentationManager());

  protected ReflectiveTieServant(Object target) {
    m_tie.setTarget((Remote) target);
  }

  public String[] _all_interfaces(POA poa, byte[] objectId) {
    return m_tie._all_interfaces(poa, objectId);
  }

  public OutputStream _invoke(String method, InputStream in, ResponseHandler reply) {
    try {
      return m_tie._invoke(method, in, reply);
    } catch (UnknownException e) {
      // The ORB sends a RemoteException as UNKNOWN, which the client reads as a ServerException; a
      // bean that is gone goes as OBJECT_NOT_EXIST, which it reads as NoSuchObjectException.
      if (e.originalEx instanceof NoSuchObjectException) {
        throw new OBJECT_NOT_EXIST(e.originalEx.getMessage());
      }
      throw e;
    }
  }

  public void setTarget(Remote target) {
    m_tie.setTarget(target);
  }

  public Remote getTarget() {
    return m_tie.getTarget();
  }

  public org.omg.CORBA.Object thisObject() {
    return _this_object();
  }

  public void deactivate() {
    try {
      _poa().deactivate_object(_poa().servant_to_id(this));
    } catch (UserException e) {
    }
  }

  public org.omg.CORBA.ORB orb() {
    return _orb();
  }

  public void orb(org.omg.CORBA.ORB orb) {
    ((org.omg.CORBA_2_3.ORB) orb).set_delegate(this);
  }
}
