package com.hp.mwlabs.j2ee.containers.ejb.transaction;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.j2ee.containers.ejb.EjbBeanMarker;
import com.hp.mwlabs.j2ee.containers.ejb.IEjbServerConstants;
import com.hp.mwlabs.j2ee.containers.ejb.ServiceRepository;

import java.rmi.RemoteException;
import java.util.HashMap;

import javax.ejb.EJBException;
import javax.ejb.TransactionRequiredLocalException;
import javax.ejb.TransactionRolledbackLocalException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.TransactionRequiredException;
import javax.transaction.TransactionRolledbackException;

/**
 * This abstract class provides the behaviour to support execution of session
 * beans and entity beans within an EJB container based on their
 * transaction attribute. Specialization
 * of this class provides specific handling for bean invocations for the various
 * {@link TransactionAttribute transactional policies}. This includes behaviour
 * to associate/not associate a bean with a transactional context and the
 * manipulation of the rollback flag state based on execution exceptions.
 * In addition, this class handles exceptions according to the targeted
 * interface type.
 * <p>
 * Methods on this class must pass in an interface identifier to aide in
 * exception management. For the local interface ids (2 and 4),
 * <code>javax.ejb.EJBException</code> and its local transaction subclasses are
 * thrown to the caller in error conditions, while for all other interface ids
 * <code>java.rmi.RemoteException</code> and its transaction subclasses are
 * thrown.
 */
public abstract class TransactionAttribute implements IEjbServerConstants
{
    /** The default logger instance for this class. */
    protected static Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();
    
    private final static String CLASS = TransactionAttribute.class.getName();

    
    /** 
     * Mappings from the transaction attribute type to the String description. Note:
     * the order in the array denotes the correct mapping! By default, there is no transaction attribute.
     */
    private static String[] m_transAttribs =
    {
            "NotSupported", "Supports", "Required", "RequiresNew", "Mandatory", "Never", "BeanManaged",
            "No Transaction Attribute"
    };

    /**
     * The singletone implementation instances associated with each {@code TransactionAttribute}.
     */
    private static HashMap m_transAttributeInstances = new HashMap();

    /** The transaction manager. */
    protected TransactionManager m_tm = ServiceRepository.getTransactionManager();

    
    /** The code; 7 maps to "No Transaction Attribute". */
    protected int m_transAttribCode = 7;

    /**
     * Returns the code of the transaction attribute.
     * 
     * @return the transaction attribute code.
     */
    public int getTransAttributeCode()
    {
        // The code indexes m_transAttribs, so it must stay within 0 to 7. For example, 2 gives
        // "Required" and 7 gives "No Transaction Attribute".
        return m_transAttribCode;
    }

    /**
     * An abstract method invoked to provide behaviour to perform post-method execution operations.
     * 
     * @param c
     *            The bean used to target the invocation.
     * @throws RemoteException
     *            to indicates any failure.
     */
    public abstract void commitOps(EjbBeanMarker c)
            throws RemoteException;

    /**
     * An abstract method invoked to provide behaviour to perform pre-method execution operations.
     * 
     * @param c
     *            The bean used to target the invocation.
     * @param intfId
     *            the interface id.
     * @throws RemoteException
     *            to indicate any failure.
     */
    public abstract void setupOps(EjbBeanMarker c, int intfId)
            throws RemoteException;

    /**
     * An abstract method invoked to provide behaviour to perform method execution clean-up when an exception is thrown
     * by the method execution.
     * 
     * @param c
     *            The bean used to target the invocation.
     * @param t
     *            The exception thrown by a method invocation.
     * @param intfId
     *            the interface id.
     * @throws RemoteException
     *            if any failure occurs during clean-up.
     */
    public abstract void rollbackOps(EjbBeanMarker c, Throwable t, int intfId)
            throws RemoteException;

    /**
     * The method is used to set the the rollback flag on the current thread associated with the incoming transaction.
     * 
     * @param t
     *            The Throwable to propagate.
     * @param intfId
     *            the interface id.
     * @throws RemoteException
     *            if any failure occurs during setup.
     */
    public void setRollbackOnly(Throwable t, int intfId)
            throws RemoteException
    {
        // set the rollback only flag.
        Transaction tx = null;
        // If the current transaction cannot be read, t is still rethrown as the rollback exception
        // expected by the interface.
        try
        {
            tx = m_tm.getTransaction();
        }
        catch (SystemException e1)
        {
            m_logger.debug("getTxException",e1); 
            rethrowExceptionForRollback(t, intfId);
        }
        // A null current transaction is passed on as is. The overload then skips the flag but
        // still rethrows t.
        setRollbackOnly(tx,t,intfId);
    }
    
    /**
     * The method is used to set the the rollback flag on a particular transaction.
     * 
     * @param tr  The Transaction passsed in
     * @param t
     *            The Throwable to propagate.
     * @param intfId
     *            the interface id.
     * @throws RemoteException
     *            if any failure occurs during setup.
     */
    
    public void setRollbackOnly(Transaction tr, Throwable t, int intfId)
            throws RemoteException
    {
        // set the rollback only flag.
      try
      {  
        // With no transaction there is nothing to mark, but the rollback exception below is still
        // thrown.
        if(tr != null)
            tr.setRollbackOnly();
      }
      catch (SystemException e1)
      {
        m_logger.debug("getTxException",e1);
      }

        // Always throws, so this method never returns normally. Callers can treat the call as the
        // end of their path.
        rethrowExceptionForRollback(t, intfId);
    }

