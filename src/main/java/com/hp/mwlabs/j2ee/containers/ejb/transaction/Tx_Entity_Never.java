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
 * Name:        Tx_Entity_Never
 *
 * Description: This transaction policy handles transactional operations
 *              involving entity Ejb Beans using the "Never" policy.
 *
 * Output:      None.
 *
 * Return:      None.
 *
 * Assumptions: None.
 *
 *
 */
public class Tx_Entity_Never extends TransactionAttribute {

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

   private static final String CLASS = Tx_Entity_Never.class.getName();

   // Constructors.

   /**
    *
    * Name:        Tx_Entity_Never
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

   public Tx_Entity_Never() {
      // Each entity policy sets its own code; this one is 5.
      m_transAttribCode = 5;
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
         tx = m_tm.getTransaction();
         // Only SystemException is caught below, so this RemoteException always reaches the caller
         // and the bean is never touched.
         if (tx != null) {
            m_logger.debug("haveTx");
            throw new RemoteException(
               ResourceManager.getString(CLASS, "haveTx"));
         }
      } catch (SystemException ex) {
         // If the transaction lookup fails, the failure is logged and the call is refused, since
         // the absence of a transaction cannot be confirmed.
         m_logger.debug("getTxException", ex);
         throw new RemoteException(ex.getMessage(), ex);
      }

      m_logger.info("noTx");
      // setupOps receives the proxy and works on the bean behind it.
      EntityEjbBean eb = ((TxEntityBeanProxy) bean).getBean();
      // No client transaction is recorded under this policy, so commitOps has nothing to clear.
      eb.getEntitySynchronization().evaluateSynchState();
   }


   /**
    *
    * Name:        rollbackOps
    *
    * Description: This method performs transaction completion operation
    *              that are unique to this transaction policy.  It is called
    *              when rollback occurs.  In this policy, the bean is
    *              discarded and the rollback trigger is re-thrown.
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
      // setupOps refuses any transaction, so there is nothing to mark. The bean is only discarded
      // and the trigger rethrown.
      eb.discardBean();
      rethrowException(t, interfaceType);
   }

}
