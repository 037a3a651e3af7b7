package com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.security.RoleCallback;
import com.hp.mwlabs.j2ee.containers.ejb.ApplicationClassLoader;
import com.hp.mwlabs.j2ee.containers.ejb.transaction.TransactionAttribute;
import com.hp.mwlabs.j2ee.containers.ejb.util.EjbMethodKey;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * This class represents the results of applying an XML deploymentDescritor to a JavaLanguage Method
 * meaning this is the mapping class that contains all of the information to answer the questions
 * "which roles are permitted access the checked methods of this bean?" AND "which methods are
 * unchecked in this bean?" AND "which methods are excluded from this bean?"
 */
public class BeanAssemblyMapping implements RoleCallback
{
    /**
     * Keys are Method objects and values are String[] role lists; it is created in the
     * constructor, so it is never null here.
     */
    private HashMap              m_methodRoles       = null;
    /**
     * actually indicates which methods have 'no protection'
     */
    private HashMap              m_uncheckedMethods  = null;
    /**
     * actually indicates which methods are 'excluded' from execution
     */
    private HashMap              m_excludeMethods    = null;
    protected static Logger      m_logger            = LogChannelFactory.getChannel( "ejbContainer" ).getLogger();
    private static final String  CLASS               = (BeanAssemblyMapping.beanAssemblyMappingClass == null ? (BeanAssemblyMapping.beanAssemblyMappingClass = loadClassByName( "com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.BeanAssemblyMapping" )) : BeanAssemblyMapping.beanAssemblyMappingClass).getName();
    private ApplicationClassLoader m_classLoader       = null;
    private String               m_ejbName           = null;
    private boolean              m_hasUncheckedMethods = false;
    private boolean              m_hasExcludeMethods = false;
    private static final String[] EMPTY_LIST         = new String[0];
    /**
     * Maps a Method to its TransactionAttribute; a missing entry is resolved at lookup time, not
     * stored.
     */
    private HashMap              m_methodTransactions = new HashMap();
    private HashMap              m_roleLinks         = new HashMap();
    /**
     * Caches the Method resolved for each EjbMethodKey, so reflection runs once per key; failed
     * resolutions are not cached and are retried.
     */
    private HashMap              m_methodMap         = new HashMap();

    /**
     * construct a new BeanAssemblyMapping class, used to construct empty object when no mapping is
     * present
     */
    public BeanAssemblyMapping()
    {
        // The placeholder name is a single space and there is no class loader, so getRoles logs a
        // resolution failure and returns EMPTY_LIST.
        this( " ", null );
    }

    /**
     * constructor
     */
    public BeanAssemblyMapping( String ejbName, ApplicationClassLoader classLoader )
    {

        m_methodRoles = new HashMap();
        m_ejbName = ejbName;
        m_classLoader = classLoader;
    }

    /**
     * return the ejb-name of this bean from the deployment descriptor
     * 
     * @return String The name of the ejb defined in the deployment descriptor
     */
    public String getEjbName()
    {

        return m_ejbName;
    }

    /**
     * return the set of permissioned methods in the bean<br>
     * 
     * @return Set set of Method objects representing the bean's methods
     */
    public Set getPermissionedMethods()
    {

        return m_methodRoles.keySet();
    }

    /**
     * return the number of methods in the bean with the specified permissions
     * 
     * @return int number of permissioned methods
     */
    public int getPermissionedMethodCount()
    {

        return m_methodRoles.size();
    }

    /**
     * get a list of all the 'unchecked methods' for this bean
     */
    public Set getUncheckedMethods()
    {

        return m_uncheckedMethods == null ? Collections.EMPTY_SET : m_uncheckedMethods.keySet();
    }

    /**
     * get the number of 'unchecked' methods
     */
    public int getUncheckedMethodCount()
    {

        return m_uncheckedMethods == null ? 0 : m_uncheckedMethods.size();
    }

    /**
     * get a list of all the 'excluded methods' for this bean
     */
    public Set getExcludeMethods()
    {

        return m_excludeMethods == null ? Collections.EMPTY_SET : m_excludeMethods.keySet();
    }

    /**
     * get a count of the excluded methods for this bean
     */
    public int getExcludeMethodCount()
    {

        return m_excludeMethods == null ? 0 : m_excludeMethods.size();
    }

