package com.hp.mwlabs.j2ee.containers.ejb;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.j2ee.Application;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.DeploymentDescriptor;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.DeploymentDescriptorCommon;
import com.hp.mwlabs.j2ee.containers.ejb.security.CurrentSubject;
import com.hp.mwlabs.j2ee.containers.ejb.transaction.TransactionAttribute;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.security.Principal;
import java.util.HashMap;

import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBObject;
import javax.ejb.EnterpriseBean;
import javax.ejb.Handle;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

/**
 * Abstract container-side wrapper around one EnterpriseBean instance. It is serializable, but the
 * home is transient; only the application and ejb name are written, and the home is looked up
 * again from them after reading.
 */
public abstract class EjbBean implements Serializable, EjbBeanMarker {
  /**
   * Filled in by writeObject from the home and used by readObject, together with m_ejbName, to
   * find the home again.
   */
  private Application m_application;
  protected EnterpriseBean m_eBean;
  
  protected transient EjbHome m_home;
  protected EjbContext m_context ;
  protected String m_mthSig;
  protected int m_lastTransIsoLevel;
  protected int m_lastTransAttr;
  protected HpmwIdentity m_lastIden;
  // used to reconstruct the home on the far side
  private String m_ejbName = null;
  /**
   * Transient fields must be re-created in readObject, because deserialization leaves them null.
   */
  private transient ThreadLocal m_secContextThreadAssocation = new ThreadLocal();
  protected transient TransactionManager m_tm = ServiceRepository.getTransactionManager();
  protected boolean m_discardedBean = false;
  protected EJBObject m_delegator = null;
  protected EjbHandle m_ejbHandle;
  protected transient HashMap m_methodMap = new HashMap();
  private static Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();

  public EjbBean() {
  }

  public EJBHome getEJBHome() throws RemoteException {
    return ((EJBHome) m_home.getObjectReference()) ;
  }

  public EJBLocalHome getEJBLocalHome() throws EJBException {
    return (m_home.getLocalHomeDelegator()) ;
  }

  /**
   * remove() passes 1 and local_remove() passes 2, so the mode tells the remote path from the
   * local one.
   */
  public abstract void remove(int interfaceMode) throws RemoteException, javax.ejb.RemoveException; 
    
  public void remove() throws RemoteException, javax.ejb.RemoveException {
    remove(1);
  }
      
  public void local_remove() throws RemoteException, javax.ejb.RemoveException {
    remove(2);
  }

  /**
   * The handle is built on the first call by the subclass and then cached, so later calls return
   * the same instance.
   */
  public Handle getHandle() throws RemoteException {
    m_logger.enter("EjbBean", "getHandle()");
    // Construct an EjbHandle lazily, so that at the time it is known
    // if it is a Stateful or Stateless bean
    if (m_ejbHandle == null) {
      m_ejbHandle =  hpmw_getHandle();
    }
    return m_ejbHandle;
  }
  
  protected abstract EjbHandle hpmw_getHandle() throws RemoteException;
  
  public abstract boolean isIdentical(EJBObject obj) throws RemoteException;

  /**
   * Access is checked before the transaction is set up, so a call that is refused throws before
   * any transaction work starts.
   */
  public void setupMethodCall(String methodName, String[] args, int intfType) throws RemoteException {
    m_logger.debug("setupMethod", ((DeploymentDescriptorCommon)getDeploymentDescriptor()).getEjbName(), methodName);  
    m_mthSig = methodName;
    m_home.checkAccess(methodName, args, intfType);
    setupMethodTransaction(methodName, args, intfType);
  } 

  public abstract void commitMethodTransaction(final String methodName, final String[] args, int intfType) throws RemoteException;
  public abstract void setupMethodTransaction(String methodName, String[] args, int intfType) throws RemoteException ;
  
  public UserTransaction getUserTransaction() {
    return ServiceRepository.getUserTransaction();
  }
  
  public Principal getUser() {
    Principal iden = null;
    return iden;
  }

  // all method specific code which needs to be run after a method finishes gets run here
  public boolean onAfterMethod(String methodName, String[] args, int intfType) throws RemoteException {
    m_mthSig = null;
    try {
      if (!m_discardedBean) {
        commitMethodTransaction(methodName, args, intfType);
      }
    } finally {
      m_home.unsetComponentJavaContext() ;
      resetSecurityContext();
    }
    
    return true;
  }

  // common create code 
  public boolean onBeforeCreate(String mthSig) throws RemoteException, javax.ejb.CreateException {
    // for stateless sessions and messages (and anything else that 
    // doesn't have multiple instances reusing the same instance, 
    // we don't care about this test
    return true;
  }
  
  // common create code 
  public boolean onAfterCreate(String mthSig) throws javax.ejb.CreateException {
      // for stateless sessions and messages (and anything else that 
      // doesn't have multiple instances reusing the same instance, 
      // we don't care about this test
    return true;
  }

