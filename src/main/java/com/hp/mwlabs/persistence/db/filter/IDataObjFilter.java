package com.hp.mwlabs.persistence.db.filter;

import com.hp.mwlabs.persistence.db.dataobject.DataObjArgs;

import org.w3c.dom.Document;

/**
 * A named filter carrying a clause and its arguments. getFinalFilterClause and getXMLVersion both
 * take the argument set used to render it.
 */
public interface IDataObjFilter 
{
    public String getFilterName();
    public void setFilterName(String pname);
    
    /**
     * The type is an int code. Relational filters use the constants declared in IRelDbObjFilter.
     */
    public int getFilterType();
    public void setFilterType(int ptype);
    
    public String getFilterDescription();
    public void setFilterDescription(String pdescription);
    
    public String getFilterClause();
    public void setFilterClause(String pclause);
    
    public DataObjArgs getFilterArgs();
    
    /**
     * Package the custom clause and any other filter messages together into one.
     */
    public String getFinalFilterClause(DataObjArgs pargs);  
    
    /**
     * Interface methods are implicitly public, so these two are as visible as the rest.
     */
    void setFilterDocumentName(String pname);
    String getFilterDocumentName();    

    public StringBuffer getXMLVersion(DataObjArgs pargs, 
                                      boolean ppadfront,
                                      boolean ppadend,
                                      int pidtabs);
    public StringBuffer getXMLVersion(DataObjArgs pargs);
    
    /***
     * Initialize the object with the document understanding
     * that there be only one filter there.
     */
    public boolean initValuesFromDocument(Document pdoc);
    public boolean initValuesFromArgs(DataObjArgs pargs);
}