    /**
     * return the array of roles which are permitted to access the specified bean method<br>
     * The resolved Method is cached per key.
     * 
     * @param methodKey
     *            EjbMethodKey used to map a method call against the methods defined for the ejb
     * @return String[] contains the list of roles allowed to access the ejb's methods
     */
    public String[] getRoles( Object methodKey )
    {
        // The key must be an EjbMethodKey; any other type throws ClassCastException here, before
        // the cache miss is handled.
        Method mthdSig = (Method) m_methodMap.get( (EjbMethodKey) methodKey );
        if ( mthdSig == null )
        {
            //Resolve the Method object used to look up the permissioned roles.
            EjbMethodKey key = (EjbMethodKey) methodKey;
            String[] methodParams = key.getKeyMethodParams();
            Class[] methodParamClasses = new Class[methodParams.length];
            Class methodClass = null;
            try
            {
                // Any failure while loading classes or finding the method, including a null class
                // loader, is caught below and only logged at debug level.
                methodClass = m_classLoader.loadClass( key.getClassName() );
                int len = methodParams.length;
                for ( int i = 0; i < len; i++ )
                    methodParamClasses[i] = m_classLoader.loadClass( methodParams[i] );
                if ( methodParams.length > 0 )
                {
                    // getMethod finds public methods only, including inherited ones; a non-public
                    // method is not found and yields EMPTY_LIST.
                    mthdSig = methodClass.getMethod( key.getMethodName(),
                                                     methodParamClasses );
                } else
                {
                    mthdSig = methodClass.getMethod( key.getMethodName(),
                                                     methodParamClasses );
                }
            } catch ( Exception e )
            {
                m_logger.debug( "getRolesError", e.toString(), key.getClassName(),
                                key.getMethodName() );
            }
            if ( mthdSig == null )
            {
                m_logger.debug( "nullMethodSignature", key.getMethodName() );
                // EMPTY_LIST is shared across calls, so callers must not write into the returned
                // array.
                return EMPTY_LIST;
            }
            m_methodMap.put( key, mthdSig );
        }
        // A method that resolves but has no permission entry returns null, not EMPTY_LIST.
        return (String[]) m_methodRoles.get( mthdSig );
    }

    /**
     * return the array of roles which are permitted to access the given method
     */
    protected String[] getRoles( String applicationName, String methodClassName, String methodName, String[] methodParams )
    {

        // Built the same way as getRoles(Object), but the key is made from the separate arguments.
        if ( m_methodRoles == null )
            return EMPTY_LIST;

        //Generates a Method signature (for the given args) to the permissioned roles.
        EjbMethodKey key = new EjbMethodKey( applicationName, methodClassName, methodName,
                                             methodParams );
        Method mthdSig = (Method) m_methodMap.get( key );
        if ( mthdSig == null )
        {
            Class methodClass = null;
            Class[] methodParamClasses = new Class[methodParams.length];
            try
            {
                methodClass = m_classLoader.loadClass( methodClassName );
                int len = methodParams.length;
                for ( int i = 0; i < len; i++ )
                {
                    methodParamClasses[i] = m_classLoader.loadClass( methodParams[i] );
                }
                if ( methodParams.length > 0 )
                {
                    mthdSig = methodClass.getMethod( methodName,
                                                     methodParamClasses );
                } else
                {
                    mthdSig = methodClass.getMethod( methodName,
                                                     methodParamClasses );
                }
            } catch ( Exception e )
            {
                m_logger.debug( "getRolesError", e.toString(), methodClassName, methodName );
            }
            if ( mthdSig == null )
            {
                m_logger.debug( "nullMethodSignature", methodName );
                return EMPTY_LIST;
            }
            m_methodMap.put( key, mthdSig );
        }
        return (String[]) m_methodRoles.get( mthdSig );

    }

    /**
     * add a role to the list of roles which are permitted to access a given method
     * 
     * @param method
     *            the bean method
     * @param role
     *            the role allowed to access it
     */
    public void addRoleForMethod( Method method, String role )
    {
        // A new array is built on each add, so arrays returned earlier by getRoles keep their old
        // contents. Duplicates are not filtered: adding "a" twice gives ["a", "a"].
        String[] roles = (String[]) m_methodRoles.get( method );
        String[] newRoles;
        if ( roles == null )
        {
            newRoles = new String[1];
            newRoles[0] = role;
            m_methodRoles.put( method, newRoles );
        } else
        {
            // Grows by one: ["a"] plus "b" gives ["a", "b"], keeping declaration order.
            int newLength = roles.length + 1;
            newRoles = new String[newLength];
            System.arraycopy( roles, 0, newRoles, 0, roles.length );
            newRoles[newLength - 1] = role;
            m_methodRoles.put( method, newRoles );
        }

    }

    /**
     * add a method to the list of methods which have no access control
     * 
     * @param method
     *            unchecked method
     */
    public void addUncheckedMethod( Method method )
    {

        // The map is created on the first add, so hasUncheckedMethods() tells whether it exists
        // yet.
        if ( m_uncheckedMethods == null )
            m_uncheckedMethods = new HashMap();

        m_hasUncheckedMethods = true;
        // The Boolean value is only a marker; the map is used as a set of methods.
        m_uncheckedMethods.put( method, new Boolean( true ) );
    }

