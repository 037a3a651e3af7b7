package com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime;

import com.hp.mw.common.xml.DomUtils;
import com.hp.mwlabs.j2ee.containers.deployment.ComponentDescriptor;
import com.hp.mwlabs.j2ee.containers.deployment.EjbReference;

import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This DeploymentDescriptorCommon class holds the parsed jndi environment, references and run-as
 * settings shared by component descriptors
 */
public abstract class DeploymentDescriptorCommon implements ComponentDescriptor, IDDConstants
{
    /**
     * Each table is keyed by the name read from its element. A later element with the same name
     * replaces an earlier one, and Hashtable throws NullPointerException on a null key.
     */
    Hashtable              m_envEntries      = new Hashtable();
    Hashtable              m_ejbRefs         = new Hashtable();
    Hashtable              m_ejbLocalRefs    = new Hashtable();
    Hashtable              m_securityRoleRefs = new Hashtable();
    Hashtable              m_resourceRefs    = new Hashtable();
    Hashtable              m_resourceEnvRefs = new Hashtable();
    /**
     * Starts as an empty mapping with a placeholder name and no class loader, so lookups never
     * meet a null mapping.
     */
    BeanAssemblyMapping    m_assemblyMappings = new BeanAssemblyMapping();
    protected String       m_ejbName         = null;
    protected String       m_runAsRoleName   = null;
    protected boolean      m_isRunAs         = false;

    /**
     * sets up the jndi environment info from the given element
     */
    protected void setupJndiEnvironment( Node element )
    {
        //load any of the environment elements
        Enumeration e = DomUtils.getChildrenWithTagName( element, "env-entry" );
        // An env-entry whose name is null makes the put throw and stops the rest of the
        // environment from loading.
        while ( e.hasMoreElements() )
        {
            EnvEntry envEntry = new EnvEntry( (Element) e.nextElement() );
            m_envEntries.put( envEntry.getEnvEntryName(), envEntry );
        }

        //load ejb references
        e = DomUtils.getChildrenWithTagName( element, "ejb-ref" );
        while ( e.hasMoreElements() )
        {
            EjbReference ejbRef = new EjbReference( (Element) e.nextElement() );
            m_ejbRefs.put( ejbRef.getName(), ejbRef );
        }

        //load ejb local references
        e = DomUtils.getChildrenWithTagName( element, "ejb-local-ref" );
        while ( e.hasMoreElements() )
        {
            EjbReference ejbRef = new EjbReference( (Element) e.nextElement() );
            m_ejbLocalRefs.put( ejbRef.getName(), ejbRef );
        }

        //load security role references
        e = DomUtils.getChildrenWithTagName( element, "security-role-ref" );
        while ( e.hasMoreElements() )
        {
            SecurityRoleRef securityRef = new SecurityRoleRef( (Element) e.nextElement() );
            m_securityRoleRefs.put( securityRef.getRoleName(), securityRef );
        }

        //load resource references
        e = DomUtils.getChildrenWithTagName( element, "resource-ref" );
        while ( e.hasMoreElements() )
        {
            ResourceRef resourceRef = new ResourceRef( (Element) e.nextElement() );
            m_resourceRefs.put( resourceRef.getResourceRefName(), resourceRef );
        }

        //load resource env references
        e = DomUtils.getChildrenWithTagName( element, "resource-env-ref" );
        while ( e.hasMoreElements() )
        {
            ResourceEnvRef resourceEnvRef = new ResourceEnvRef( (Element) e.nextElement() );
            m_resourceEnvRefs.put( resourceEnvRef.getResourceEnvRefName(), resourceEnvRef );
        }
    }

    /**
     * BeanAssemblyMapping uses this value when it builds a default transaction attribute, treating
     * 1 and 2 differently from other types.
     */
    public abstract int getEjbType();

    /**
     * is a given EnvEntry mapping declared
     */
    public boolean hasEnvEntries()
    {
        // True only after setupJndiEnvironment has stored at least one entry.
        return m_envEntries.size() > 0;
    }

