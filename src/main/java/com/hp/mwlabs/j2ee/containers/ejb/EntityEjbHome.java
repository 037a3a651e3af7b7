package com.hp.mwlabs.j2ee.containers.ejb;

import com.hp.mw.common.lang.WrapperException;
import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.common.util.objectpool.ObjectPoolException;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.DeploymentDescriptorCommon;
import com.hp.mwlabs.j2ee.containers.ejb.transaction.TransactionAttribute;
import com.hp.mwlabs.j2ee.containers.ejb.transaction.TxEntityBeanProxy;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.FinderException;
import javax.ejb.Handle;
import javax.ejb.RemoveException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

public abstract class EntityEjbHome extends EjbHome {

   protected static Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();
   private static final String CLASS = EntityEjbHome.class.getName();

   protected ContainerImplObjectPoolService m_pool;
   protected String m_remoteImplClassName = null;
   protected String m_beanInstanceClassName = null;

   /** Store for Entity EJBs currently associated with a transaction or client */
   private EntityEjbBeanCache m_ejbCache = new EntityEjbBeanCache();

   /**
    * Transient, so readObject looks it up again after deserialization.
    */
   private transient TransactionManager m_tm = ServiceRepository.getTransactionManager();

   protected EJBObject m_remoteEntityDelegator = null;
   protected EJBLocalObject m_localEntityDelegator = null;
   protected boolean m_readOnly = false;
   protected boolean m_passivationEnabled = false;
   
   public EntityEjbHome() throws RemoteException {
   }

   /**
    * This must run before poolAcquire, poolRelease or stop, because m_pool is null until then. A
    * pool setup failure is rethrown as an unchecked exception.
    */
   public void start() {
      try {
         m_pool = new ContainerImplObjectPoolService(new EntityObjectManager(this), this);
      } catch (EjbContainerException e) {
         m_logger.warn("poolInitError");
         throw new EjbContainerSystemException(e.getMessage());
      }
   }

   /** Implementation parent class overridden for more EntityEjbHome-specific configuration-setting.
    */
   public void setConfiguration(EjbConfiguration configuration) {
      super.setConfiguration(configuration);
      // Both flags are read once here. passivationEnabled gates beanActivate in poolAcquire and
      // beanPassivate in poolRelease.
      m_readOnly = configuration.getBooleanProperty("readOnly");
      m_passivationEnabled = configuration.getBooleanProperty("passivationEnabled");
   }

   public EJBObject getRemoteEntityDelegator() {
	   return m_remoteEntityDelegator;
   }

   public EJBLocalObject getLocalEntityDelegator() {
	   return m_localEntityDelegator;
   }

   public void remove(Handle handle, int methodTypeConstant) throws RemoteException, RemoveException {
      final String methodName = "remove";
      final String[] signature = new String[] { "javax.ejb.Handle" };
      // The key comes from the handle's EJBObject before the try block, so if this call throws,
      // neither preInvokeMethod nor onAfterMethod runs.
      TxEntityBeanProxy bean = new TxEntityBeanProxy(this, handle.getEJBObject().getPrimaryKey());
      try {
         preInvokeMethod(methodName, signature, methodTypeConstant, bean);
         bean.getBean().remove(methodTypeConstant);
      } finally {
         onAfterMethod(methodName, signature, methodTypeConstant, bean);
      }
   }

   /**
    * Utility method, called by both local and remote methods
    */
   public void remove(Object primaryKey, int methodTypeConstant) throws RemoteException, RemoveException {
      final String methodName = "remove";
      final String[] signature = new String[] { "java.lang.Object" };
      TxEntityBeanProxy bean = new TxEntityBeanProxy(this, primaryKey);

      try {
         preInvokeMethod(methodName, signature, methodTypeConstant, bean);
         bean.getBean().remove(methodTypeConstant);
      } finally {
         onAfterMethod(methodName, signature, methodTypeConstant, bean);
      }
   }

   public void local_remove(Object primaryKey) throws RemoteException, RemoveException {
      // The local entry points pass LOCAL_HOME_INTF and the remote ones REMOTE_HOME_INTF. All four
      // share the same setup and cleanup path.
      remove(primaryKey, IEjbServerConstants.LOCAL_HOME_INTF);
   }

   public void local_remove(Handle handle) throws RemoteException, RemoveException {
      remove(handle, IEjbServerConstants.LOCAL_HOME_INTF);
   }

   public void remove(Handle handle) throws RemoteException, RemoveException {
      remove(handle, IEjbServerConstants.REMOTE_HOME_INTF);
   }

   public void remove(Object primaryKey) throws RemoteException, RemoveException {
      remove(primaryKey, IEjbServerConstants.REMOTE_HOME_INTF);
   }

