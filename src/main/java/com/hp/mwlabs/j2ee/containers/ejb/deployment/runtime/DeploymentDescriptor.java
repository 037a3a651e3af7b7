package com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.common.xml.DomUtils;
import com.hp.mwlabs.j2ee.containers.ejb.transaction.TransactionAttribute;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This DeploymentDescriptor class represents parsed metadata information from the ejb jar file
 * meaning this class exists to encapsulate and store raw metadata information the method
 * "getMethodTransactionAttribute()" provides access to ejb method transactional settings
 */
public abstract class DeploymentDescriptor extends DeploymentDescriptorCommon implements Serializable
{
    private String              m_description      = null;
    private String              m_displayName      = null;
    private String              m_smallIcon        = null;
    private String              m_largeIcon        = null;
    private String              m_home             = null;
    private String              m_localHome        = null;
    private String              m_remote           = null;
    private String              m_local            = null;
    private String              m_ejbClass         = null;
    private String              m_xmlFragment      = null;
    private static Logger       m_logger           = LogChannelFactory.getChannel( "ejbContainer" ).getLogger();
    private static final String CLASS              = (DeploymentDescriptor.deploymentDescriptorClass == null ? (DeploymentDescriptor.deploymentDescriptorClass = loadClassByName( "com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.DeploymentDescriptor" )) : DeploymentDescriptor.deploymentDescriptorClass).getName();

    /**
     * The fragment is captured before parsing; a write failure leaves "" but loading continues.
     */
    DeploymentDescriptor( Element bean )
    {
        try
        {
            m_xmlFragment = DomUtils.writeElement( bean );
        } catch ( IOException e )
        {
            m_xmlFragment = "";
        }
        loadBean( bean );
    }

    private void loadBean( Element bean )
    {
        m_description = DomUtils.getTextFromTagName( bean, "description" );
        m_displayName = DomUtils.getTextFromTagName( bean, "display-name" );
        m_smallIcon = DomUtils.getTextFromTagName( bean, "small-icon" );
        m_largeIcon = DomUtils.getTextFromTagName( bean, "large-icon" );
        // The name is stored in the superclass field that getEjbName() returns.
        super.m_ejbName = DomUtils.getTextFromTagName( bean, "ejb-name" );
        // the bean's own views: an ejb-ref or ejb-local-ref of the bean holds elements of these names
        m_home = getChildText( bean, "home" );
        m_localHome = getChildText( bean, "local-home" );
        m_remote = getChildText( bean, "remote" );
        m_local = getChildText( bean, "local" );
        m_ejbClass = DomUtils.getTextFromTagName( bean, "ejb-class" );

        //load the jndi environment
        super.setupJndiEnvironment( bean );

        //get any run-as elements if they exist  
        handleRunAs( bean );
    }

    /**
     * The trimmed text of the bean's child element named tag, or null if it has none.
     */
    private static String getChildText( Element bean, String tag )
    {
        Element child = DomUtils.getFirstChildElementByTagName( bean, tag );
        return child == null ? null : child.getTextContent().trim();
    }

    /**
     * Only the first run-as element is read. If it has no role-name, an error is logged and the
     * run-as flag and role keep their defaults of false and null.
     */
    private void handleRunAs( Element bean )
    {
        //get any run-as elements if they exist        
        String roleName = null;
        NodeList nodeList = bean.getElementsByTagName( "run-as" );

        if ( nodeList.getLength() > 0 ) //exists
        {
            roleName = DomUtils.getTextFromTagName( nodeList.item( 0 ), "role-name" );
            if ( roleName == null ) //something is up:  we must always have a role-name
            {
                m_logger.error( "roleNameNull" );
            } else
            {
                super.setRunAsRoleName( roleName );
                super.setRunAs( true );
                m_logger.info( "runAsRole", roleName );
            }
        } else
        {
            super.setRunAs( false );
            m_logger.info( "missingRunAs" );
        }
    }

    /**
     * return the uninterpreted xml fragment representing the bean's xml setting in the deployment
     * descriptor.
     */
    public String getXMLFragment()
    {
        return m_xmlFragment;
    }

    /**
     * return the general description for this bean
     */
    public String getDescription()
    {
        return m_description;
    }

    /**
     * return the short name of this bean
     */
    public String getDisplayName()
    {
        return m_displayName;
    }

    /**
     * return the small icon file reference
     */
    public String getSmallIcon()
    {
        return m_smallIcon;
    }

    /**
     * return the large icon file reference
     */
    public String getLargeIcon()
    {
        return m_largeIcon;
    }

    /**
     * return the home interface name
     */
    public String getHome()
    {
        return m_home;
    }

    /**
     * return the localHome interface name
     */
    public String getLocalHome()
    {
        return m_localHome;
    }

    /**
     * return the remote interface name
     */
    public String getRemote()
    {
        return m_remote;
    }

    /**
     * return the local interface name
     */
    public String getLocal()
    {
        return m_local;
    }

    /**
     * return the ejb class name object
     */
    public String getEjbClass()
    {
        return m_ejbClass;
    }

    /**
     * used to relate the EjbJar information mapping object (BeanAssemblyMapping) to a given Bean
     * object; a null mapping is only logged and the current mapping is kept
     */
    public void setBeanAssemblyMappings( BeanAssemblyMapping beanMappings )
    {
        if ( beanMappings == null )
            m_logger.debug( "noMapping", super.getEjbName() );
        else
            super.m_assemblyMappings = beanMappings;
    }

    /**
     * return the interface class name associated with the type.
     */
    public String getInterfaceName( int interfaceType )
    {
        // Types 1 to 4 select the remote, local, home and local-home names; any other value gives
        // "".
        switch( interfaceType )
        {
            case 1:
                return getRemote();
            case 2:
                return getLocal();
            case 3:
                return getHome();
            case 4:
                return getLocalHome();
        }
        return "";
    }

    /**
     * return the class name associated with the type (0 is the ejb class).
     */
    public String getClassName( int type )
    {
        // Only type 0 is handled here; every other type is passed to getInterfaceName, so unknown
        // types also give "".
        switch( type )
        {
            case 0:
                return getEjbClass();
        }
        return getInterfaceName( type );
    }

    public String toString()
    {
        return "DeploymentDescriptor[ name = " + m_displayName + "; home= " + m_home + "; remote=" + m_remote + "]";
    }

    public TransactionAttribute getMethodTransactionAttribute( Method method )
    {
        m_logger.debug( "debugTransAttribute", method.getDeclaringClass().getName(), method.getName() );
        // If setBeanAssemblyMappings was never called, the default empty mapping answers, logs an
        // error and falls back to a "Supports" attribute.
        return super.m_assemblyMappings.getTransactionAttributeForMethod( method, getEjbType() );
    }

    public BeanAssemblyMapping getBeanAssemblyMapping()
    {
        return super.m_assemblyMappings;
    }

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

    static Class deploymentDescriptorClass;

}
