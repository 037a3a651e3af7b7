package com.hp.mwlabs.j2ee.containers.ejb.transaction;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.j2ee.containers.ejb.EjbBeanMarker;
import com.hp.mwlabs.j2ee.containers.ejb.EntityEjbBean;
import com.hp.mwlabs.j2ee.containers.ejb.EntityEjbContext;

import java.rmi.RemoteException;

import javax.transaction.NotSupportedException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

/**
 *
 * Name:        Tx_Entity_RequiresNew
 *
 * Description: This transaction policy handles transactional operations
 *              involving Ejb Beans using the "Requires New" policy.  The
 *              operations set up (start/join) transaction context, and
 *              commit/rollback of the transaction completion.
 *
 * Output:      None.
 *
 * Return:      None.
 *
 * Assumptions: None.
 *
 */
public class Tx_Entity_RequiresNew extends TransactionAttribute {

   /** The <code>Logger</code> instance associated with this class. */
   protected static Logger m_logger =
      LogChannelFactory.getChannel("ejbContainer").getLogger();

   /** Constant string for formatting message resources for this class. */
   private static final String CLASS = Tx_Entity_RequiresNew.class.getName();

   /*
    * Name:        Tx_Entity_RequiresNew
    *
    * Description: The default constructor.
    *
    * Output:      None.
    *
    * Return:      None.
    *
    * Assumptions: None.
    */
   public Tx_Entity_RequiresNew() {
      // Each entity policy sets its own code; this one is 3.
      m_transAttribCode = 3;
   }

   /*
    * Name:        commitOps
    *
    * Description: This method performs transaction completion operations
    *              that are unique to this transaction policy.  It is called
    *              after the Ejb method executes.  If a RuntimeException is
    *              thrown, then the calling method must handle the exception.
    *
    * Output:      No output.
    *
    * Return:      Nothing.
    *
    * Assumptions: No assumptions are made.
    */
   public void commitOps(EjbBeanMarker bean) throws RemoteException {

      EntityEjbBean eb = (EntityEjbBean)bean;
      // The reference is read before completion because a successful resume below clears it.
      Transaction clientTx = eb.getClientTransaction();

         // If we started the transaction, commit it, or roll it back if it
         // is marked for rollback.
      if (eb.isCommitRequired()) {
         // The flag is cleared first, so a failed commit is not retried by a later call.
         eb.setCommitRequired(false);
         try {
            // Under JTA a commit of a transaction marked rollback-only fails, so it is rolled back
            // instead.
            if (m_tm.getStatus() != Status.STATUS_MARKED_ROLLBACK) {
               m_logger.info("commitTx");
               m_tm.commit();
            } else {
               m_tm.rollback();
            }
         } catch (Exception ex) {
            // The throw skips the resume below. The suspended caller transaction stays detached
            // and remains recorded on the bean.
            m_logger.info("commitTxException", ex);
            throw new RemoteException(ResourceManager.formatString(CLASS,
                                               "commitTxException", ex));
         }
      }



         // If we were holding a transaction when we started, then resume it.
      if (clientTx != null) {
         try {
            // Resume only after the new transaction has ended. JTA refuses to resume while the
            // thread still holds a transaction.
            m_tm.resume(clientTx);
            m_logger.info("clientTxResumed");
            eb.setClientTransaction(null);
         } catch (SystemException ex) {
            m_logger.debug("resumeTxException", ex);
            throw new RemoteException(ResourceManager.formatString(CLASS,
                                                "resumeTxException", ex));
         }
      }
   }


   /*
    * Name:        setupOps
    *
    * Description: This method performs transaction setup operations that
    * are unique to this transaction policy.  It is called before the Ejb method
    * executes.  If a RemoteException is thrown, then the calling method must
    * handle the exception before re-throwing it as a RemoteException.
    *
    * Output:      No output.
    *
    * Return:      Nothing.
    *
    * Assumptions: No assumptions are made.
    */
   public void setupOps(EjbBeanMarker bean, int interfaceType)
      throws RemoteException
   {
      EntityEjbContext ec = null;

      Transaction clientTx = null;

         // Suspend any existing transaction.
      try {
         // suspend returns null when the caller had no transaction, and setup goes on either way.
         clientTx = m_tm.suspend();
         m_logger.info("noTx");
      } catch (SystemException ex) {
              // Save the reference to the transaction so that it can be
              // reestablished if this call fails.
         EntityEjbBean eb = ((TxEntityBeanProxy) bean).getBean();
         eb.setClientTransaction(clientTx);
         m_logger.debug("suspendTxException", ex);
         throw new RemoteException(ResourceManager.formatString(CLASS,
                                               "suspendTxException", ex));
      }

         // Start a new transaction.
      try {
         // After the suspend the thread holds no transaction, so begin starts a new top-level one.
         m_tm.begin();
         EntityEjbBean eb = ((TxEntityBeanProxy) bean).getBean();
         // The suspended transaction is recorded so that commitOps or rollbackOps can resume it.
         eb.setClientTransaction(clientTx);

            // Indicate that this subsystem is responsible for commiting
            // work performed in the background.
         eb.setCommitRequired(true);
         eb.getEntitySynchronization().evaluateSynchState();
      } catch (NotSupportedException ex) {
         // If begin fails, the suspended transaction is neither recorded on the bean nor resumed
         // here.
         m_logger.debug("setupOpsException", ex);
         throw new RemoteException(ResourceManager.formatString(CLASS,
                                               "setupOpsException", ex));
      } catch (SystemException ex) {
         m_logger.debug("setupOpsException", ex);
         throw new RemoteException(ResourceManager.getString(CLASS,
                                               "cantStartTx"));
      }
   }

   /*
    * Name:        rollbackOps
    *
    * Description: This method performs transaction completion operation
    *              that are unique to this transaction policy.  It is called
    *              when rollback occurs.  The current transaction is rolled
    *              back, the client transaction is resumed, and the bean is
    *              discarded before the rollback trigger is re-thrown.
    *
    * Output:      No output.
    *
    * Return:      Nothing.
    *
    * Assumptions: No assumptions are made.
    */
   public void rollbackOps(EjbBeanMarker bean, Throwable t, int interfaceType)
                                                      throws RemoteException
   {
      EntityEjbBean eb = (EntityEjbBean)bean;

      Transaction currentTx = null;

      try {
         currentTx = m_tm.getTransaction();
         Transaction clientTx = eb.getClientTransaction();
         // The thread may no longer hold a transaction, for instance when commitOps already
         // completed it, so rollback happens only if one is present.
         if (currentTx != null) {
            m_tm.rollback();
            ((EjbSynchronization)eb.getEntitySynchronization()).reset();
         }

            // Resume the original transaction.
         if (clientTx != null) {
            m_tm.resume(clientTx);
         }
      } catch (SystemException ex) {
         // A failed rollback skips the resume. Either way the bean is discarded and t is rethrown.
         m_logger.debug("rollbackException", ex);
      }
      eb.discardBean();
      rethrowException(t, interfaceType);
   }

}