    /**
     * return whether or not we have unchecked methods
     */
    public boolean hasUncheckedMethods()
    {

        return m_hasUncheckedMethods;
    }

    /**
     * return whether or not we have excluded methods
     */
    public boolean hasExcludeMethods()
    {

        return m_hasExcludeMethods;
    }

    /**
     * return whether or not a given method is unchecked
     */
    public boolean isUnchecked( Method method )
    {

        // The map is created on the first addUncheckedMethod call; before that no method is
        // unchecked.
        return m_uncheckedMethods != null && m_uncheckedMethods.containsKey( method );
    }

    /**
     * add a method to the list of methods which have no access
     */
    public void addExcludeMethod( Method method )
    {

        // Created on the first add; hasExcludeMethods() reports whether that has happened.
        if ( m_excludeMethods == null )
            m_excludeMethods = new HashMap();

        m_hasExcludeMethods = true;
        m_excludeMethods.put( method, new Boolean( true ) );
    }

    /**
     * return whether or not a given method is excluded
     */
    public boolean isExcludeMethod( Method method )
    {

        return m_excludeMethods != null && m_excludeMethods.containsKey( method );
    }

    /**
     * return a string representation of the classe's mapping
     */
    public String toString()
    {

        Iterator iter = m_methodRoles.keySet().iterator();
        Method method;
        StringBuffer sb = new StringBuffer();

        sb.append( "   Bean: " + m_ejbName + " Methods: \n" );

        while ( iter.hasNext() )
        {
            method = (Method) iter.next();
            String[] roles = (String[]) ( m_methodRoles.get( method ) );
            // Writes one METHOD line per role, so a method with two roles appears twice.
            for ( int i = 0; i < roles.length; i++ )
            {
                sb.append( "METHOD: " + method.toString() + "\n" );
                sb.append( "  role: " + roles[i] + "\n" );
            }
        }
        return sb.toString();
    }

    /**
     * add a transaction attribute to the list of transaction definition for this bean method
     * 
     * @param transAttribute
     *            transaction attribute
     */
    public void addTransactionAttributeForMethod( Method method, TransactionAttribute transAttribute )
    {
        m_methodTransactions.put( method, transAttribute );
    }

    /**
     * return the transaction attribute for the specified method
     * 
     * @return TransactionAttribute object containing the bean's method transactions attributes
     */
    public TransactionAttribute getTransactionAttributeForMethod( Method method, int ejbType )
    {

        TransactionAttribute transAttribute = (TransactionAttribute) m_methodTransactions.get( method );

        // The fallback is rebuilt and logged as an error on every call, because it is never stored
        // in m_methodTransactions.
        if ( transAttribute == null )
        {
            m_logger.error( "nullAttribute", method );
            //create default transaction object
            boolean z = (
                         ejbType == 1
                    || ejbType == 2);
            try
            {
                // The flag is true only for ejbType 1 or 2. If the factory throws, the error is
                // logged and null is returned.
                transAttribute = TransactionAttribute.getTransactionObject( "Supports", z );
            } catch ( Exception e )
            {
                m_logger.error( "getTxAttributeError", method, e.toString() );
            }
        }
        return transAttribute;
    }

    /**
     * set the security-role-link mappings for this bean
     * 
     * @param roleLinks
     *            a table of the actual role name to codes role name
     */
    public void setSecurityRoleLinks( HashMap roleLinks )
    {
        m_roleLinks = roleLinks;
    }

    /**
     * get the map of actual role name to code role name for this bean
     */
    public HashMap getSecurityRoleLinks( HashMap roleLinks )
    {
        return m_roleLinks;
    }

    /**
     * get the actual-role-name for the specified code role name
     * 
     * @param codeRoleName
     *            code role name
     * @return String the actual-role-name if specified
     */
    public String getActualRoleName( String codeRoleName )
    {
        String actualRoleName = null;

        // Returns "" instead of null for a null name or an unmapped name, so callers get a
        // non-null string.
        if ( ( codeRoleName == null )
             || ( ( actualRoleName = (String) m_roleLinks.get( codeRoleName ) ) == null ) )
            actualRoleName = "";
        return actualRoleName;
    }

    /**
     * Turns the checked ClassNotFoundException into an Error, so the method can be used in the
     * static CLASS initializer.
     */
    static Class loadClassByName( String className )
    {
        try
        {
            return Class.forName( className );
        } catch ( ClassNotFoundException e )
        {
            throw new NoClassDefFoundError( e.getMessage() );
        }
    }

    static Class beanAssemblyMappingClass;

}