    /**
     * retrieve the EnvEntry mappings
     */
    public Enumeration getEnvEntries()
    {
        return m_envEntries.elements();
    }

    /**
     * get an individual Env Entry (returns null if not found)
     */
    public EnvEntry getEnvEntry( String name )
    {
        // A null name throws NullPointerException, because Hashtable does not accept null keys.
        return (EnvEntry) m_envEntries.get( name );
    }

    /**
     * does this bean have ejb refs?
     */
    public boolean hasEjbRefs()
    {
        return m_ejbRefs.size() > 0;
    }

    /**
     * does the bean have ejb local refs?
     */
    public boolean hasEjbLocalRefs()
    {
        return m_ejbLocalRefs.size() > 0;
    }

    /**
     * retrieve the ejb references
     */
    public Enumeration getEjbRefs()
    {
        return m_ejbRefs.elements();
    }

    /**
     * retrieve the ejb local references
     */
    public Enumeration getEjbLocalRefs()
    {
        return m_ejbLocalRefs.elements();
    }

    /**
     * retrieve a given ejb reference--returns null if not found
     */
    public EjbReference getEjbRef( String name )
    {
        return (EjbReference) m_ejbRefs.get( name );
    }

    /**
     * retrieve a given ejb local reference--returns null if not found
     */
    public EjbReference getEjbLocalRef( String name )
    {
        return (EjbReference) m_ejbLocalRefs.get( name );
    }

    /**
     * does this bean have security role refs?
     */
    public boolean hasSecurityRoleRefs()
    {
        return m_securityRoleRefs.size() > 0;
    }

    /**
     * retrieve the security role references
     */
    public Enumeration getSecurityRoleRefs()
    {
        return m_securityRoleRefs.elements();
    }

    /**
     * retrieve a given security role reference--returns null if not found
     */
    public SecurityRoleRef getSecurityRoleRef( String name )
    {
        return (SecurityRoleRef) m_securityRoleRefs.get( name );
    }

    /**
     * does this bean have resource refs?
     */
    public boolean hasResourceRefs()
    {
        return m_resourceRefs.size() > 0;
    }

    /**
     * retrieve the resource references
     */
    public Enumeration getResourceRefs()
    {
        return m_resourceRefs.elements();
    }

    /**
     * retrieve a given resource reference--returns null if not found
     */
    public ResourceRef getResourceRef( String name )
    {
        return (ResourceRef) m_resourceRefs.get( name );
    }

    /**
     * does this bean have resource env refs?
     */
    public boolean hasResourceEnvRefs()
    {
        return m_resourceEnvRefs.size() > 0;
    }

    /**
     * retrieve the resource env references
     */
    public Enumeration getResourceEnvRefs()
    {
        return m_resourceEnvRefs.elements();
    }

    /**
     * retrieve a given resource env reference--returns null if not found
     */
    public ResourceEnvRef getResourceEnvRef( String name )
    {
        return (ResourceEnvRef) m_resourceEnvRefs.get( name );
    }

    /**
     * return the ejb name
     */
    public String getEjbName()
    {
        return m_ejbName;
    }

    /**
     * set the ejb name
     */
    protected void setEjbName( String name )
    {
        m_ejbName = name;
    }

    /**
     * set the is run as mode.
     */
    protected void setRunAs( boolean runAs )
    {
        m_isRunAs = runAs;
    }

    /**
     * set the role name.
     */
    protected void setRunAsRoleName( String runAsRoleName )
    {
        m_runAsRoleName = runAsRoleName;
    }

    /**
     * return the runas role name if it exists, null otherwise.
     */
    public String getRunAsRoleName()
    {
        // Stays null unless a run-as element with a role-name was found.
        return m_runAsRoleName;
    }

    /**
     * return whether we are in 'run-as mode or not.
     */
    public boolean isRunAs()
    {
        return m_isRunAs;
    }

    /**
     * return the assembly mapping for this component.
     */
    public BeanAssemblyMapping getBeanAssemblyMapping()
    {
        return m_assemblyMappings;
    }
}