   /**
    * Returns the current transaction associated with the thread
    * @return	The current transaction if one exists, else null.
    */
   protected Transaction getTransaction() {
      Transaction tx = null;

      try {
         tx = m_tm.getTransaction();

      } catch (SystemException e) {
         // On SystemException the transaction stays null, and callers treat that the same as no
         // transaction on the thread.
         m_logger.warn("entityGetTransactionError", e.toString());
      }
      return tx;
   }

   /**
    * Puts an EJB in the cache for the associated transaction.
    */
   protected void cachePut(Object pk, EntityEjbBean ejbObject) {
      m_logger.enter(CLASS, "cachePut");
      // Entries are keyed by the current transaction and the key, so the same key under another
      // transaction is a separate entry.
      m_ejbCache.put(getTransaction(), pk, ejbObject);
   }
   /**
    * Gets an EJB in the cache for the associated transaction.
    */
   protected EntityEjbBean cacheGet(Object pk) {
      m_logger.enter(CLASS, "cacheGet");
      return (EntityEjbBean)m_ejbCache.get(getTransaction(), pk);
   }

   /**
    * Removes an EJB from the cache by primary key for the associated transaction.
    */
   protected EntityEjbBean cacheRemove(Object pk) {
      m_logger.enter(CLASS, "cacheRemove");
      return (EntityEjbBean)m_ejbCache.remove(getTransaction(), pk);
   }

   /**
    * Get an Entity bean instance from the pool without a primary key
    */
   public EntityEjbBean poolAcquire() throws RemoteException {
      m_logger.enter(CLASS, "poolAcquire");
      return poolAcquire(null);
   }

   /**
    * Get an Entity bean instance with the PK set from the pool
    */
   public EntityEjbBean poolAcquire(Object primKey) throws RemoteException {
      m_logger.enter(CLASS, "poolAcquire");
      EntityEjbBean bean = null;

      // Get an instance of the object from the pool itself
      try {   	
         bean = (EntityEjbBean) m_pool.acquire();
         bean.setPrimaryKey(primKey);
         bean.resetBean();
                    
         bean.setFirstAccess(true);
         
      } catch (ObjectPoolException e) {
         m_logger.warn("acquireBeanError", e);
         // transform WrapperException into a serializable object
         throw new java.rmi.RemoteException("Error in EntityEjbHome.poolAcquire", ((WrapperException)e).getRootCause());
      }

      // Activation happens only when a key is given and passivation is enabled, so poolAcquire()
      // with no key returns an unactivated instance. The component java: context is unset even if
      // beanActivate throws.
      if (primKey != null && m_passivationEnabled) {         
         setComponentJavaContext();
         boolean activated = false;
         try {
            bean.beanActivate();
            activated = true;
         }
         finally {
            unsetComponentJavaContext();
            if (!activated) {
               // the instance whose ejbActivate failed is released unpassivated, to be destroyed
               bean.setPrimaryKey(null);
               bean.m_destroyBean = true;
               poolRelease(bean);
            }
         }         
      }
      
      return (EntityEjbBean) bean;
   }

   /**
    * Return an Entity bean instance to the pool
    */
   public void poolRelease(EntityEjbBean bean) throws RemoteException {
      m_logger.enter(CLASS, "poolRelease");
		
      if (bean != null) {
      	// This mirrors poolAcquire: a bean holding a key is passivated before release only when
      	// passivation is enabled.
      	if (bean.hpmw_getPrimaryKey() != null && m_passivationEnabled) {
      		// passivate beans that are associated with a pk before returning them
      		bean.beanPassivate();
      	}
      	
         setComponentJavaContext();
         try {
            m_pool.release(bean);
         } catch (ObjectPoolException e) {
            // A release failure is logged and not rethrown, so callers always return normally
            // here.
            m_logger.warn("releaseBeanError", e);
         } finally {
            unsetComponentJavaContext();
         }
      }
   }

   /**
    * Acquire an instance of the EntityEjbBean for the client.
    * Try the cache first, then the pool if not found there.
    */
   public EntityEjbBean getInstanceContainerImpl(Object pk) throws RemoteException {
      m_logger.enter(CLASS, "getInstanceContainerImpl");
      // On a cache miss the bean comes from the pool with this key and is cached under the current
      // transaction, so later calls in that transaction reuse the same instance.
      EntityEjbBean bean = cacheGet(pk);

      if (bean == null) {
	      bean = poolAcquire(pk);
	      cachePut(pk,bean);
      }
      return bean;
   }

   /**
    * Removes the bean from the cache and returns it to the pool.
    */
   public void removeInstanceContainerImpl(EntityEjbBean bean) throws RemoteException {
      m_logger.enter(CLASS, "removeInstanceContainerImpl");
      if (bean != null) {
	      // Removal uses this key and the current transaction, so it must run under the same
	      // transaction and key the bean was cached with.
	      Object pk = bean.hpmw_getPrimaryKey();
         cacheRemove(pk);
	      poolRelease(bean);
      }
   }

