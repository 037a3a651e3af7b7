/*
 * Parses an assembly-descriptor DOM element once, at construction, into vectors of security roles,
 * method permissions and container transactions, each entry wrapping its child element. The lookup
 * methods answer by scanning those vectors in order. The getters hand out the live vectors, so a
 * caller that changes them changes this object's state.
 */
package com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime;

import com.hp.mw.common.xml.DomUtils;

import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Element;

public class AssemblyDescriptor implements IDDConstants
{

    Element     m_assemblyDescriptor = null;
    Vector      m_securityRoles = new Vector();
    Vector      m_methodPermissions = new Vector();
    Vector      m_excludeMethods = new Vector();
	Vector		m_encheckedMethods = new Vector();
    Vector      m_containerTransactions = new Vector();
    
    /**
     * Package-private, so instances come from code in this package. Parsing runs eagerly, so every
     * child wrapper exists before any accessor is called.
     */
    AssemblyDescriptor(Element assemblyDescriptor)
    {
        m_assemblyDescriptor = assemblyDescriptor;
        loadAssemblyDescriptor();
    }
    
    /**
     * Each section is guarded against a null enumeration from DomUtils, so an element lacking a
     * section leaves that vector empty instead of failing. Entries keep the order in which the
     * enumeration yields them.
     */
    protected void loadAssemblyDescriptor()
    {
        // Get security-role
        Enumeration eSecurityRoles = DomUtils.getChildrenWithTagName( m_assemblyDescriptor, "security-role" );
        if ( eSecurityRoles != null )
        {
            while( eSecurityRoles.hasMoreElements() )
            {
				SecurityRole saSecurityRole = new SecurityRole( ( Element ) eSecurityRoles.nextElement() );
				m_securityRoles.addElement( saSecurityRole );
            }
        }

        // Get method-permission
        Enumeration eMethodPermission = DomUtils.getChildrenWithTagName( m_assemblyDescriptor, "method-permission" );
        if ( eMethodPermission != null )
        {
            while( eMethodPermission.hasMoreElements() )
            {
				HpmwMethodPermission saMethodPermission = new HpmwMethodPermission( ( Element ) eMethodPermission.nextElement() );
				m_methodPermissions.addElement( saMethodPermission );
            }
        }
        
        // Get container-transaction
        Enumeration eContainerTransactions = DomUtils.getChildrenWithTagName( m_assemblyDescriptor, "container-transaction" );
        if ( eContainerTransactions != null )
        {
            while( eContainerTransactions.hasMoreElements() )
            {
				ContainerTransaction saContainerTransaction = new ContainerTransaction( ( Element ) eContainerTransactions.nextElement() );
				m_containerTransactions.addElement( saContainerTransaction );
            }
        }
    }
    
    
    public boolean hasRoles()
    {
        return m_securityRoles.size() > 0;
    }
    
	public Vector getSecurityRoles()
	{
		return m_securityRoles;
	}    
    
	/**
	 * Copies the names into a new vector in role order; a role with no name adds a null entry.
	 */
	public Vector getSecurityRoleNames()
	{
		Vector names = new Vector();
		Enumeration enumeration = m_securityRoles.elements();
		while ( enumeration.hasMoreElements() )
			names.addElement( ( ( SecurityRole ) enumeration.nextElement() ).getRoleName() );
		return names;
	}    
	
	/**
	 * Stops at the first match. Roles whose name is null are skipped, so a null roleName never
	 * matches.
	 */
	public boolean containsRole( String roleName )
	{
		boolean result = false;
		Enumeration eRoles = m_securityRoles.elements();
		while ( eRoles.hasMoreElements() && ! result )
		{
			SecurityRole role = ( SecurityRole ) eRoles.nextElement();
			String saRoleName = role.getRoleName();
			if ( saRoleName != null )
				result = saRoleName.equals( roleName );
		}
				
		return result;
	}
	
	/**
	 * Returns the first role with an equal name, or null when none matches, including when
	 * roleName is null.
	 */
	public SecurityRole getRole( String roleName )
	{
		SecurityRole result = null;
		Enumeration eRoles = m_securityRoles.elements();
		while ( eRoles.hasMoreElements() && result == null )
		{
			SecurityRole role = ( SecurityRole ) eRoles.nextElement();
			String saRoleName = role.getRoleName();
			if ( saRoleName != null && saRoleName.equals( roleName ) )
				result = role;
		}
					
		return result;
	}    
    
    public boolean hasMethodPermissions()
    {
        return m_methodPermissions.size() > 0;    
    }

	public Vector getMethodPermissions()
	{
		return m_methodPermissions;
	}
	
	/**
	 * Exposes an Enumeration over the same live vector that getMethodPermissions returns.
	 */
	public Enumeration methodPermissions()
	{
		return m_methodPermissions.elements();
	}
	
    
    public boolean hasContainerTransactions()
    {
        return m_containerTransactions.size() > 0;
    }    
    
	public Vector getContainerTransactions()
	{
		return m_containerTransactions;
	}    
	
	   
	public Enumeration containerTransactions()
	{
		return m_containerTransactions.elements();
	}    
}
