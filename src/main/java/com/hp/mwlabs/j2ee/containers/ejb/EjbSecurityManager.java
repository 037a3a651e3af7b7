package com.hp.mwlabs.j2ee.containers.ejb;

import java.net.SocketPermission;
import java.rmi.RMISecurityManager;
import java.security.Permission;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.PropertyPermission;

/**
 * This security manager implementation ensures that any 
 * application components of type EJB are not given inappropriate permissions.
 */
public class EjbSecurityManager extends RMISecurityManager {

  /**
   * This is a per-thread reentrancy flag. Walking the stack and loading classes can trigger nested
   * permission checks. Those nested checks still go through super.checkPermission but skip the EJB
   * checks.
   */
  private ThreadLocal m_checkInProgress = new ThreadLocal();

  /**
   * Shared list of disallowed permission classes
   */
  private List disallowed = 
      Arrays.asList(new Class[] {
                 allPermissionClass==null?allPermissionClass=classForName("java.security.AllPermission"):allPermissionClass,
                 awtPermissionClass==null?awtPermissionClass=classForName("java.awt.AWTPermission"):awtPermissionClass,
                 filePermissionClass==null?filePermissionClass=classForName("java.io.FilePermission"):filePermissionClass,
                 netPermissionClass==null?netPermissionClass=classForName("java.net.NetPermission"):netPermissionClass,
                 reflectPermissionClass==null?reflectPermissionClass=classForName("java.lang.reflect.ReflectPermission"):reflectPermissionClass,
                 serializablePermissionClass==null?serializablePermissionClass=classForName("java.io.SerializablePermission"):serializablePermissionClass,
      });

  /**
   * Map of permission class to the depth of the stack in which it should be
   * allowed. The default depth is 7, and can be overriden for permission
   * classes in this map.
   */
  private HashMap m_stackDepths = new HashMap();

  /**
   * Default stack depth: 7.
   */
  private static final int DEFAULT_STACK_DEPTH = 7;

  /**
   * Creates a new instance of EjbSecurityManager
   */
  public EjbSecurityManager() {

    // The RuntimePermission stackDepth is 6.
    m_stackDepths.put(runtimePermissionClass==null?runtimePermissionClass=classForName("java.lang.RuntimePermission"):runtimePermissionClass, new Integer(6));
  }

  /**
   * Returns the override from m_stackDepths if there is one, otherwise 7.
   */
  private int getAllowedStackDepth(Class permissionClass) {
    Integer depthObj = (Integer)m_stackDepths.get(permissionClass);
  
    if (depthObj != null) {
      return depthObj.intValue();
    }

    return DEFAULT_STACK_DEPTH;
  }

  /**
   * Checks the specified permission.
   * After the inherited check, the call stack is searched for enterprise
   * bean or EJBHome classes within the allowed stack depth. If one is found
   * before any HpmwIResourceAuthentication class, the permission is checked
   * against an internal black list.
   */
  public void checkPermission(Permission perm) throws SecurityException {

    // The inherited policy check always runs first, including for nested checks.
    super.checkPermission(perm);
    
    Boolean checkInProgress = (Boolean)m_checkInProgress.get();
    
    if (checkInProgress != null && checkInProgress.booleanValue()) {
      return;
    }
    
    try {
      m_checkInProgress.set(Boolean.TRUE);
      // Frames come innermost first, and depth counts from 1. With the default of 7, a bean or
      // home class must appear in frames 1 to 6 to trigger the EJB checks; for RuntimePermission
      // it must be in frames 1 to 5.
      Class[] stack = getClassContext();
      List classList = Arrays.asList(stack);
      Iterator iterator = classList.iterator();
      Class stackClass = null;
      boolean checkEjbPermissions = false;
      int depth = 0;
          
      while(iterator.hasNext()) {
        depth++;
        stackClass = (Class)iterator.next();
        // If a resource authentication class is found before any bean frame, the scan ends with no
        // EJB checks.
        if ((hpmwIResourceAuthenticationClass==null?hpmwIResourceAuthenticationClass=classForName("com.hp.mwlabs.j2ee.containers.ejb.resources.HpmwIResourceAuthentication"):hpmwIResourceAuthenticationClass).isAssignableFrom(stackClass)) {
      
          // Code being run from core HPMW infrastructure.  Exit here.
          break;
        } else if (((enterpriseBeanClass==null?enterpriseBeanClass=classForName("javax.ejb.EnterpriseBean"):enterpriseBeanClass).isAssignableFrom(stackClass) ||
              (ejbHomeClass==null?ejbHomeClass=classForName("javax.ejb.EJBHome"):ejbHomeClass).isAssignableFrom(stackClass))) {
            // The stack is currently in EJB bean code
            // Flag that the stack should be checked for disallowed permissions
        
            // Only check until the requesting permission's stack depth is reached
            // -- higher levels than this are assumed to be the original caller
            if (depth < getAllowedStackDepth(perm.getClass())) {
              // Depth only grows, so once a bean frame lies beyond the allowed depth, no later
              // frame can set the flag.
              checkEjbPermissions = true;
              break;
            }
        }
      }

      if(checkEjbPermissions) {
        // EJB permissions check
        this.checkEjbPermissions(perm);
      }

    } finally {
      // The flag is reset in finally, so a SecurityException thrown below does not leave this
      // thread exempt from later checks.
      m_checkInProgress.set(Boolean.FALSE);
    }
  }

  /**
   * The black list is matched by exact class, so subclasses of the listed permissions are not
   * rejected by this test.
   */
  protected void checkEjbPermissions(Permission perm) throws SecurityException {

    // Check if the permission is disallowed
    if (disallowed.contains(perm.getClass())) {
      throw new SecurityException(perm.toString() + " disallowed for EJBs");
    }
    
    // Actions are matched as substrings, so "read,write" matches "write".
    String actions = perm.getActions();

    if (perm instanceof PropertyPermission) {
      if (actions.indexOf("write") >= 0) {
        throw new SecurityException(
            "It is illegal for an EJB to modify property " + perm.getName());
      }
    } else if (perm instanceof RuntimePermission) {
      // queuePrintJob is the only RuntimePermission allowed for bean code.
      if (perm.getName().equals("queuePrintJob")) {
        return;
      } else {
        throw new SecurityException(
            perm.getName() + " is disallowed for EJBs");
      }
    } else if (perm instanceof SocketPermission) {
      // Any action list containing accept or listen is rejected.
      if (actions.indexOf("accept") >= 0 || 
          actions.indexOf("listen") >= 0) {
        throw new SecurityException("Illegal SocketPermission action for an EJB");
      }
    }
  }
  
  static Class allPermissionClass;
  static Class awtPermissionClass;
  static Class filePermissionClass;
  static Class netPermissionClass;
  static Class reflectPermissionClass;
  static Class serializablePermissionClass;
  static Class runtimePermissionClass;
  static Class hpmwIResourceAuthenticationClass;
  static Class enterpriseBeanClass;
  static Class ejbHomeClass;
  /**
   * The permission and marker classes are looked up on first use and cached in the static fields
   * above.
   */
  static Class classForName(String className) { 
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    } 
  }
}
