/*
 * Runs a session bean call with no transaction on the thread. setupOps suspends whatever
 * transaction the caller brought and keeps it in the context's client-transaction slot. commitOps
 * resumes it afterwards and empties the slot. rollbackOps resumes it the same way, then discards
 * the bean and rethrows the failure. A stateful bean already bound to a bean transaction is
 * refused before anything is suspended. setupOps must therefore run before either completion
 * method on the same context, because both read the slot it fills.
 */
package com.hp.mwlabs.j2ee.containers.ejb.transaction;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.j2ee.containers.ejb.EjbBeanMarker;
import com.hp.mwlabs.j2ee.containers.ejb.EjbContext;
import com.hp.mwlabs.j2ee.containers.ejb.SessionEjbBean;
import com.hp.mwlabs.j2ee.containers.ejb.SessionEjbContext;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.SessionDescriptor;

import java.rmi.RemoteException;

import javax.transaction.SystemException;
import javax.transaction.Transaction;

public class Tx_Session_NotSupported extends TransactionAttribute {

    protected static Logger m_logger =
        LogChannelFactory.getChannel(
            "ejbContainer").getLogger();


    /**
       Constructor
    */
    public Tx_Session_NotSupported () {
        m_transAttribCode = 0;
    }







    public void commitOps(EjbBeanMarker beanIn) throws RemoteException {

        SessionEjbBean sb = (SessionEjbBean)beanIn;
        SessionEjbContext sessionContext =
            (SessionEjbContext)sb.getSessionEjbContext();

        // Resume the client tx suspended in setupOps, if any
        Transaction clientTx = 
            ((EjbContext)sessionContext).getClientTransaction();
        // Null means setupOps found nothing to suspend, so there is nothing to give back to the
        // thread.
        if (clientTx != null) {
            
            // resume client tx
            try {
                // The slot is cleared only after a successful resume, so a SystemException leaves
                // the suspended transaction still recorded in the context.
                m_tm.resume(clientTx);
                m_logger.info("clientTxResumed");
                ((EjbContext)sessionContext).setClientTransaction(null);
            } catch (SystemException e) {
                m_logger.debug("txResumeException",e);
                // The message comes from ResourceManager, keyed by CLASS and the key, with the
                // cause folded into the formatted text.
                throw new RemoteException(ResourceManager.formatString(CLASS,
                                                                       "txResumeException",
                                                                       e));
            }
        }
    }





    public void setupOps(EjbBeanMarker beanIn, int interfaceType)
        throws RemoteException {

        // Cast to the right types
        SessionEjbBean sb =(SessionEjbBean) beanIn; 
        SessionEjbContext sessionContext =
            (SessionEjbContext)sb.getSessionEjbContext();
        SessionDescriptor sd = (SessionDescriptor)sb.getDeploymentDescriptor();


        // A stateful bean must not already hold a tx
        if (sd.isStateful() && sessionContext.getBeanTransaction() != null) {
            // This is thrown before suspend is called, so the caller's transaction stays attached
            // to the thread.
            m_logger.debug("haveBeanTx");
            throw new RemoteException(ResourceManager.getString(CLASS,
                                                                "haveBeanTx"));
        }

        // Suspend the tx
        try {
            ((EjbContext)sessionContext).setClientTransaction(m_tm.suspend());
            // suspend returns null when the thread had no transaction, so the slot holds null in
            // that case.
            if (((EjbContext)sessionContext).getClientTransaction() == null) {
                m_logger.debug("noClientTx");
            } else
                m_logger.debug("haveClientTx");
        } catch (SystemException e) {
            m_logger.debug("suspendException",e);
            // suspend throws before setClientTransaction runs, so the slot keeps whatever it held
            // before.
            throw new RemoteException(ResourceManager.formatString(CLASS,
                                                                   "suspendException",
                                                                   e));
        }

    }

    /**
     * commitOps runs first, so the caller's transaction is back on the thread before the bean is
     * discarded. If that resume fails, its RemoteException escapes, and neither discardBean nor
     * rethrowException is reached.
     */
    public void rollbackOps(EjbBeanMarker beanIn, Throwable t, int interfaceType)
        throws RemoteException {

        SessionEjbBean sb = (SessionEjbBean)beanIn; 
        
        // no tx of our own to roll back, just resume the client tx
        commitOps(beanIn);
        sb.discardBean();

        rethrowException(t,interfaceType);

    }

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so the call
     * can sit in a static field initializer.
     */
    static Class loadClass(String className) {
	try {
		return Class.forName(className);
	} catch (ClassNotFoundException e) {
		throw new NoClassDefFoundError(e.getMessage());
	}
    }
    /**
     * Evaluated during static initialization while cachedClass, declared below, is still null, so
     * loadClass runs and its result is stored in cachedClass.
     */
    private static final  String CLASS = (Tx_Session_NotSupported.cachedClass != null) ? Tx_Session_NotSupported.cachedClass.getName() : (cachedClass = loadClass("com.hp.mwlabs.j2ee.containers.ejb.transaction.Tx_Session_NotSupported")).getName();
    static Class cachedClass;

}