   /**
    * Creates a new EJB instance.
    */
   public EntityEjbBean createInstanceContainerImpl() throws CreateException, RemoteException {
      m_logger.enter(CLASS, "createInstanceContainerImpl");
      EntityEjbBean ejbObject = null;

      try {
         // The pool reaches this through EntityObjectManager when it needs a new instance.
         // Failures are logged and rethrown unchanged.
         ejbObject = (EntityEjbBean) createEJBObject(m_beanInstanceClassName, m_remoteImplClassName);
         ejbObject.createEntityBean();
         ejbObject.createContext();
         return ejbObject;
      } catch (java.rmi.RemoteException e) {
         m_logger.warn("createImplError", e);
         throw e;
      } catch (CreateException e) {
         m_logger.warn("createImplError", e);
         throw e;
      }
   }

   /**
    * Handle the custom setup required to support ejbCreate() in the entity bean lifecycle.
    * @param mthSig The method signature being created
    * @param methodParams The parameter array for the creation method
    * @param methodTypeConstant the origin of the call
    * @param bean the proxy object wrapping the entity bean
    * @throws RemoteException
    */
   public void onBeforeCreate(String mthSig, String[]  methodParams, int methodTypeConstant, TxEntityBeanProxy bean)
      throws RemoteException, CreateException {
     
	  onBeforeMethod(mthSig, methodParams, methodTypeConstant, bean);

   }

   /**
    * Mark the bean as created and commit the method transaction.
    * @param mthSig The method signature being created
    * @param methodParams The parameter array for the creation method
    * @param methodTypeConstant the origin of the call
    * @param bean the proxy object wrapping the entity bean
    * @throws RemoteException
    */
   public void onAfterCreate(String mthSig, String[]  methodParams, int methodTypeConstant, TxEntityBeanProxy bean)
      throws RemoteException, CreateException {
      EntityEjbBean ejbBean = bean.getBean();
      if (ejbBean != null) {
         // The bean is flagged as created before onAfterMethod runs, so the commit step sees it as
         // created. A null bean gets only the cleanup.
         ejbBean.setCreate(true);
      }
      
      // let onAfterMethod() do the transaction commit since it has the same logic
      onAfterMethod(mthSig, methodParams, methodTypeConstant, bean);
   }
   
   /**
    * At the beginning of any finder method, the bean for the home interface must update itself, so that
    * if it has updated the database previously in this transaction, these changes are reflected when
    * the find method goes to read from the database
    * @param mthSig The method signature being created
    * @param mthParams The parameter array for the creation method
    * @param methodTypeConstant the origin of the call
    * @param bean the proxy object wrapping the entity bean
    * @throws RemoteException
    */
   public void onBeforeFind(String mthSig, String[] mthParams, int methodTypeConstant, TxEntityBeanProxy bean)
      throws RemoteException, FinderException {
	  
      // Setup runs first, so the transaction attribute for the finder is applied before the
      // pending beans are stored.
      onBeforeMethod(mthSig, mthParams, methodTypeConstant, bean);
      
      if (!"findByPrimaryKey".equals(mthSig)) {
         // for findByPK we don't know the identity of the bean being accessed, so skip making any updates
   
         // gather all entity bean instances that are associated with this transaction
         Collection ejbs = m_ejbCache.getEntityBeans(getTransaction());
   
         if (ejbs != null) {
            // bring each bean in up to date with itself
            Iterator ejbsIter=ejbs.iterator();
            while(ejbsIter.hasNext()) {
               EntityEjbBean ejb = (EntityEjbBean)ejbsIter.next();
               
               // only store beans that belong to this home, because finders operate over
               // all beans of this type
               if (ejb.getHome() == this)
                  ejb.store();
            }
         }
      }
   }

   /**
    * Handle any custom end-processing for finder operations for entity beans
    * by completing the method transaction.
    * @param mthSig The method signature being created
    * @param methodParams The parameter array for the creation method
    * @param methodTypeConstant the origin of the call
    * @param bean the proxy object wrapping the entity bean
    * @throws RemoteException
    */
   public void onAfterFind(String mthSig, String[]  methodParams, int methodTypeConstant, TxEntityBeanProxy bean)
      throws RemoteException, FinderException {
   
      onAfterMethod(mthSig, methodParams, methodTypeConstant, bean);
   }

