package com.hp.mwlabs.j2ee.containers.ejb;

/**
 * Singleton class to hold objects under unique keys.
 */
public
class EjbObjectHolder {

  /**
   * Created lazily by instance(). Until then flush does nothing.
   */
  private static EjbObjectHolder m_ejbObjectHolder = null;

  private UniqueObjectHash m_uniqueObjectHolder = null;

  /** 
   * Private constructor for singleton object.
   */
  private 
  EjbObjectHolder() {
    m_uniqueObjectHolder = new UniqueObjectHash();
  }

  /**
   * Stores an object and returns a unique key. 
   *
   * @param object the object to be stored.
   * @return the key.
   */
  public 
  String store(Object object) {
    return m_uniqueObjectHolder.store(object);
  }

  /**
   * Stores an object with a specified key. 
   *
   * @param key the key.
   * @param object the object to be stored.
   */
  public 
  void putByKey(String key, Object object) {
    m_uniqueObjectHolder.putByKey(key, object);
  }

  /**
   * Gets the object stored under the key. 
   *
   * @param key the key.
   */
  public 
  Object get(String key) {
    return m_uniqueObjectHolder.get(key);
  }

  /**
   * Retrieves the object stored under the key. 
   *
   * @param key the key.
   */
  public 
  Object retrieve(String key) {
    return m_uniqueObjectHolder.retrieve(key);
  }

 /**
  * Implements the singleton pattern to get an instance of the EjbObjectHolder.
  * @return the singleton instance of this class.
  */
  public static 
  EjbObjectHolder instance() {

    // This locks the class object, the same monitor that the static synchronized flush uses, so
    // creation and flushing never interleave.
    synchronized (ejbObjectHolderClass==null?ejbObjectHolderClass=classForName("com.hp.mwlabs.j2ee.containers.ejb.EjbObjectHolder"):ejbObjectHolderClass) {
      if (m_ejbObjectHolder == null) {
        m_ejbObjectHolder = new EjbObjectHolder();
      }
    }

    return m_ejbObjectHolder;
  }

  /**
   * This empties the stored objects but keeps the singleton instance.
   */
  public static synchronized void flush() {
    if (m_ejbObjectHolder != null) {
      m_ejbObjectHolder.m_uniqueObjectHolder.flush();
    }
  }

  static Class ejbObjectHolderClass;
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
