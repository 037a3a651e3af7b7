package com.hp.mwlabs.j2ee.containers.ejb.security;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.j2ee.containers.ejb.ServiceRepository;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.DeploymentDescriptorCommon;
import com.hp.mwlabs.j2ee.security.ClientSubject;
import com.hp.mwlabs.j2ee.security.ServerSubject;

import java.security.AccessController;
import java.util.Stack;

import javax.security.auth.Subject;

/**
 * Implements functionality for the container to perform operations under the 
 * name and role of another identity. A bean sits within a container and
 * it is concerned only with whether it executes as the caller or as another 
 * identity. There are two identity contexts which are vital to the container.
 * One is the caller subject, and the other is the subject which is based on 
 * the container must perform operations (based on the bean's DD).
 *
 */
public final class
CurrentSubjectManager
{
//**************************************************************************
//*** Members
//**************************************************************************
private DeploymentDescriptorCommon m_descriptor = null;
private String                     m_runAsRoleName = null; 
private boolean                    m_isRunAs = false;
private String                     m_ejbName = null;
private Subject                    m_runAsSubject = null;
private com.hp.mwlabs.j2ee.containers.ejb.services.SecurityManager m_securityService = null;
/**
 * Static ThreadLocal: every manager on a thread shares one stack, so nested dispatches into
 * different beans push onto the same stack.
 */
private static ThreadLocal m_currentSubjectStack = null; // A threadlocal
private static final String CLASS = CurrentSubjectManager.class.getName();

/**
 * @LogChannel(channel="ejbContainer")
 */
protected static Logger m_logger = LogChannelFactory.getChannel("ejbContainer")
                                                    .getLogger();
//**************************************************************************
//*** Construction
//**************************************************************************
static
{
  m_currentSubjectStack = new ThreadLocal();
}


public
CurrentSubjectManager(DeploymentDescriptorCommon ejbDescriptor)
{
  m_descriptor = ejbDescriptor;
  m_securityService = ServiceRepository.getSecurityManager();
  // A null descriptor is rejected before any of its fields are read.
  if (m_descriptor == null)
  {
    throw new IllegalArgumentException(ResourceManager.getString(CLASS, "badDD"));
  }

  m_ejbName = m_descriptor.getEjbName();
  m_runAsRoleName = m_descriptor.getRunAsRoleName();

  // Only a role name turns run-as on. The subject for that role is resolved once here and reused
  // for every frame this manager creates.
  if (m_runAsRoleName != null)
  {
    m_isRunAs = true;
    m_runAsSubject = m_securityService.getSubjectForRole(m_runAsRoleName);
    m_logger.debug("runAsTurnedOn", m_ejbName, m_runAsRoleName);
  }
  else if (m_descriptor.isRunAs())
  {
    // The descriptor is marked run-as but names no role. The bean then keeps running under the
    // caller's identity.
    m_logger.warn("runAsBeanError", m_ejbName);
  }
}


//**************************************************************************
//*** Public API
//**************************************************************************
/**
 * Remove the context represented by the specified <code>key</code>.
 *
 * @param key The key of this context.
 */
public void
removeCurrentContext(Object key)
{
  // A frame is popped only when the top frame's key equals the given key; otherwise the stack is
  // left unchanged and the mismatch is only logged. Keys of any type, such as a bean instance, are
  // compared with equals.
  try
  {
    if (!isRequestStackEmpty())
    {
      CurrentSubjectStackFrame currentFrame = peekCurrentStackFrame();

      if (currentFrame != null)
      {
        if (currentFrame.getKey().equals(key))
        {
          getStack().pop();
          // Runs after every successful pop, even when outer frames are still on the stack.
          ClientSubject.setNoIdentity();
        }
        else
          m_logger.error("unequalFrameKey", currentFrame.getKey(), key);
      }
      else
        m_logger.error("nullStackError", key);
    }
    else
      m_logger.error("emptyStackError", key);
  }
  catch(Exception ex)
  {
    // Failures are logged and swallowed; callers never see an exception from removal.
    m_logger.error("removeSecurityContextException", ex.toString());
  }
}


/**
 * Returns the container's current notion of identity. This is perhaps the
 * "as" value of the currently executing bean. If there was no runAs identity
 * for this "threadlocal" instance of a bean, then the caller identity is used
 * by the container for reference. 
 *
 * @return The "runAs" or caller's identity.
 */
public Subject 
getContainerSubject()
{
  try
  {
    // On an empty stack, peek throws EmptyStackException, which is logged, and null is returned.
    return (peekCurrentStackFrame()
                            .getCurrentSubject()
                                .getContainerSubject());
  }
  catch(Exception ex)
  {
    // This is bad - it means that someone probably messed up. The
    // stack frame on the threadlocal should NOT be null. 
    m_logger.error("peekCurrentStackFrame", ex.toString());
  }
  return null;
}


/**
 * Returns the statically derived "runAs" identity as derived from 
 * the bean's DD. If there was no runAs for this bean, then <code>null</code>
 * is returned.
 *
 * @return The "runAs" statically derived identity
 */
public Subject 
getRunAsSubject()
{
  return m_runAsSubject;
}


/**
 * Is this bean configured to use "RunAs".
 *
 * @return
 *    true if the bean uses a "RunAs" identity
 *    false if the bean uses the caller's identity
 */
private boolean
isRunAs()
{
  return m_isRunAs;
}


/**
 * Returns the default Subject from the security service.
 * 
 * @return
 *    The Subject which is based on the configured default user
 */
private Subject
getDefaultSubject()
{
  return m_securityService.getDefaultSubject();
}


/**
 * Has there been any context stack frame created for this request.
 */
private boolean
isRequestStackEmpty()
{
  if (getStack().size() <= 0)
    return true;

  return false;  
}


/**
 * Based on which contextual notion of identity is present, return a 
 * representation of the caller's identity.
 *
 * A caller subject is based on this order:
 * 1) The JAAS subject of the current access control context
 * 2) The value from ServerSubject (a Subject, or a user name resolved
 *    to a Subject)
 * 3) The default subject
 *
 * @return Subject
 */
private Subject
getInitialSubject()
{
  //
  // If some security context has already set the callers subject in JAAS
  //
  Subject caller = Subject.getSubject(AccessController.getContext());
  if (caller != null)
  {
    m_logger.debug("inititalSubject", "JAAS", caller);
    return caller;
  }

  //
  // A value had been set on the ServerSubject
  //
  caller = getServerSubject();
  if (caller != null)
  {
    m_logger.debug("inititalSubject", "ServerSubject.getSubject()", caller);
    return caller;
  }

  //
  // Lastly we fall back to the default subject
  //
  m_logger.debug("inititalSubject", "DEFAULT", getDefaultSubject());
  // getDefaultSubject is called twice: once for the log line and once for the result.
  return getDefaultSubject();
}


/**
 * This is a convenience method that is used to access a set of other access 
 * controller objects.
 *
 * Attempts to return a value from the following sources:
 *   - ServerSubject
 *
 * @return The Subject for the above sources if any is set. Otherwise null.
 */
private Subject
getServerSubject()
{
  Object caller = ServerSubject.getSubject();
  // Only Subject and String values are understood. Any other type is logged with a stack dump and
  // treated as no subject.
  if (caller != null)
  {
    if (caller instanceof Subject)
      return (Subject)caller;
    // A String is taken as a user name and resolved through the security service.
    if (caller instanceof String)
      return m_securityService.getSubject((String)caller);

    m_logger.error("unknownUserType", caller.getClass().getName());
    Thread.dumpStack();
  }

  return (Subject)null;
}


/**
 * Returns the current Subject or null if none is loaded (although it never
 * should be null!!)
 * 
 * @return The CurrentSubject or null if it wasn't used correctly.
 */
public CurrentSubject 
getCurrentSubject()
{
  // Returns null on an empty stack instead of throwing, unlike the peek in getContainerSubject.
  if (isRequestStackEmpty())
    return null;

  return peekCurrentStackFrame().getCurrentSubject();
} 


/**
 * Set the current executing context which will be used by em-bean namely
 * based on its role name. This is invoked prior to beginning a dispatch
 * into a bean.
 *
 * @param key The key which represents this context. Most likely it is
 *            an instance of the bean being dispatched.
 */
public void 
setCurrentSubject(Object key)
{
  try
  {
    // The first frame on a thread takes its identity from the context; later frames derive from
    // the frame below. isRunAs is consulted only once the stack is non-empty.
    if (isRequestStackEmpty())
      pushNewCurrentSubjectStackFrame(createInitialStackFrame(key));
    else if (isRunAs())
      pushNewCurrentSubjectStackFrame(createRunAsStackFrame(key));
    else
      pushNewCurrentSubjectStackFrame(createUseCallerStackFrame(key));
  }
  catch(Exception ex)
  {
    // No frame is pushed on failure. The matching removeCurrentContext then finds a different key
    // or an empty stack and logs an error.
    m_logger.error("securityContextException", ex.toString());
  }
}


/**
 * Return the last security context frame on the stack without modifying the
 * stack.
 *
 * @return The top CurrentSubjectStackFrame of the stack.
 */
private CurrentSubjectStackFrame
peekCurrentStackFrame()
{
  // Stack.peek throws EmptyStackException when the stack is empty. Callers either check
  // isRequestStackEmpty first or catch it.
  CurrentSubjectStackFrame frame = (CurrentSubjectStackFrame)getStack().peek();

  return frame;
}


/**
 * Create a stack frame which is called when the request if first hit a bean
 * (i.e. on a first dispatch).
 *
 * The "initial" identity is taken, in order, from:
 *
 *   1) The JAAS subject of the current access control context.
 *   2) The ServerSubject.
 *   3) The default Subject from the security service.
 *
 * @param key A reference to the instance for which we care about the  
 * current contextual callers identity. 
 */
private CurrentSubjectStackFrame
createInitialStackFrame(Object key)
{
  m_logger.debug("createInitial", key);
  // The run-as subject is null for a bean without run-as, leaving the initial subject as the
  // container subject too.
  return new CurrentSubjectStackFrame(key,
                                  new CurrentSubject(getInitialSubject(), 
                                                     getRunAsSubject()));
}


/**
 * Create a stack frame which is entirely based on this bean's run-as identity
 * as set by the predetermined(compiled and deployed) configuration.
 *
 * @param key The key of the bean we're setting this context for. This allows
 *            beans with multiple "contexts" or threads to use the container
 *            appropriately.
 * @return The new run-as stack frame
 */
private CurrentSubjectStackFrame
createRunAsStackFrame(Object key)
{
  CurrentSubjectStackFrame prevFrame = peekCurrentStackFrame();
  // Re-entry with the same key into a frame already in run-as reuses its CurrentSubject, so the
  // bean keeps seeing its original caller.
  if (prevFrame.getKey().equals(key) && prevFrame.getCurrentSubject().isRunAs())
    return (new CurrentSubjectStackFrame(key, prevFrame.getCurrentSubject()));

  // The previous frame's container subject becomes this bean's caller. Example: user U calls bean
  // A (run-as R1), which calls bean B (run-as R2). B sees R1 as its caller, and the container uses
  // R2.
  return (new CurrentSubjectStackFrame(key,
                                  new CurrentSubject(prevFrame
                                                        .getCurrentSubject()
                                                              .getContainerSubject(),
                                                     getRunAsSubject())));
}


/**
 * Use the same identity as the previous frame and no "runAs".
 * 
 * @param key    The key of this context
 *
 * @return An initialized CURRENT-CONTEXT stack frame
 */
private CurrentSubjectStackFrame
createUseCallerStackFrame(Object key)
{
  // Propagates the previous container subject. A bean without run-as that is called by a run-as
  // bean sees that run-as identity as both caller and container subject.
  return (new CurrentSubjectStackFrame(key,
                                  new CurrentSubject(peekCurrentStackFrame()
                                                          .getCurrentSubject()
                                                          .getContainerSubject(),
                                                      null)));
}  


/**
 * Perform the actual <code>push</code> of the context frame onto
 * the stack.
 *
 * @param context    The frame to fill the stack with
 */
private void
pushNewCurrentSubjectStackFrame(CurrentSubjectStackFrame context)
{
  getStack().push(context);
}


/**
 * Fetch the current(running) threads request context stack by 
 * looking it up in our registry with the current thread.
 *
 * @return Stack
 *    The stack which is currently being tracked
 */
private static Stack
getStack()
{
  // The stack is created lazily on a thread's first use. This class never clears the ThreadLocal;
  // resetStack only replaces the stack.
  if ((Stack)m_currentSubjectStack.get() != null) 
    return (Stack)m_currentSubjectStack.get();
  else
  {
    resetStack();
    return (Stack)m_currentSubjectStack.get();
  }
}


/**
 * Print the current Subjects for the passed string and current context frame.
 *
 * @param msg            The string to preceed the stack print
 * @param currentFrame   The frame whose Subject we'll print
 */
private void
print(String msg,
      CurrentSubjectStackFrame currentFrame)
{
  System.out.println("\n\n " + msg + ":\n" 
    + "\t ContainerPrincipal: "
    + currentFrame
          .getCurrentSubject()
               .getContainerPrincipal().getName() + "\n"

    + "\t ClientFacingPrincipal: "
    + currentFrame
          .getCurrentSubject()
               .getClientFacingPrincipal().getName() + "\n\n");
}


/**
 * If there is an illegal state - such as if the stack is filled from the
 * wrong entry and not cleared properly then we should reset the stack to
 * avoid cascading problems.
 */
protected static void 
resetStack()
{
  // Replaces the stack for the current thread only; other threads' frames are unaffected.
  m_currentSubjectStack.set(new Stack());
}


} // EOF class CurrentSubjectManager