  // common remove code
  public boolean onBeforeRemove() { 
    // Pairs with onAfterRemove, which unsets the context set here.
    m_home.setComponentJavaContext();

    return true;
  }

  // common remove code
  public boolean onAfterRemove() {
    m_home.unsetComponentJavaContext();

    return true;
  }
  
  public void setEJBHome(EjbHome ejbhome) {
    m_home = ejbhome;
  }

  public void setDeploymentDescriptor(DeploymentDescriptor dd) {
    //   by default, do nothing
  }

  public DeploymentDescriptor getDeploymentDescriptor() {
    return m_home.getDeploymentDescriptor();
  }

  public void setEJBBean(javax.ejb.EnterpriseBean bean) {
    m_eBean = bean;
  }

  public javax.ejb.EnterpriseBean getEJBBean() {
    return m_eBean;
  }

  public boolean isDiscarded(){
    return m_discardedBean;
  }

  public CurrentSubject getCurrentSubject() {
    m_logger.debug("getContext", ((DeploymentDescriptorCommon)getDeploymentDescriptor()).getEjbName());
      return getHomeImplementation().getCurrentSubjectManager().getCurrentSubject();
  }
  
  public javax.ejb.EJBContext getEjbContext() {
    return m_context;
  }

  /**
   * Whether the transaction is rolled back is left to the transaction attribute of the called
   * method; this method only looks that attribute up.
   */
  protected void onNonAppException(Throwable t, String methodName, String[] args, int intfType) throws RemoteException {
    m_logger.info("NonAppException", t.getMessage(), methodName);  

    Method method = m_home.getMethodObject(methodName, args, intfType);
    TransactionAttribute transAttribute = getDeploymentDescriptor().getMethodTransactionAttribute(method);
    transAttribute.rollbackOps(this, t, intfType);
  }

  protected void onAppException(Exception e) {
    //NOTE : all application exceptions just get passed along
    // the transaction is not influenced by them
  }

  // custom serialization work
  private void readObject(ObjectInputStream is) throws IOException, ClassNotFoundException {
    m_logger.enter("EjbBean", "readObject");
    is.defaultReadObject(); 

    // get the transient fields back
    m_tm = ServiceRepository.getTransactionManager();
    m_secContextThreadAssocation =  new ThreadLocal();
    // Runs after defaultReadObject, so m_application and m_ejbName are already restored when the
    // home is looked up by them.
    m_home = DeployedBeanRepository.getByEjbName(m_application, m_ejbName); 
  }

  //  custom serialization work
  private void writeObject(ObjectOutputStream os) throws IOException {
    // save off the instance name for later reconstruction of the home
    m_application = m_home.getApplication();
    m_ejbName = ((DeploymentDescriptorCommon)m_home.getDeploymentDescriptor()).getEjbName();
     
    // Must come after the two assignments above so the application and ejb name are in the stream.
    // m_home must be set, or this throws NullPointerException.
    os.defaultWriteObject();
  }

  // tell the home that this remote instance is gone
  public void finalize() {
    m_logger.enter("EjbBean", "finalize");

    // Each collected instance lowers the home's remote count by one. This needs m_home to be
    // non-null.
    m_home.decrementRemoteCounter();
  }

  public boolean inTransaction() {
    return m_context.isInTransaction();
  }
  
  protected void setInstanceReferenceToNull() {
    // clear the instance so we don't pass in anything dynamically
    m_eBean = null;
  }

  // get & set eBean in the bean instance
  public void setBeanInstance(javax.ejb.EnterpriseBean bean) {
    m_eBean = bean;
  }
  
  public javax.ejb.EnterpriseBean getBeanInstance() {
    return m_eBean;
  }  
  
  protected void resetInstanceContext() throws RemoteException {

  }
  
  protected void setDelegator(EJBObject delegator) {
    m_delegator = delegator;
  }

  public EJBObject getDelegator() {
    return m_delegator;
  }
  
  public EjbHome getHomeImplementation() {
      return m_home;
  }
  
  public EjbClassLoader getEjbClassLoader() {
    return ((EjbClassLoader) m_home.getEjbClassLoader());
  }
  
  /**
   * Removes the current subject entry kept under this bean's ejb name, undoing the setup done for
   * the call.
   */
  protected void resetSecurityContext() {
    getHomeImplementation().getCurrentSubjectManager().removeCurrentContext(
           ((DeploymentDescriptorCommon)getHomeImplementation().getDeploymentDescriptor()).getEjbName());
  }

  public Object invokeContainerImplMethod(String generatedMethodName, String[] paramTypes, Object[] args, int intfType) throws RemoteException {
      return m_home.invokeContainerImplMethod(this, generatedMethodName, paramTypes, args, intfType);
  }
}
