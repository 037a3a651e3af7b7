package com.hp.mwlabs.j2ee.containers.ejb.transaction;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.j2ee.containers.ejb.EjbBeanMarker;
import com.hp.mwlabs.j2ee.containers.ejb.EntityEjbBean;
import com.hp.mwlabs.j2ee.containers.ejb.EntityEjbContext;

import java.rmi.RemoteException;

import javax.transaction.SystemException;
import javax.transaction.Transaction;

/**
 *
 * Name:        Tx_Entity_Supports
 *
 * Description: This transaction policy handles transactional operations
 *              involving entity Ejb Beans using the "Supports" policy.
 *
 * Output:      None.
 *
 * Return:      None.
 *
 * Assumptions: None.
 *
 *
 */
public class Tx_Entity_Supports extends TransactionAttribute {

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

   private static final String CLASS = Tx_Entity_Supports.class.getName();

   // Constructors.

   /**
    *
    * Name:        Tx_Entity_Supports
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

   public Tx_Entity_Supports() {
      // Each entity policy sets its own code; this one is 1.
      m_transAttribCode = 1;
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
      Transaction tx = null;

      try {
         // Any failure here aborts with a RemoteException before the reference below is cleared.
         tx = m_tm.getTransaction();
      } catch (Exception ex) {
         m_logger.debug("getTxException", ex);
         throw new RemoteException(ResourceManager.formatString(CLASS,
                                           "getTxException", ex));
      }

      // The bean itself is expected here, not the TxEntityBeanProxy passed to setupOps.
      EntityEjbBean eb = (EntityEjbBean)bean;

         // Indicate that we no longer hold the transaction.
      eb.setClientTransaction(null);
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
      Transaction currentTx = null;

      try {
         // No transaction is begun. The method runs in the caller's transaction, or in none.
         currentTx = m_tm.getTransaction();
         if (currentTx == null) {
            m_logger.info("noTx");
         } else {
            m_logger.info("haveTx");
         }
      } catch (SystemException ex) {
         m_logger.debug("getTxException", ex);
         throw new RemoteException(ResourceManager.formatString(CLASS,
         "getTxException", ex));
      }

      EntityEjbBean eb = ((TxEntityBeanProxy) bean).getBean();
      // Null is stored when there is no caller transaction. rollbackOps reads null as "no caller
      // transaction".
      eb.setClientTransaction(currentTx);
      eb.getEntitySynchronization().evaluateSynchState();
   }


   /**
    *
    * Name:        rollbackOps
    *
    * Description: This method performs transaction completion operation
    *              that are unique to this transaction policy.  It is called
    *              when rollback occurs.  The bean is discarded, and the
    *              transaction is either rolled back or marked for rollback
    *              before the rollback trigger is re-thrown.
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
      // The bean itself is expected here, not the TxEntityBeanProxy passed to setupOps.
      EntityEjbBean eb = (EntityEjbBean)bean;

         // We must discard the bean when the exception occurs.

      eb.discardBean();

      Transaction currentTx = null;

      try {
         currentTx = m_tm.getTransaction();

         EntityEjbContext ec = (EntityEjbContext)eb.getEjbContext();

         // A current transaction with no recorded client transaction is not one seen at setup, so
         // it is rolled back here.
         if (eb.getClientTransaction() == null) {
            if (currentTx != null) {
               m_tm.rollback();
               ((EjbSynchronization)eb.getEntitySynchronization()).reset();
            }
         } else {
            // The caller owns this transaction and completes it, so it is only marked.
            setRollbackOnly(currentTx, t, interfaceType);
         }
      } catch (SystemException ex) {
         // A failure is only logged. t is still rethrown below.
         m_logger.debug("rollbackException", ex);
      }
      rethrowException(t, interfaceType);
   }

}
