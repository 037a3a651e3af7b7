package com.hp.mwlabs.j2ee.containers.ejb.transaction;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.j2ee.containers.ejb.EjbBeanMarker;
import com.hp.mwlabs.j2ee.containers.ejb.EntityEjbBean;

import java.rmi.RemoteException;

import javax.transaction.SystemException;
import javax.transaction.Transaction;

/**
 *
 * Name:        Tx_Entity_Mandatory
 *
 * Description: This transaction policy handles transactional operations
 *              involving entity Ejb Beans using the "Mandatory" policy.
 *
 * Output:      None.
 *
 * Return:      None.
 *
 * Assumptions: None.
 *
 *
 */
public class Tx_Entity_Mandatory extends TransactionAttribute {

   /**
    *
    * The <code>Logger</code> instance associated with this class.
    *
    */

   protected static Logger m_logger =
      LogChannelFactory.getChannel("ejbContainer").getLogger();

   /**
    *
    * Constant string for formatting message resource strings for this class.
    *
    */

   private static final String CLASS = Tx_Entity_Mandatory.class.getName();

   // Constructors.

   /**
    *
    * Name:        Tx_Entity_Mandatory
    *
    * Description: The default constructor.
    *
    * Output:      None.
    *
    * Return:      None.
    *
    * Assumptions: None.
    *
    *
    */

   public Tx_Entity_Mandatory() {
      // Each entity policy sets its own code here: NotSupported 0, Supports 1, Required 2,
      // RequiresNew 3, Mandatory 4, Never 5.
      m_transAttribCode = 4;
   }

   /**
    *
    * Name:        commitOps
    *
    * Description: This method performs transaction completion operations
    *              that are unique to this transaction policy.  It is called
    *              after the Ejb method executes.  If a RuntimeException is
    *              thrown, then the calling method must handle the exception.
    *
    *
    * Output:      No output.
    *
    * Return:      Nothing.
    *
    * Assumptions: No assumptions are made.
    *
    *
    */

   public void commitOps(EjbBeanMarker bean) throws RemoteException {
      // commitOps and rollbackOps receive the EntityEjbBean itself, while setupOps receives the
      // TxEntityBeanProxy; passing the proxy here fails the cast.
      EntityEjbBean eb = (EntityEjbBean)bean;
      try {
         Transaction tx = m_tm.getTransaction();
         // This policy never begins a transaction, so it only drops the bean's reference and
         // leaves completion to the caller. If getTransaction throws, this line is skipped and the
         // reference stays set.
         eb.setClientTransaction(null);
      } catch (SystemException ex) {
         m_logger.debug("getTxException", ex);
      }
   }


   /**
    *
    * Name:        setupOps
    *
    * Description: This method performs transaction setup operations
    *              that are unique to this transaction policy.  It is called
    *              before the Ejb method executes.  If a RemoteException is
    *              thrown, then the calling method must handle the exception
    *              before re-throwing it as a RemoteException.
    *
    *
    * Output:      No output.
    *
    * Return:      Nothing.
    *
    * Assumptions: No assumptions are made.
    *
    *
    */

   public void setupOps(EjbBeanMarker bean, int interfaceType)
                                                      throws RemoteException {
      Transaction tx = null;
      try {
         // A failure here is only logged and leaves tx null, so the call is then refused as if
         // there were no transaction.
         tx = m_tm.getTransaction();
      } catch (SystemException ex) {
         m_logger.debug("getTxException", ex);
      }

      if (tx == null) {
         m_logger.debug("noTxScope");
         // No transaction is begun here. The missing scope is reported with the caller's interface
         // type.
         TransactionAttribute.throwTransactionRequiredException(
            ResourceManager.getString(CLASS, "noTxScope"), interfaceType);
      } else {
         m_logger.info("haveTxScope");
         EntityEjbBean eb = ((TxEntityBeanProxy) bean).getBean();
         // The transaction is recorded before the synchronization state is evaluated, in the same
         // order as the other entity policies.
         eb.setClientTransaction(tx);
         eb.getEntitySynchronization().evaluateSynchState();
      }
   }


   /**
    *
    * Name:        rollbackOps
    *
    * Description: This method performs transaction completion operation
    *              that are unique to this transaction policy.  It is called
    *              when rollback occurs.  In this policy, the bean is
    *              discarded and the transaction is marked for rollback.
    *
    *
    * Output:      No output.
    *
    * Return:      Nothing.
    *
    * Assumptions: No assumptions are made.
    *
    *
    */

   public void rollbackOps(EjbBeanMarker bean, Throwable t, int interfaceType)
                                                      throws RemoteException {
      EntityEjbBean eb = (EntityEjbBean)bean;
      // The caller owns the transaction, so it is only marked for rollback and never rolled back
      // here.
      eb.discardBean();
      setRollbackOnly(t, interfaceType);
   }

}