   public void commitMethodTransaction(EntityEjbBean bean, String methodName, String[] methodParams, int methodTypeConstant) throws RemoteException {
      Transaction curTx;
      m_logger.enter(CLASS, "commitMethodTransaction");
      try {
         curTx = m_tm.getTransaction();
      } catch (SystemException e) {
         m_logger.warn("commitTransError", e);
         throw new RemoteException(ResourceManager.formatString(CLASS, "commitTransError", e));
      }

      bean.getClientTransaction();
      // With no transaction on the thread, the bean's synchronization is driven directly before
      // commitOps.
      if (curTx == null) {
         // no transaction on the thread, call the synchronization hooks for the bean directly
         bean.getEntitySynchronization().beforeCompletion();
      }

      // Use Java reflection to browse, select, look for,
      // and obtain the extended method
      Method method = null;
      try {
         // The Method is resolved by name and parameter types on the class chosen by
         // methodTypeConstant. Any lookup failure becomes a RemoteException before the transaction
         // attribute is consulted.
         method = getMethodObject(methodName, methodParams, getBeanClassName(methodTypeConstant));
      } catch (Exception e) {
         throw new RemoteException(ResourceManager.formatString(CLASS, "getMethodError", e));
      }

      // Using attribute defined in deployment descriptor, get the
      // corresponding TransactionAttribute object and call commitOps of
      // this object
      TransactionAttribute transAttribute = m_dd.getMethodTransactionAttribute(method);
      m_logger.info("commitTransInfo", transAttribute);

      transAttribute.commitOps(bean);

      // The bean is released here only when no transaction was on the thread at entry, which
      // matches the direct beforeCompletion call above.
      if (curTx == null) {
         bean.releaseBean();
      }
   }

   public String getBeanClassName(int methodTypeConstant) {
      return m_dd.getClassName(methodTypeConstant);
   }

   private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
      m_logger.enter(CLASS, "readObject");
      // The default fields are restored first, then the transient transaction manager is fetched
      // again.
      in.defaultReadObject();
      m_tm = ServiceRepository.getTransactionManager();
   }
   
   public boolean isReadOnly() {
	   return m_readOnly;
   }
   
   public boolean passivationEnabled() {
		   return m_passivationEnabled;
   }
   
   public EJBObject getRemoteForClient(Object pk) throws RemoteException {   		
		return m_referenceGenerator.getReference(this, pk);
   }
   
   public EJBLocalObject getLocalForClient(Object pk) throws javax.ejb.EJBException {
   		return getLocalProxyDelegator(pk);
   }
      
   public abstract EJBObject getRemoteProxyDelegator(Object pk) throws RemoteException;
   public abstract EJBLocalObject getLocalProxyDelegator(Object pk) throws javax.ejb.EJBException;
   
   /**
    * The JNDI context is set before checkAccess, so a failed access check still leaves it set
    * until the caller's onAfterMethod clears it.
    */
   public void onBeforeMethod(String mthSig, String[] mthParams, int methodTypeConstant, TxEntityBeanProxy bean) throws RemoteException{
     
	  ServiceRepository.getJndiContextManager().setContext(this);

	  checkAccess(mthSig, mthParams, methodTypeConstant);

      // Use Java reflection to browse, select, look for,
      // and obtain the extended method
      Method method = null;
      try {
         method = getMethodObject(mthSig, mthParams, getBeanClassName(methodTypeConstant));
      } catch (Exception e) {
         throw new RemoteException(ResourceManager.formatString(CLASS, "getMethodError", e));
      }

      TransactionAttribute transAttribute = m_dd.getMethodTransactionAttribute(method);
      m_logger.info("transAttrInfo", transAttribute);

      transAttribute.setupOps(bean, methodTypeConstant);
   }
   
   public void preInvokeMethod(String methodName, String[] methodSig, int methodTypeConstant, TxEntityBeanProxy bean) throws RemoteException {
      try {
         onBeforeMethod(methodName, methodSig, methodTypeConstant, bean);
      } catch (RemoteException e) {
         // A setup failure is passed to onNonAppException and not thrown from here directly.
         onNonAppException(e, bean.getBean(), methodName, methodSig, methodTypeConstant);
      }
   }
   
   public void onAfterMethod(String mthSig, String[] methodParams, int methodTypeConstant, TxEntityBeanProxy bean) throws RemoteException{
      try {
         EntityEjbBean ejbBean = bean.getBean();
         // A null or discarded bean skips the commit step, but the finally block still clears the
         // JNDI and subject contexts, even when the commit throws.
         if (ejbBean != null && !ejbBean.isDiscarded())
            commitMethodTransaction(ejbBean, mthSig, methodParams, methodTypeConstant);
      } finally {
         // release the JNDI context
         ServiceRepository.getJndiContextManager().unsetContext(this);
         getCurrentSubjectManager().removeCurrentContext(((DeploymentDescriptorCommon) m_dd).getEjbName());
      }
   }
   
   public EntityEjbContext createContext() throws RemoteException{
	   m_logger.enter(CLASS, "createContext");

      return new EntityEjbContext(null, this, null);  
   }
   
   /**
    * This requires start() to have created the pool.
    */
   void stop() {
      m_pool.stopPool();
   }    
}
