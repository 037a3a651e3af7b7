package com.hp.mwlabs.j2ee.containers.ejb.util;

import com.hp.mw.common.lang.LocalizedIllegalStateException;

import java.util.Arrays;

/**
 * <code>EjbMethodKey</code> is a key into a table of EJB methods.
 */
public class EjbMethodKey {
  String m_applicationName;
  String m_className;
  String m_methodName;
  String[] m_keyMethodParams;

  private static final String[] EMPTY_PARAMS = new String[0];

  /**
   * Constructor.
   *
   * @param applicationName the fully qualified application name.  This should
   * uniquely identify the application.
   * @param className the fully qualified bean class name.  This should
   * uniquely identify the bean within the given application context.
   * @param methodName the bean method name.  This plus the method parameters
   * should uniquely identify the bean method within the bean class.
   * @param methodParams the list of method parameters for the given bean
   * method.
   *
   * @exception IllegalStateException
   *   Thrown when the application name, class name or method name is
   * <code>null</code>.
   */
  public EjbMethodKey(String applicationName, String className, String methodName, String[] methodParams) {
    // The application name must be non-null, but equals and hashCode never read it.
    if (applicationName == null || className == null || methodName == null) {
      throw new LocalizedIllegalStateException(getClass().getName(), "illegalMethodKey", className, methodName);
    }
    this.m_applicationName = applicationName;
    this.m_className  = className;
    this.m_methodName = methodName;
    // The caller's array is stored as is, so later changes to it change this key's equality and
    // hash.
    if (methodParams != null) {
      this.m_keyMethodParams = methodParams;
    }
    else {
      // We know the parameters point to a final static zero-element
      // String array, so there is no chance of corrupting the data.
      this.m_keyMethodParams = EMPTY_PARAMS;
    }
  }

  /**
   * equals
   *
   * @param obj Object
   *
   * @return boolean
   */
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof EjbMethodKey)) {
      return false;
    }
    EjbMethodKey otherKey = (EjbMethodKey)obj;
    // Keys match on class name, method name and parameter strings compared element by element. Two
    // applications with the same bean class and method therefore produce equal keys.
    return ((this.m_className == null ? otherKey.m_className == null : this.m_className.equals(otherKey.m_className)) &&
            (this.m_methodName == null ? otherKey.m_methodName == null : this.m_methodName.equals(otherKey.m_methodName)) &&
            Arrays.equals(this.m_keyMethodParams, otherKey.m_keyMethodParams));
  }

  /**
   * hashCode
   *
   * @return int
   */
  public int hashCode() {
    int result = 17;

    // Starts from 17 and multiplies by 37 before adding each field. A null element in the
    // parameter array throws NullPointerException here.
    result = 37 * result + this.m_className.hashCode();
    result = 37 * result + this.m_methodName.hashCode();
    if (this.m_keyMethodParams != null) {
      for (int i = 0; i < this.m_keyMethodParams.length; i++) {
        result = 37 * result + this.m_keyMethodParams[i].hashCode();
      }
    }
    return result;
  }

  /**
   * getApplicationdName
   *
   * @return String
   */
  public String getApplicationdName() {
    return this.m_applicationName;
  }

  /**
   * getClassName
   *
   * @return String
   */
  public String getClassName() {
    return this.m_className;
  }

  /**
   * getMethodName
   *
   * @return String
   */
  public String getMethodName() {
    return this.m_methodName;
  }

  /**
   * getKeyMethodParams
   *
   * @return String[]
   */
  public String[] getKeyMethodParams() {
    // Returns the stored array itself, so changes made through it alter this key.
    return this.m_keyMethodParams;
  }
}
