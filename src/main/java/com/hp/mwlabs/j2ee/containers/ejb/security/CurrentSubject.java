package com.hp.mwlabs.j2ee.containers.ejb.security;

import com.hp.mwlabs.j2ee.containers.ejb.ServiceRepository;
import com.hp.mwlabs.j2ee.security.ClientSubject;

import java.security.Principal;

import javax.security.auth.Subject;

public class 
CurrentSubject
{

//**************************************************************************
//*** Members
//**************************************************************************
private Subject       m_containerSubject = null;
private Subject       m_clientFacingSubject = null;
private boolean       m_isRunAs = false;

//**************************************************************************
//*** Construction
//**************************************************************************
public
CurrentSubject(Subject caller, Subject runAs)
/*
 * This CurrentSubject holds on to two subjects:
 * 1) the "containerSubject" is the one the bean calls other beans as.
 * If the container's runAsSubject is null
 * then the caller's subject is used. Otherwise the runAsSubject is used.
 * 2) the "clientFacingSubject" is always the caller's subject and is 
 * that which a client facing api (like EJBContext.getCallerPrincipal())
 * returns, and which the container's security manager authorizes.
 */
{
  // With no run-as subject, both roles share the caller and isRunAs stays false.
  if (runAs == null)
  {
    m_containerSubject = caller;
    m_clientFacingSubject = caller;
  }
  else
  {
    // Run-as changes only the subject the container authenticates with. The client-facing side
    // keeps the caller, as the constructor comment requires.
    m_containerSubject = runAs;
    m_clientFacingSubject = caller;
    m_isRunAs = true;
  }

  // Runs on the container subject, which is the run-as subject whenever one was given, never the
  // caller in that case.
  ClientSubject.assertSubject(m_containerSubject);
}

//**************************************************************************
//*** Public API
//**************************************************************************
private void
debugString(String type)
{
  System.out.println("\n"
    + "          Context : " + type + "\n\n "
    + " Auth-Subject: " + m_containerSubject.toString() + "\n\n"
    + " Cntx-Subject: " + m_clientFacingSubject.toString() + "\n\n");
}


/**
 * The principal is looked up through the security manager on every call; nothing is cached here.
 */
public Principal
getContainerPrincipal()
{
  return ServiceRepository.getSecurityManager()
                          .getPrincipal(m_containerSubject);
}


public Principal 
getClientFacingPrincipal()
{
  return ServiceRepository.getSecurityManager()
                          .getPrincipal(m_clientFacingSubject);
}


public Subject 
getContainerSubject()
{
  return m_containerSubject;
}


public Subject 
getClientFacingSubject()
{
  return m_clientFacingSubject;
}


public String 
toString()
{
  // Each call does two principal lookups through the security manager.
  return "CurrentSubject[ \n authPrincipal: " + getContainerPrincipal()
            + "\n contextPrincipal: " + getClientFacingPrincipal() + " ]"; 
}



/**
 * 
 * @return Returns the m_isRunAs.
 */
public boolean 
isRunAs() 
{
    return m_isRunAs;
}


} // EOF class CurrentSubject