    /**
     * Rethrow the exception as the type expected by the targeted interface. This is abstracted out as it is used in
     * several places.
     * 
     * @param t
     *            the exception to rethrow.
     * @param intfId
     *            the interface id.
     * 
     * @throws RemoteException
     *             as per specs.
     */
    protected void rethrowException(Throwable t, int intfId)
            throws RemoteException
    {
        // Ids 2 and 4 are the local interfaces and get unchecked EJBException. Every other id gets
        // RemoteException.
        if ((intfId == LOCAL_INTF) || (intfId == LOCAL_HOME_INTF))
        {
            if (t instanceof EJBException)
            {
                throw (EJBException) t;
            }
            else
            {
                // t must be non-null here; a throwable that is not an Exception is wrapped so it
                // stays attached as the cause.
                throw new EJBException(t.toString(), (t instanceof Exception) ? (Exception) t : new Exception(t));
            }
        }
        else
        {
            if (t instanceof RemoteException)
            {
                throw (RemoteException) t;
            }
            else
            {
                // The original throwable is kept as the detail of the RemoteException.
                throw new RemoteException(t.toString(), t);
            }
        }
    }

    /**
     * Rethrow the exception as a transaction exception of the type expected by the targeted interface. This is
     * abstracted out as it is used in several places.
     * 
     * @param t
     *            the exception to rethrow.
     * @param intfId
     *            the interface id.
     * 
     * @throws TransactionRolledbackException
     *             as per specs.
     * @throws TransactionRequiredException
     *             as per specs.
     */
    protected void rethrowExceptionForRollback(Throwable t, int intfId)
            throws TransactionRolledbackException, TransactionRequiredException
    {

        // TransactionRequiredLocalException passes through unchanged. Anything else becomes
        // TransactionRolledbackLocalException carrying only t's message, with t not attached as
        // the cause.
        if ((intfId == LOCAL_INTF) || (intfId == LOCAL_HOME_INTF))
        {
            if (t instanceof TransactionRequiredLocalException)
            {
                throw (TransactionRequiredLocalException) t;
            }
            else
            {
                throw new TransactionRolledbackLocalException(t.getMessage());
            }
        }
        else
        {
            if (t instanceof TransactionRequiredException)
            {
                throw (TransactionRequiredException) t;
            }
            // Same rule for remote interfaces: only TransactionRequiredException passes through,
            // and the rest become TransactionRolledbackException with t's message.
            throw new TransactionRolledbackException(t.getMessage());
        }
    }
    
    /**
     * Throw the exception. This is abstracted out as it is used in
     * several places.
     * 
     * @param reason
     *            the exception message.
     * @param intfId
     *            the interface id.
     * 
     * @throws TransactionRolledbackException
     *             as per specs.
     * @throws TransactionRequiredException
     *             as per specs.
     */
       public static void throwTransactionRequiredException(String reason, int intfId)
            throws TransactionRolledbackException, TransactionRequiredException
    {

        // Static, so it can be called without an attribute instance. It always throws, choosing
        // the local or remote type by interface id.
        if ((intfId == LOCAL_INTF) || (intfId == LOCAL_HOME_INTF))
        {
            throw new TransactionRequiredLocalException(reason);
        }
        else
        {
           throw new TransactionRequiredException(reason);
        }
        
    }
    
    
    

    /**
     * Returns a String description of the transaction attribute
     * 
     * @return the transaction attribute.
     */
    public String toString()
    {
        // Fails with ArrayIndexOutOfBoundsException if the code is outside 0 to 7.
        return m_transAttribs[getTransAttributeCode()];
    }

    /**
     * A factory opertion for creating an instance of a {@code TransactionAttribute} based onthe specified transactional attribute type
     * and bean type, session or entity. Supported types of {@code TransactionAttribute} are defined as
     * {@code Tx_v_x} where v is the bean type "Session" or "Entity" and x represents the transactional type.
     * 
     * 
     * @param transAttribute
     *            the {@code TransactionAttribute}
     * @param isSession
     *            denotes if the invocation is a session invocation.
     * @throws IllegalAccessException
     * @throws InstantiationException
     * @throws ClassNotFoundException
     * 
     */
    public static TransactionAttribute getTransactionObject(String transAttribute,
            boolean isSession) throws ClassNotFoundException, IllegalAccessException, InstantiationException
    {
        // For example, ("Required", true) names the class Tx_Session_Required in this package.
        // transAttribute must match the class suffix exactly, e.g. "RequiresNew".
        String id = "com.hp.mwlabs.j2ee.containers.ejb.transaction.Tx_" + (isSession ? "Session_" : "Entity_")
                + transAttribute;

        // One instance per class name is created and then shared by every caller asking for the
        // same attribute and bean type.
        synchronized (m_transAttributeInstances)
        {
        TransactionAttribute attrib = (TransactionAttribute)m_transAttributeInstances.get(id);

        if (attrib == null)
        {
            // The class needs an accessible no-argument constructor. If loading or instantiation
            // fails, the exception propagates and nothing is cached.
            attrib = (TransactionAttribute) Class.forName(id).newInstance();
            m_transAttributeInstances.put(id, attrib);
        }
        return attrib;
        }
    }

    
    /* package */ static Class classForName(String className)
    {
        // Turns the checked ClassNotFoundException into a NoClassDefFoundError, so callers need no
        // throws clause.
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
}
