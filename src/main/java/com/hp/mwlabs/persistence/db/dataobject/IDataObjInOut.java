package com.hp.mwlabs.persistence.db.dataobject;

import java.util.Enumeration;

/**
 * This interface is the basic requirements for
 * the helper classes used by the server layer 
 * as in and out parameters. 
 */
public interface IDataObjInOut {

  public String getName();

  public void setName(String name);

  public String getJavaClass();

  public void setJavaClass(String jClass);

  public Object getValue();

  public void setValue(Object value);

  /**
   * Without an argument, enumerates metadata keys; with a key, returns that one value.
   */
  public Enumeration getMetaData();

  public String getMetaData(String dataName);

  public void setMetaData(String dataName, String dataValue);

  public void setIsBound(boolean isBound);

  public boolean getIsBound();

  public void setIsDirty(boolean isDirty);

  public boolean getIsDirty();

  /**
   * indent is the caller's nesting depth in tabs.
   */
  public String getXMLVersion(boolean withVersion, int indent);

}
