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
 * Name:        Tx_Entity_Required
 *
 * Description: This transaction policy handles transactional operations
 *              involving Ejb Beans using the "Required" policy.  The operations
 *              set up (start/join) transaction context, and commit/rollback
 *              of the transaction completion.
 *
 * Output:      None.
 *
 * Return:      None.
 *
 * Assumptions: None.
 *
 *
 */
public class Tx_Entity_Required extends TransactionAttribute {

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

   private static final String CLASS = Tx_Entity_Required.class.getName();

   // Constructors.

   /**
    *
    * Name:        Tx_Entity_Required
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

   public Tx_Entity_Required() {
      // Each entity policy sets its own code; this one is 2.
      m_transAttribCode = 2;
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

      Transaction currentTx = null;

      // A failed lookup aborts completion with a RemoteException before any commit and before the
      // client transaction is cleared.
      try {
         currentTx = m_tm.getTransaction();
      } catch (SystemException ex) {
         m_logger.debug("getTxException", ex);
         throw new RemoteException(ResourceManager.formatString(CLASS,
                                                        "getTxException", ex));
      }

         // If the Ejb requires a commit and no calls are outstanding on
         // the bean, then commit the activity.
      EntityEjbContext ec = (EntityEjbContext)eb.getEjbContext();
      // The flag is true only when setupOps began the transaction on a call with count 0. A joined
      // caller's transaction is therefore never committed here.
      if (!eb.isCommitRequired()
          || eb.getCallCount() != 0) {
         // Do nothing.

      } else {
         // The flag is cleared before completing, so a failed commit or a later rollbackOps will
         // not try to complete the same transaction again.
         eb.setCommitRequired(false);
         try {
            // Under JTA a commit of a transaction marked rollback-only fails, so that case is
            // rolled back instead.
            if (m_tm.getStatus() != Status.STATUS_MARKED_ROLLBACK) {
               m_logger.info("comittingTx");
               m_tm.commit();
            } else {
                  // The transaction is marked for rollback, so roll it back.
               m_tm.rollback();
            }
         } catch (Exception ex) {
            // Any failure, including a rollback raised by commit, becomes a RemoteException. The
            // client transaction reference then stays set.
            m_logger.debug("comittingTxException", ex);
            throw new RemoteException(ResourceManager.formatString(CLASS,
                                           "comittingTxException", ex));
         }
      }

         // Nullify the client transaction.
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

      Transaction clientTx = null;
      Transaction currentTx = null;
      boolean mustCommit = false;
      try {
         clientTx = m_tm.getTransaction();

         if (clientTx == null) {
            m_logger.info("noTx");
            // begin associates the new transaction with the thread, and that transaction is then
            // the current one.
            m_tm.begin();
            currentTx = m_tm.getTransaction();
         } else {
            m_logger.info("haveTx");
            currentTx = clientTx;
         }

      } catch (NotSupportedException ex) {
         // JTA raises NotSupportedException when the thread already holds a transaction, since
         // nested transactions are not supported.
         m_logger.debug("setupOpsException", ex);
         throw new RemoteException(
                    ResourceManager.getString(CLASS, "nestedNotSupported"));
      } catch (SystemException ex) {
         m_logger.debug("setupOpsException", ex);
         throw new RemoteException(ResourceManager.getString(CLASS,
                                                      "cantGetTx"));
      }


      EntityEjbBean eb = ((TxEntityBeanProxy) bean).getBean();
      EntityEjbContext ec = (EntityEjbContext)eb.getEjbContext();

         // If there was no client transaction, the transaction started here
         // must be committed at the end of the work.
      if (eb.getCallCount() == 0) {
         // Only the outermost call (count 0) records state. A call made while another is
         // outstanding keeps the earlier values, so it cannot clear the duty to commit.
         eb.setCommitRequired(clientTx == null);
         eb.setClientTransaction(clientTx);
         eb.getEntitySynchronization().evaluateSynchState();
      }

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
      EntityEjbBean eb = (EntityEjbBean)bean;

         // If the bean has been discarded, it means that we have
         // already rolled back once.
      if (eb.isDiscarded()) {
         // Returns without rethrowing t, so the trigger is raised only by the first rollback.
         return;
      }

         // We must discard the bean when the exception occurs.

      eb.discardBean();

      Transaction currentTx = null;

      try {
         currentTx = m_tm.getTransaction();

         EntityEjbContext ec = (EntityEjbContext)eb.getEjbContext();

         if (eb.isCommitRequired()) {
               // If this bean manages the work directly, then the rollback
               // is correct.  If, however, this bean is part of a chain,
               // then the rollback must be a marker only.
            eb.setCommitRequired(false);
            ((EjbSynchronization)eb.getEntitySynchronization()).reset();
            // No caller transaction means the transaction was begun here, so it is rolled back,
            // but only if the thread still holds one.
            if (eb.getClientTransaction() == null) {
               if (currentTx != null) {
                  m_tm.rollback();
               }
            } else {
               setRollbackOnly(currentTx, t, interfaceType);
            }
         } else {
            // Without the duty to commit, the transaction belongs to the caller, so it is only
            // marked.
            if (eb.getClientTransaction() != null) {
                  // There is a client transaction.  Mark It.
               setRollbackOnly(eb.getClientTransaction(), t, interfaceType);
            }
         }
      } catch (SystemException ex) {
         // A failure is only logged. t is still rethrown below.
         m_logger.debug("rollbackException", ex);
      }
      rethrowException(t, interfaceType);
   }

}
