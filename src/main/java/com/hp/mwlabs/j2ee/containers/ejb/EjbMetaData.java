package com.hp.mwlabs.j2ee.containers.ejb;

import com.hp.mwlabs.common.util.corba.ORBHolder;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.DeploymentDescriptor;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.EntityDescriptor;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.SessionDescriptor;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;
import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.ORB;

/** 
 * Serializable EJBMetaData implementation. On serialization a CORBA home reference
 * is stored in stringified form and recovered on demand.
 */
public
class EjbMetaData implements EJBMetaData, Serializable {

  /** Class of the remote interface. */
  protected Class m_remoteIClass;

  /** Class name of the remote interface. */
  protected String m_remoteIClassName = null;

  /** Class of the home interface. */
  protected Class m_homeIClass;

  /** Class name of the home interface. */
  protected String m_homeIClassName = null;

  /** Class of the primary key. */
  protected Class m_primKeyClass;

  /** Class name of the primary key. */
  protected String m_primKeyClassName = null;

  /** True if the bean is an entity bean. */
  protected boolean m_isEnt;

  /** True if the bean is a stateless session bean. */
  protected boolean m_statelessSession;

  /** Home object. */
  protected EJBHome m_home;

///////////////
  private String m_stringifiedHome = null;

  /**
   * Return the EJBHome object for the bean type, recovering it from its
   * stringified form if necessary.
   *
   * @return the EJBHome object for the bean type.
   */
  public  
  EJBHome getEJBHome() {

    // After deserialization a CORBA home exists only in stringified form, so the first call turns
    // it back into a live reference.
    if (m_home == null) {
      attemptHomeRecovery();
    }

    return m_home;
  }

  /**
   * With no stringified form this does nothing and getEJBHome returns null. Any failure to resolve
   * or narrow the reference is reported as an IllegalStateException.
   */
  private void attemptHomeRecovery() {
    try {
      if (m_stringifiedHome != null) {
        org.omg.CORBA.ORB orb = ORBHolder.getORB();
        org.omg.CORBA.Object obj = orb.string_to_object(m_stringifiedHome);
        // Narrowing uses m_homeIClass, which readObject reloads from its name when it was not
        // restored.
        m_home = (EJBHome)PortableRemoteObject.narrow(obj, m_homeIClass);
      }
    } catch (Exception e) {
      // the home could not be recovered ... throw a runtime exception
      throw new IllegalStateException("Could not recover home");
    }
  }

  /**
   * Return the home interface class for the bean.
   *
   * @return class of the home interface.
   */
  public  
  Class getHomeInterfaceClass() { return m_homeIClass; }

  /**
   * Return the remote interface class for the bean.
   *
   * @return class of the remote interface.
   */
  public 
  Class getRemoteInterfaceClass() { return m_remoteIClass; }

  /**
   * Return the primary key class for the bean.
   *
   * @return class of the primary key, or null if none was loaded.
   */
   public
   Class getPrimaryKeyClass() { return m_primKeyClass; }

  /**
   * Identifies the bean's type. 
   * @return false if the bean is an entity bean; or true if it is session.
   */
  public
  boolean isSession() { return !m_isEnt; }

  /**
   * Tells whether the bean is a stateless session bean.
   * @return true if the bean is a session bean, and a stateless one at that.
   */
  public
  boolean isStatelessSession() { return m_statelessSession; }

  /**
   * Initializes this instance from the deployment descriptor, loading the
   * home, remote and primary key classes.
   * @param dd the deployment descriptor of the bean.
   * @param loader classloader to interpret class names in the descriptor with.
   */
  public
  void initialize(DeploymentDescriptor dd, ClassLoader loader) {

    // A null descriptor leaves every field as it was.
    if (dd == null) return;

    // Any descriptor that is not a SessionDescriptor counts as an entity, and the cast below then
    // requires it to be an EntityDescriptor.
    if (dd instanceof SessionDescriptor) {
      m_isEnt = false;
      m_statelessSession = !((SessionDescriptor)dd).isStateful();
    } else {
      m_statelessSession = false;
      m_isEnt = true;
    }

    try {
      m_homeIClassName = dd.getHome();
      m_remoteIClassName = dd.getRemote();

      if (m_isEnt) { // primary key restricted to entity beans.
        m_primKeyClassName = ((EntityDescriptor)dd).getPrimaryKeyClass();
      }

      m_homeIClass = loader.loadClass(m_homeIClassName);
      m_remoteIClass = loader.loadClass(m_remoteIClassName);

      // Session beans never set the key name, and an empty name is skipped, so m_primKeyClass
      // stays null in both cases.
      if (m_primKeyClassName != null && m_primKeyClassName.length() > 0) {
        m_primKeyClass = loader.loadClass(m_primKeyClassName);
      }

    } catch (Throwable t) {
      // A load failure is only printed. Classes loaded before the failure are kept and later ones
      // stay null.
      System.err.println(t.getMessage());
    }
  }

  /**
   * Sets the home object.
   */
  public 
  void setEJBHome(EJBHome home) { m_home = home; }

  /**
   * Prints instance onto standard error stream.
   * @param ejbMD the EJB MetaData.
   */
  public static
  void print(EJBMetaData ejbMD) {

    if(ejbMD == null) return;
    
    System.err.println(ejbMD.getHomeInterfaceClass().getName()); // home interface
    System.err.println(ejbMD.getRemoteInterfaceClass().getName()); // remote interface
    
    Class pkCls = ejbMD.getPrimaryKeyClass();
    String s = "NO PRIMARY KEY CLASS";
    if (pkCls != null) {
      s = pkCls.getName();
    }
    System.err.println(s);

    System.err.println(ejbMD.getEJBHome());

    System.err.println("Session is " + ejbMD.isSession()); 
  }

///////////////
  private void writeObject(ObjectOutputStream out) throws IOException {

    try {
      // The CORBA home is swapped for its stringified form and m_home is cleared, so
      // defaultWriteObject writes the string and not the reference. The live instance also loses
      // m_home here and recovers it on the next getEJBHome call. A home that is not a CORBA object
      // is written as it is.
      if (m_home != null) {
        if (m_home instanceof org.omg.CORBA.Object) {
          // store the CORBA home reference in stringified form
          org.omg.CORBA.ORB orb = ORBHolder.getORB();
          m_stringifiedHome = orb.object_to_string((org.omg.CORBA.Object)m_home);
          m_home = null;
        } else {
          m_stringifiedHome = null;
        }
      }
    } catch (Exception e) { m_home = null; }

    // This must come after the conversion above so that the stringified home is included.
    out.defaultWriteObject();
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {

    // Class fields are restored only if they resolve. Null ones are reloaded by name through this
    // class's own loader.
    in.defaultReadObject();

    // Reload the classes from their names when they were not restored.
    if (m_remoteIClass == null && m_remoteIClassName != null) m_remoteIClass = this.getClass().getClassLoader().loadClass(m_remoteIClassName);
    if (m_homeIClass == null && m_homeIClassName != null) m_homeIClass = this.getClass().getClassLoader().loadClass(m_homeIClassName);
    if (m_primKeyClass == null && m_primKeyClassName != null && m_primKeyClassName.length() > 0) m_primKeyClass = this.getClass().getClassLoader().loadClass(m_primKeyClassName); 
  }
}
