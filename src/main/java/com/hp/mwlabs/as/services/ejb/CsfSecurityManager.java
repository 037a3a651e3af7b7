package com.hp.mwlabs.as.services.ejb;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.csf.AccessManager;
import com.hp.mw.csf.ServiceContext;
import com.hp.mw.security.AccessProvider;
import com.hp.mw.security.RoleCallback;
import com.hp.mwlabs.j2ee.containers.ejb.util.EjbMethodKey;
import com.hp.mwlabs.j2ee.security.ClientSubject;

import java.security.Principal;

import javax.security.auth.Subject;

/**
 *  Server implementation of the SecurityManager
 */
public class CsfSecurityManager
implements com.hp.mwlabs.j2ee.containers.ejb.services.SecurityManager {

    // private members

    private AccessManager   m_accessManager     = null;
    private AccessProvider  m_accessProvider    = null;

    /**
     * Same lazy class lookup as loadClass below; the result is this class's own name.
     */
    private static final String CLASS = ( CsfSecurityManager.csfSecurityManagerClass == null ? ( CsfSecurityManager.csfSecurityManagerClass = loadClass( "com.hp.mwlabs.as.services.ejb.CsfSecurityManager" ) ) : CsfSecurityManager.csfSecurityManagerClass ).getName();
    protected static Logger             m_logger = LogChannelFactory.getChannel( "ejbContainer" ).getLogger();
    private boolean                     m_isSecurityEnabled = false;
    private ServiceContext              m_context = null;
    String                              m_defaultRole = null;
    private Subject                     m_defaultSubject = null;
    
    // constructors

    /**
     * Creates the security manager and reads the security defaults from the configuration.
     * @param csfProvider
     */
    public CsfSecurityManager( AccessProvider csfProvider ) { 
        // The provider is stored before getDefaultsFromConfig runs, because that method calls
        // getSubjectForRole through m_accessProvider.
        m_accessProvider = csfProvider;
        ClientSubject.setAccessProvider( csfProvider );

        // The security flag is read once here. Later configuration changes do not affect this
        // instance.
        m_isSecurityEnabled = getDefaultsFromConfig();
        m_logger.info( "isSecurityOn", String.valueOf( m_isSecurityEnabled ) );            
    }

    // public member functions

    /**
     * Returns true if the specified user is authorized to execute the specified EJB method.
     */
    public boolean isAuthorized( Subject user, RoleCallback roleCallback, EjbMethodKey key ) {
        if ( isSecurityEnabled() ) {
            // When security is off, every method call is allowed without consulting the provider.
            return m_accessProvider.isAccessAllowed( null, key, roleCallback, user, false );
        }
        return true;
    }

    /**
     * Returns true if the specified user is authorized to execute EJB method which
     * specifies the listed roles
     * @param allowedRoles String [] representing an array of role names.
     * @return boolean, true if the user specified by <CODE>user</CODE> is authorized 
     * to execute EJB method that specifies <CODE>allowedRoles</CODE>.
     */
    public boolean isAuthorized( Subject user, String[] allowedRoles ) { 
        // With security on, a null or empty role list always denies access, and a null user is
        // replaced by the default subject. A single role goes to isUserInRole; two or more go to
        // isUserInRoles.
        boolean auth = false;

        if( isSecurityEnabled() ) {
            if ( allowedRoles != null && allowedRoles.length > 0 ) {
                if ( user == null )  {
                    m_logger.debug( "nullSubject" );
                    user = getDefaultSubject();
                }
                if ( allowedRoles.length > 1 ) {
                    m_logger.debug( "authRoles", String.valueOf(allowedRoles.length), user );
                    auth = m_accessProvider.isUserInRoles(user, allowedRoles);
                } else {
                    m_logger.debug( "authOneRole", allowedRoles[0], user );
                    auth = m_accessProvider.isUserInRole( user, allowedRoles[0] );
                }
            } else {
                m_logger.debug( "noRoles" );
                auth = false;
            }
            m_logger.debug( "returnIsAuthorized", String.valueOf(auth), user );
        } else {
            auth = true; // if security is off, let everybody in
        }
        
        return auth;
    }

    /**
     * @return the primary principal of the user, or of the default subject if the user is null.
     **/
    public Principal getPrincipal( Subject user ) {
        if ( user == null ) {
            user = getDefaultSubject(); 
        } 
        return m_accessProvider.getPrimaryPrincipal( user );
    }

    /** 
     * Sees if Security is on.
     */ 
    private boolean isSecurityEnabled() { 
        return m_isSecurityEnabled; 
    }

    /**
     * The bean is calling the method <code>isCallerInRole()</code> of <code>EJBContext</code> 
     * to test whether the caller of a bean has a particular role.
     * @param role String name of the role to check.
     * @return boolean, true if the caller has the specified role.
     */
    public boolean isCallerInRole( Subject caller, String role ) {
        // Unlike isAuthorized, this ignores the security flag and does not substitute the default
        // subject for a null caller. It returns false when no provider is set.
        boolean result = false;
        if ( m_accessProvider != null ) {
            result = m_accessProvider.isUserInRole( caller, role );
        }
        return result;
    }

    /**
     * @return default subject.
     **/
    public Subject getDefaultSubject( ) {
        return m_defaultSubject; 
    }


    /**
     * @return subject for the given propagation token.
     **/
    public Subject getSubject( String token ) {
        m_logger.debug( "subjectForToken" );
        return m_accessProvider.getSubjectForPropagationToken( token );
    }

    /**
     * @return subject for the given role name.
     **/
    public Subject getSubjectForRole(String roleName ) { 
        m_logger.debug( "getSubjectForRole", roleName );
        return m_accessProvider.getSubjectForRole( roleName, null );
    }


    /**
     * The default subject is derived from the configured default role name. It is resolved once,
     * at construction.
     */
    private boolean getDefaultsFromConfig() {
        m_defaultRole = ConfigurationRepositoryManager.getServiceDefault().getDefaultUserRoleName();
        m_defaultSubject = getSubjectForRole( m_defaultRole );
        return ConfigurationRepositoryManager.getServiceDefault().isContainerSecurityEnabled();
    }
    
    static Class loadClass( String className )
    {
        try
        {
            return Class.forName( className );
        } catch( ClassNotFoundException e )
        {
            throw new NoClassDefFoundError( e.getMessage() );
        }    
    } //  static Class loadClass( String className )
    
    static Class csfSecurityManagerClass;

} //public class CsfSecurityManager
