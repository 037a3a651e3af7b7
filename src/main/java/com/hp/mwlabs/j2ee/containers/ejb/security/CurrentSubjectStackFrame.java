package com.hp.mwlabs.j2ee.containers.ejb.security;

/**
 * This class represents a single logical frame of rmi contextual "security"
 * information. A stack of these objects is maintained for the life 
 * of an rmi callers request into the ejb container system. 
 *
 * Among the information stored here in are the identity for the current and 
 * next frames.
 *
 */
class 
CurrentSubjectStackFrame
{
//**************************************************************************
//*** Members
//**************************************************************************
private Object m_key = null;
/**
 * The same CurrentSubject can sit in more than one frame when a run-as bean is re-entered with its
 * own key.
 */
private CurrentSubject m_currentSubject = null;

//**************************************************************************
//*** Construction
//**************************************************************************
protected
CurrentSubjectStackFrame(Object key,
                         CurrentSubject currentSubject)
{
  // Rejecting null guarantees every frame on the stack has a key to compare and a subject to read.
  if (key == null || currentSubject == null)
  {
    throw new IllegalArgumentException("The CurrentSubjectStackFrame key "
                                       + "and CurrentSubject can not be null");
  }

  m_key = key;
  m_currentSubject = currentSubject;

  CurrentSubjectManager.m_logger.debug("createContextStackFrame", key);
}


//**************************************************************************
//*** Public API
//**************************************************************************
protected Object
getKey()
{
  return m_key ;
}


protected CurrentSubject 
getCurrentSubject()
{
  return m_currentSubject;
}


} // EOF class CurrentSubjectStackFrame
