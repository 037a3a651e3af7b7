package com.hp.mwlabs.j2ee.containers.ejb.services;

import com.hp.mw.common.util.Executable;
import com.hp.mwlabs.j2ee.containers.ejb.EjbContainerException;

/**
 * 
 * This interface defines a standard function of allowing an application to
 * specify that kinds of "wrapper" actions it may want in order to provide a 
 * smooth runtime operation. A good example is the checking of upper and lower
 * limits or the actual "executing" of the operation. In a JVM which has a 
 * security manager it is useful to support other just regular executing.
 * 
 * This interface allows the container to inform the Engine that it requires
 * I/O based dependencies such as JNDI (which has similar securitymanager 
 * security checks).
 *
 */
public interface ExecutorManager
{

/**
 * Runs the passed Executable inside whatever wrapping the implementation provides. Problems are
 * reported as EjbContainerException.
 */
public void execute(Executable executable)
  throws EjbContainerException;

} // EOF interface ExecutorManager
