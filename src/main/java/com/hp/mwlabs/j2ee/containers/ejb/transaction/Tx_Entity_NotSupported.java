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
 * Name:        Tx_Entity_NotSupported
 *
 * Description: This transaction policy handles transactional operations
 *              involving entity Ejb Beans using the "NotSupported" policy.
 *
 * Output:      None.
 *
 * Return:      None.
 *
 * Assumptions: None.
 *
 *
 */
public class Tx_Entity_NotSupported extends TransactionAttribute {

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

   private static final String CLASS = Tx_Entity_NotSupported.class.getName();

   // Constructors.

   /**
    *
    * Name:        Tx_Entity_NotSupported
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

   public Tx_Entity_NotSupported() {
      // Each entity policy sets its own code; this one is 0.
      m_transAttribCode = 0;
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
      // The bean itself is expected here, not the TxEntityBeanProxy passed to setupOps.
      EntityEjbBean eb = (EntityEjbBean)bean;

         // Resume the client transaction.
      if (eb.getClientTransaction() != null) {
         try {
            // A transaction is present only if setupOps suspended one. The reference is cleared
            // only after a successful resume.
            m_tm.resume(eb.getClientTransaction());
            m_logger.info("clientTxResumed");
            eb.setClientTransaction(null);
         } catch (SystemException ex) {
            m_logger.debug("txResumeException", ex);
            // A failed resume keeps the reference on the bean, and the throw skips the
            // synchronization reset below.
            throw new RemoteException(ResourceManager.formatString(CLASS,
                                           "txResumeException", ex));
         }
      }

         // Flush synchronization data.
      ((EjbSynchronization)eb.getEntitySynchronization()).reset();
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
      Transaction clientTx = null;

         // Suspend the client's transaction.
      try {
         // Suspending detaches the caller's transaction so the method runs without one. A null
         // result means there was none.
         clientTx = m_tm.suspend();
         if (clientTx == null) {
            m_logger.info("noTx");
         } else {
            m_logger.info("haveTx");
         }
      } catch (SystemException ex) {
         m_logger.debug("suspendException", ex);
         // A failed suspend aborts setup before the bean is changed.
         throw new RemoteException(ResourceManager.formatString(CLASS,
                                           "suspendException", ex));
      }

      EntityEjbBean eb = ((TxEntityBeanProxy) bean).getBean();
      // The suspended transaction must be kept on the bean, or commitOps cannot resume it. Null
      // makes commitOps skip the resume.
      eb.setClientTransaction(clientTx);
      eb.getEntitySynchronization().evaluateSynchState();
   }


   /**
    *
    * Name:        rollbackOps
    *
    * Description: This method performs transaction completion operation
    *              that are unique to this transaction policy.  It is called
    *              when rollback occurs.  The client transaction is resumed,
    *              the bean is discarded and the rollback trigger is
    *              re-thrown.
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
      // commitOps is reused to resume the caller's transaction and reset synchronization. If it
      // throws, the bean is not discarded and t is not rethrown.
      commitOps(bean);
      eb.discardBean();
      rethrowException(t, interfaceType);
   }

}
