package com.hp.mwlabs.j2ee.containers.ejb;

import java.lang.reflect.Array;

/** 
 * Utility class for the EJB Container.
 */
public class EjbUtils {

  /**
   * Tests if the class is the given interface or directly implements it.
   *
   * @param cls the class to test
   * @param iface the interface
   * @return result of test
   */
  public static boolean isInterface(Class cls, Class iface) {

    // Only interfaces declared directly on cls count. Superinterfaces and interfaces of
    // superclasses are not searched, so a class that inherits EntityBean from its superclass gives
    // false.
    if (cls == null || iface == null) {
      return false;
    }

    if (cls == iface) {
      return true;
    }

    // getInterfaces returns an empty array, not null, when there are none.
    Class ifaces[] = cls.getInterfaces();

    if (ifaces == null) {
      return false;
    }

    int size = ifaces.length;
    for (int i = 0; i < size; i++) {
      if (iface == ifaces[i]) return true;
    }

    return false;
  }

  /**
   * Test to find if the class is an entity bean.
   *
   * @param subClass to be tested.
   * @return result of test.
   */
  public static boolean isEntityEJB(Class subClass) {

    // Each API class is looked up on first use and cached in a static field.
    return isInterface(subClass,
        entityBeanClass==null?entityBeanClass=classForName("javax.ejb.EntityBean"):entityBeanClass);
  }

  /**
   * Test to find if the class is a session bean.
   *
   * @param subClass to be tested.
   * @return result of test.
   */
  public static boolean isSessionEJB(Class subClass) {

    return isInterface(subClass,
        sessionBeanClass==null?sessionBeanClass=classForName("javax.ejb.SessionBean"):sessionBeanClass);
  }	

  /**
   * Test to find if the class is a Home interface.
   *
   * @param subClass to be tested.
   * @return result of test.
   */
  public static boolean isEJBHomeInterface(Class subClass) {

    return isInterface(subClass,
        ejbHomeClass==null?ejbHomeClass=classForName("javax.ejb.EJBHome"):ejbHomeClass);
  }

  /**
   * Test to find if the class is a Remote interface.
   *
   * @param subClass to be tested.
   * @return result of test.
   */
  public static boolean isEJBRemoteInterface(Class subClass) {

    return isInterface(subClass,
        ejbObjectClass==null?ejbObjectClass=classForName("javax.ejb.EJBObject"):ejbObjectClass);
  }

  /**
   * Test to find if the class is a session synchronization interface.
   *
   * @param subClass to be tested.
   * @return result of test.
   */
  public static boolean isEJBSessionSyncInterface(Class subClass) {

    return isInterface(subClass,
        sessionSynchronizationClass==null?sessionSynchronizationClass=classForName("javax.ejb.SessionSynchronization"):sessionSynchronizationClass);
  }

  /**
   *  @param clazz to be tested for primitive-ness.
   *  @return a boolean true if the class is a primitive.
   */
  public static
  boolean isPrimitive(Class clazz) { return clazz.isPrimitive(); }

  /**
   * Return the Java declared type name for the given class.
   *
   * @param clazz Class to get name of.
   *
   * @return String name of the specified class.
   */
  public static
  String getJavaDeclType(Class clazz) {

    // Example: "[[I" has two leading brackets and ends in 'I', giving "int[][]".
    // "[Ljava.lang.String;" gives "java.lang.String[]".
    if(clazz == null) return null;

    // get the base type, for primitives & objects
    boolean isArr = clazz.isArray();

    if( ! isArr ) {
      // not an array, so return the class name
      return clazz.getName();
    }

    // it's an array, so build a Java notation version
    int dimen = 0;
    String clsName = clazz.getName();
    int len = clsName.length();

    // iterate over the nesting of array dimensions
    char c;
    // The number of leading '[' characters is the array dimension.
    for( int i=0; i< len; i++ ) {
      c = clsName.charAt(i);
      if( c == '[' )
        dimen++;
      else
        break;
    }

    // determine the primitive type, if applicable
    String baseTypeName = "";
    boolean isPrim = false;
    c = clsName.charAt(len - 1);
    // Object element names end with ';'; a primitive element is a single letter code.
    if (c != ';') {
      isPrim = true;
    }

    if( isPrim ) {
      // get the primitive array type
      c = clsName.charAt(dimen);
      // These eight letters cover every primitive array element code.
      switch (c) {
        case 'I':
          baseTypeName = "int";
          break;
        case 'C':
          baseTypeName = "char";
          break;
        case 'Z':
          baseTypeName = "boolean";
          break;
        case 'J':
          baseTypeName = "long";
          break;
        case 'D':
          baseTypeName = "double";
          break;
        case 'B':
          baseTypeName = "byte";
          break;
        case 'S':
          baseTypeName = "short";
          break;
        case 'F':
          baseTypeName = "float";
          break;
      }
    } else {
      // get the full name of the array's object type
      baseTypeName = clsName.substring(dimen+1, len-1);
    }

    // add in the necessary array braces to the type name
    String nm = baseTypeName;
    for (int i=0; i < dimen; i++) {
      nm = nm + "[]";
    }

    return nm;
  }

