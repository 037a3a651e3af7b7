/*
 * Holds one argument's name, value, type id and type name, plus an option table filled from
 * "name:value" strings. setOpts supplies the raw strings and processOpts parses them, then uses
 * the "Default" option as the value when none is set; calling setValues or setArgVal first lets an
 * explicit value win. The check-failed flag and last error are only stored for callers.
 */
package com.hp.mwlabs.persistence.db.filter;

import java.util.Hashtable;
import java.util.Vector;

/**
 * class for processing SGE property tags.
 * Parses "name:value" options and fills in the "Default" option
 * as value if none is given.
 *
 */

public class SgeArgBind{
  protected String argname;
  protected String argval;
  protected int type_id;
  protected String argtype;
  protected Hashtable options;
  protected Vector m_opts;
  protected boolean m_checkFailed;

  protected String m_lastError;


  public void setCheckFailed(boolean flag){
    this.m_checkFailed = flag;
  }
  public boolean getCheckFailed(){
    return this.m_checkFailed;
  }
  public void setLastError(String flag){
    this.m_lastError = flag;
  }
  public String getLastError(){
    return this.m_lastError;
  }

  public void setOpts(Vector opts){
    m_opts = opts;
  }

  /**
   * Clears options first, so a table given to setOptions is discarded here. With no raw strings,
   * options stays null and no default is applied. Always returns true.
   */
  public boolean processOpts(){
    options = null;
    String nm;
    String val;

    if(m_opts==null) ;
    else{
      if(options==null)
        options = new Hashtable();

      int i, size = m_opts.size();
      for(i=0; i<size; i++){
        Object ob = m_opts.elementAt(i);
        if(ob instanceof String && ob!=null){
          String str = (String)ob;
          int pos = str.indexOf(':');
          // The colon must be after the first character and before the last. For example,
          // "Default: 10" gives key "Default" and value "10", while ":x" and "a:" are skipped. A
          // later entry with the same name replaces an earlier one.
          if(pos>0 && (pos+1)<str.length()){
            nm = str.substring(0,pos);
            val = str.substring(pos+1);
            nm = nm.trim();
            val = val.trim();
            if(val!=null && nm!=null)
              options.put(nm,(Object)val);
          }
        }
      }

    }

    if(options==null){
      return true;
    }

    // Only a null or empty value is replaced by the "Default" option.
    if(argval==null || argval.length()<1){
      Object v = options.get("Default");
      if(v!=null && (v instanceof String)){
        val = (String)v;
        argval = val;
      }
    }

    return true;
  }

  public boolean setValues(int tId, String nm, String val){
     argval = val;
     argname = nm;
     type_id = tId;
     return true;
  }

  public boolean setOptions(Hashtable nm){
    options = nm;
    return true;
  }
  public Hashtable getOptions(){
    return options;
  }
  public boolean setTypeId(int nm){
    type_id = nm;
    return true;
  }
 
  public int getTypeId(){
      return type_id;
  }

  public boolean setArgName(String nm){
    argname = nm;
    return true;
  }
  public String getArgName(){
    return argname;
  }

  public boolean setArgVal(String nm){
    argval = nm;
    return true;
  }
  public String getArgVal(){
    return argval;
  }

  public boolean setArgType(String nm){
    argtype = nm;
    return true;
  }
  public String getArgType(){
    return argtype;
  }


}