  /**
   * Stores the value in the array through reflection.
   *
   * @param array the array to store the value in.
   * @param i first subscript.
   * @param value value to set.
   */
  public static 
  void setObjectArrayItem(Object[] array, int i, Object value) {
    // Array.set throws IllegalArgumentException if value cannot be stored in the array's element
    // type, and ArrayIndexOutOfBoundsException if i is out of range.
    Array.set(array, i, value);
  }

  // push some primitive types into the array.
  /** To push it.*/
  public static 
  void setObjectArrayItem(Object[] array, int i, boolean value) {
    // The primitive overloads wrap the value before storing it.
    setObjectArrayItem(array, i, new Boolean(value));
  }

  /** To push it.*/
  public static 
  void setObjectArrayItem(Object[] array, int i, byte value) {
    setObjectArrayItem(array, i, new Byte(value));
  }

  /** To push it.*/
  public static 
  void setObjectArrayItem(Object[] array, int i, char value) {
    setObjectArrayItem(array, i, new Character(value));
  }

  /** To push it.*/
  public static 
  void setObjectArrayItem(Object[] array, int i, double value) {
    setObjectArrayItem(array, i, new Double(value));
  }

  /** To push it.*/
  public static 
  void setObjectArrayItem(Object[] array, int i, float value) {
    setObjectArrayItem(array, i, new Float(value));
  }

  /** To push it.*/
  public static 
  void setObjectArrayItem(Object[] array, int i, int value) {
    setObjectArrayItem(array, i, new Integer(value));
  }

  /** To push it.*/
  public static 
  void setObjectArrayItem(Object[] array, int i, long value) {
    setObjectArrayItem(array, i, new Long(value));
  }

  /** To push it.*/
  public static 
  void setObjectArrayItem(Object[] array, int i, short value) {
    setObjectArrayItem(array, i, new Short(value));
  }

  /**
   * Set the given object to its default value.
   * @param value the reference that is initialized with null.
   */
  public static 
  void setDefault(Object value) { value = null; }

  /**
   * Set the given boolean to its default value.
   * @param value the primitive that is initialized with false.
   */
  public static 
  void setDefault(boolean value) { value = false; }

  /**
   * Set the given byte to its default value.
   * @param value the primitive that is initialized with zero.
   */
  public static 
  void setDefault(byte value) { value = 0; }

  /**
   * Set the given char to its default value.
   * @param value the primitive that is initialized with zero.
   */
  public static 
  void setDefault(char value) { value = 0; }

  /** 
   * Set the given double to its default value.
   * @param value the primitive that is initialized with zero.
   */
  public static 
  void setDefault(double value) { value = 0; }

  /**
   * Set the given float to its default value.
   * @param value the primitive that is initialized with zero.
   */
  public static 
  void setDefault(float value) { value = 0; }

  /**
   * Set the given int to its default value.
   * @param value the primitive that is initialized with zero.
   */
  public static 
  void setDefault(int value) { value = 0; }

  /**
   * Set the given long to its default value.
   * @param value the primitive that is initialized with zero.
   */
  public static 
  void setDefault(long value) { value = 0; }

  /**
   * Set the given short to its default value.
   * @param value the primitive that is initialized with zero.
   */
  public static 
  void setDefault(short value) { value = 0; }

  static Class entityBeanClass;
  static Class sessionBeanClass;
  static Class ejbHomeClass;
  static Class ejbObjectClass;
  static Class sessionSynchronizationClass;
  /**
   * A missing class is rethrown as the unchecked NoClassDefFoundError.
   */
  static Class classForName(String className) { 
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    } 
  }
}
