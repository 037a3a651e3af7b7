package com.hp.mwlabs.persistence.db.filter;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

public class DsqlBean implements Serializable  {
  public static int PREP_EXEC_PLACEHOLDER=1001;	//place holder for prepared exec ? values
  public static int DSQL_PLACEHOLDER=1002;	//place holder for DSQL ? values 

  class SaResColInfo implements Serializable {
    String m_name;
    String m_label;
    String m_type;
    int	   m_size;
    SaResColInfo( String name, String label, String type, int size )   {
      m_name=name;
      m_label=label;
      m_type=type;
      m_size=size;
    }
  }

  protected boolean 	isPreparedExec=true;
  private String  	m_name;				//symbol name
  private String 	m_sql;				//raw sql
  private transient String 	m_newsql;		//processed sql  
  private transient String	m_finalsql;		//fully finalized sql
  private transient Vector	m_sqlFragments;		//the fragmented sql given args
  private transient boolean	m_updtFrags;		//indicated whether to update m_sqlFragments

  protected Vector m_rcolinfo;	//contains SaResColInfo objects
  protected Vector m_rawdata;	//vector of all data, contiguous in group1[row1[col1,col2,...],row2[...]] format
  protected Vector m_rowcounts;	//contains rowcountobjects in index order 1st group,2nd group...
  protected Vector m_colcounts;	//contains colcount objects in index order 1st group,2nd group...
  protected int m_groups;	//number of result groups
  protected transient int groupStarts[]=null;	//index offsets into m_rawdata where each group starts
  protected transient int colIncs[]=null;	//number of cols in each group

  private transient Vector m_argbinds;	//vector of SgeArgBindElements
  private transient Hashtable m_defaults; //original default found argument values
  private transient Hashtable m_formatters; //optional argname -> formatting object name mapping

  protected String	m_vendor="odbc";

  //*******************************************
  // public Constructors and manipulation methods
  //*******************************************
  public DsqlBean()   {
    m_name=new String("Untitled");
    m_sql=new String();
    m_newsql=new String();
    m_finalsql=new String();
    m_sqlFragments=new Vector();
    m_updtFrags=true;
    m_rawdata=new Vector(400,40);
    m_rowcounts=new Vector();
    m_colcounts=new Vector();
    m_argbinds=new Vector();
    m_defaults=new Hashtable();
    m_formatters=new Hashtable();
  }
  public DsqlBean(String name, String sql)   {
    m_name=name;
    m_sql=sql;
    m_newsql=new String();
    m_finalsql=new String();
    m_sqlFragments=new Vector();
    m_updtFrags=true;
    m_rawdata=new Vector(400,40);
    m_rowcounts=new Vector();
    m_colcounts=new Vector();
    m_argbinds=new Vector();
    m_defaults=new Hashtable();
    m_formatters=new Hashtable();
    if (m_sql.length()>0)
       parseDsqlArgs();
  }

  //get the name/symbol of the SQL
  public String getName() { return((String) m_name); }

  //get the raw sql
  public String getSQL() { return((String) m_sql); }

  //store the given SQL and parse it, with the defaults of its own arguments
  public boolean setSQL(String sql)  {
     if (sql==null)
        return false;
     m_sql=sql;
     m_argbinds=new Vector();
     return(parseDsqlArgs());
  }
 
  //get the fragmented sql
  public Vector getSQLFragments() { return((Vector) m_sqlFragments); }

  //get the final sql
  public String getFinalSQL() {
    m_finalsql=processNoParseArgs();
    return((String) m_finalsql);
  }

  //get the number of result groups
  public int getNumGroups() { return(m_groups); }    

  //given index, get the number of columns in a result group
  public int getNumCols(int grp)  {
    int num=-1;
    Object ob;
    Integer I;

    if (grp<0 || grp>=m_groups)
       return(num);

    if (grp>=m_colcounts.size())
       return(num);

    ob=m_colcounts.elementAt(grp);
    if (ob==null)
       return(num);   //error atleast 1 col
   
    try {
       I=(Integer) ob;
       num=I.intValue();
    }
    catch( Exception e ) {
    }
    
    return(num);
  }

  //given index, get the number of rows in a result group
  public int getNumRows(int grp)  {
    int num=-1;
    Object ob;
    Integer I;
   
    if (grp<0 || grp>=m_groups)
       return(num);

    if (grp>=m_rowcounts.size())
       return(num);

    ob=m_rowcounts.elementAt(grp);
    if (ob==null)
       return(num);
   
    try {
       I=(Integer) ob;
       num=I.intValue();
    }
    catch( Exception e ) {
    }
    
    return(num);
  }

  //*************************************************
  // The following group of *append* messages store
  // the results after the query has been run
  //*************************************************
  //store the number of groups
  public boolean setGroupCount(int num)  {
    if (num<0)
       return(false);
    m_groups=num;
    return(true);
  }    

  //get the number of groups
  public int getGroupCount() { return(m_groups); }    

  //add a rowcount to the vector of rowcount entries
  public boolean appendRowCount(int count) {
    if (count<0)
       count=0;

    m_rowcounts.addElement(new Integer(count));
    return(true);
  }

  //add a result data value (fully formatted String) to the vector
  //NOTE: values are looked up row by row, all columns of a row in sequence
  public boolean appendResColValue(String el) {
    m_rawdata.addElement(el);
    return(true);
  }

  //add result column information to the vector
  public boolean appendResColInfo( String name, String label, String type, 
  				   int size)  {
    if (m_rcolinfo==null)
       m_rcolinfo=new Vector();

    SaResColInfo l_rinfo=new SaResColInfo(name, label, type, size);
    m_rcolinfo.addElement(l_rinfo);
    return(true);
  }

  //add a colcount to the vector of colcount entries
  //will typically have one entry per result group
  public boolean appendResColCount(int count)  {
    if (count<0)
       count=0;

    m_colcounts.addElement(new Integer(count));
    return(true);
  }


  //*************************************************
  // Get information about column and its data
  //*************************************************

  //given a group and column index, return the column name
  public String getResColName(int group, int colnum)  {
    SaResColInfo l_info;
    String str;
    Object ob;
    Integer In;
    int    colnums=0;

    if (group<0 || group>=m_groups || colnum<0)
       return(null);
    
    if (m_rcolinfo==null)
       return(null);

    if (m_colcounts==null)
       return(null);
    
    if (m_colcounts.size()<group)
       return(null);
    
    for(int gcnt=0; gcnt<group; gcnt++)
      try {
        ob=m_colcounts.elementAt(gcnt);
        In=(Integer) ob;
        colnums+=In.intValue();
      }
      catch( Exception e ) {
        return(null);
      }
  
    colnums+=colnum;  

    if (m_rcolinfo.size()<colnum)
       return(null);

    try {
       l_info=(SaResColInfo) m_rcolinfo.elementAt(colnums);
       str=l_info.m_name;
       if (str==null)
          str=new String("");
    }
    catch( Exception e ) {
      return(null);
    }
    return(str);
  }

  //given a group and column index, return the column label
  public String getResColLabel(int group, int colnum)  {
    SaResColInfo l_info;
    String str;
    Object ob;
    Integer In;
    int    colnums=0;

    if (group<0 || group>=m_groups || colnum<0)
       return(null);
    
    if (m_rcolinfo==null)
       return(null);

    if (m_colcounts==null)
       return(null);
    
    if (m_colcounts.size()<group)
       return(null);
    
    for(int gcnt=0; gcnt<group; gcnt++)
      try {
        ob=m_colcounts.elementAt(gcnt);
        In=(Integer) ob;
        colnums+=In.intValue();
      }
      catch( Exception e ) {
        return(null);
      }
  
    colnums+=colnum;  

    if (m_rcolinfo.size()<colnum)
       return(null);

    try {
       l_info=(SaResColInfo) m_rcolinfo.elementAt(colnums);
       str=l_info.m_label;
       if (str==null)
          str=new String("");
    }
    catch( Exception e ) {
      return(null);
    }
    return(str);
  }

  //given a group and column index, return the column type
  public String getResColType(int group, int colnum)  {
    SaResColInfo l_info;
    String str;
    Object ob;
    Integer In;
    int    colnums=0;

    if (group<0 || group>=m_groups || colnum<0)
       return(null);
    
    if (m_rcolinfo==null)
       return(null);

    if (m_colcounts==null)
       return(null);
    
    if (m_colcounts.size()<group)
       return(null);
    
    for(int gcnt=0; gcnt<group; gcnt++)
      try {
        ob=m_colcounts.elementAt(gcnt);
        In=(Integer) ob;
        colnums+=In.intValue();
      }
      catch( Exception e ) {
        return(null);
      }
  
    colnums+=colnum;  

    if (m_rcolinfo.size()<colnum)
       return(null);

    try {
       l_info=(SaResColInfo) m_rcolinfo.elementAt(colnums);
       str=l_info.m_type;
       if (str==null)
          str=new String("");
    }
    catch( Exception e ) {
      return(null);
    }
    return(str);
  }

  //given a group and column index, return the column size
  public int getResColSize(int group, int colnum)  {
    SaResColInfo l_info;
    int size;
    Object ob;
    Integer In;
    int    colnums=0;

    if (group<0 || group>=m_groups || colnum<0)
       return(-1);
    
    if (m_rcolinfo==null)
       return(-1);

    if (m_colcounts==null)
       return(-1);
    
    if (m_colcounts.size()<group)
       return(-1);
    
    for(int gcnt=0; gcnt<group; gcnt++)
      try {
        ob=m_colcounts.elementAt(gcnt);
        In=(Integer) ob;
        colnums+=In.intValue();
      }
      catch( Exception e ) {
        return(-1);
      }
  
    colnums+=colnum;  
    if (m_rcolinfo.size()<colnum)
       return(-1);

    try {
       l_info=(SaResColInfo) m_rcolinfo.elementAt(colnums);
       size=l_info.m_size;
    }
    catch( Exception e ) {
      return(-1);
    }
    return(size);
  }


  //given a group, columnnumber and row number, return data element
  public String getResColValue(int group, int colnum, int rownum)  {
    String str;
    int rowInd=0;

    if (group<0 || colnum<0 || rownum<0 || group>=m_groups)
       return(null);

    try {
      if (colIncs==null)
         makeLookup();	//make lookup table to speedify data lookup

      //grab the index for the right group
      rowInd=groupStarts[group];
      rowInd+=rownum*colIncs[group]+colnum;
      //grab the data member from the vector
      str=(String) m_rawdata.elementAt(rowInd);
      if (str==null)	//null column values are returned as empty strings
         str=new String("");
    }
    catch( Exception e ) {
      return(null);
    }
    return(str);   
  }

  //make a lookup on group start indexes for faster data fetches
  protected boolean makeLookup() {
    Integer I1;
    int i, cols, rows, rowInd=0;

    if (groupStarts!=null)
       return(true);

    if (m_groups<1)
       return(true);

    groupStarts=new int[m_groups];
    colIncs=new int[m_groups];

    try {
       for( i=0; i<m_groups; i++ ) {
	  I1=(Integer) m_colcounts.elementAt(i);
          cols=I1.intValue();

          I1=(Integer) m_rowcounts.elementAt(i);
          rows=I1.intValue();

          groupStarts[i]=rowInd;
	  rowInd+=rows*cols;
	  colIncs[i]=cols;
       }
    } catch( Exception e ) {
	groupStarts=null;
	colIncs=null;
	return(true);
    }

    return(true);
  }  

  //******************************************
  // Deal with SGE SQL/DSQL Bindable arguments
  //******************************************
  public  boolean getIsPreparedExec() { 
	return(isPreparedExec); 
  }

  //switch between ? placeholders and inlined argument values, then reparse the sql
  public void setIsPreparedExec(boolean bVal) { 
        isPreparedExec=bVal; 
	parseDsqlArgs();
  }

  //get the number of query arguments
  public int getNumArgs() {
    if (m_argbinds==null)
       parseDsqlArgs();

    return(m_argbinds.size());
  }

  //given a query argument index, get the name of that argument
  public String getArgName(int argNum) {
    SgeArgBind arg;

    if (m_argbinds==null)
       parseDsqlArgs();

    if (argNum<0 || argNum>=m_argbinds.size())
       return(new String(""));

    arg=(SgeArgBind) m_argbinds.elementAt(argNum);
    return(arg.getArgName());
  }

  //given a query argument index, get the type of that argument
  public String getArgTypeName(int argNum) {
    SgeArgBind arg;

    if (m_argbinds==null)
       parseDsqlArgs();

    if (argNum<0 || argNum>=m_argbinds.size())
       return(new String(""));

    arg=(SgeArgBind) m_argbinds.elementAt(argNum);
    return(arg.getArgType());

  }

  //given a query argument index, get the type id of that argument
  public int getArgTypeId(int argNum) {
    SgeArgBind arg;

    if (m_argbinds==null)
       parseDsqlArgs();

    if (argNum<0 || argNum>=m_argbinds.size())
       return(-1);

    arg=(SgeArgBind) m_argbinds.elementAt(argNum);
    return(arg.getTypeId());
  }

  //given a query argument index, set the type name/String
  //for this query argument.
  public boolean setArgTypeName(int argNum, String argtype) {
    SgeArgBind arg;

    if (m_argbinds==null)
       parseDsqlArgs();

    if (argNum<0 || argNum>=m_argbinds.size())
       return(false);

    arg=(SgeArgBind) m_argbinds.elementAt(argNum);
    return(arg.setArgType(argtype));
  }

  //given a query argument index, get the original default value
  //that was found in the original query argument
  public String getArgDefaultVal(int argNum) {
    SgeArgBind arg;
    String val;

    if (m_argbinds==null)
       parseDsqlArgs();

    if (argNum<0 || argNum>=m_argbinds.size())
       return(new String(""));

    arg=(SgeArgBind) m_argbinds.elementAt(argNum);
    val=(String) m_defaults.get(arg);
    return(val);
  }

  //given a query argument index, set the default value for this
  //query argument.
  public boolean setArgDefaultVal(int argNum, String value) {
    SgeArgBind arg;

    if (m_argbinds==null)
       parseDsqlArgs();

    if (argNum<0 || argNum>=m_argbinds.size())
       return(false);

    arg=(SgeArgBind) m_argbinds.elementAt(argNum);
    m_defaults.put(arg, value);
    return(true);
  }

  //given a query argument name, set the default value for this
  //query argument.
  public boolean setArgDefaultVal(String argName, String value) {
    SgeArgBind arg;

    if (argName==null)
       return(false);

    arg=getArgBindByName(argName);
    if (arg==null)
       return(false);
    m_defaults.put(arg, value);
    return(true);
  }


  //given query argument index, get the specified argument value
  public String getArgVal(int argNum) {
    SgeArgBind arg;

    if (m_argbinds==null)
       parseDsqlArgs();

    if (argNum<0 || argNum>=m_argbinds.size())
       return(new String(""));

    arg=(SgeArgBind) m_argbinds.elementAt(argNum);
    return(arg.getArgVal());

  }

  //given query argument index, set the specified argument value
  public boolean setArgVal(int argNum, String val) {
    SgeArgBind arg;

    if (m_argbinds==null)
       parseDsqlArgs();

    if (argNum<0 || argNum>=m_argbinds.size())
       return(false);

    arg=(SgeArgBind) m_argbinds.elementAt(argNum);
    return(arg.setArgVal(val));

  }

  //given a query argument name, set the specified argument value
  public boolean setArgVal(String argName, String val) {
    SgeArgBind arg;

    if (argName==null)
       return(false);

    arg=getArgBindByName(argName);
    if (arg==null)
       return(false);
    return(arg.setArgVal(val));
  }


  //given query argument index, get the name of the optional
  //formatting object registered for this argument
  public String getArgFormatObjName(int argNum) {
    SgeArgBind arg;

    if (m_argbinds==null)
       parseDsqlArgs();

    if (argNum<0 || argNum>=m_argbinds.size())
       return(new String(""));

    arg=(SgeArgBind) m_argbinds.elementAt(argNum);
    if (m_formatters==null)
       return(new String(""));

    return((String) m_formatters.get(arg));
  }

  //given query argument index, set/add the name of the optional
  //formatting object for this argument
  public boolean setArgFormatObjName(int argNum, String format) {
    SgeArgBind arg;

    if (m_argbinds==null)
       parseDsqlArgs();

    if (argNum<0 || argNum>=m_argbinds.size())
       return(false);

    arg=(SgeArgBind) m_argbinds.elementAt(argNum);
    if (m_formatters==null)
       m_formatters=new Hashtable();

    m_formatters.put(arg, format);
    return(true);
  }

  //given query argument name, set/add the name of the optional
  //formatting object for this argument
  public boolean setArgFormatObjName(String argName, String format) {
    SgeArgBind arg;

    if (argName==null)
       return(false);

    arg=getArgBindByName(argName);
    if (arg==null)
       return(false);

    if (m_formatters==null)
       m_formatters=new Hashtable();

    m_formatters.put(arg, format);
    return(true);
  }


  //************************************************************
  //PRIVATE/PROTECTED Utitlity Functions to deal with above methods
  //************************************************************
 
  //scan the raw sql for #name,type[,default]# and ? arguments
  //and build the sql that is sent to the server
  protected boolean parseDsqlArgs() {
    boolean in_comment,in_str;
    int len, i, laststart, pndIndex;
    SgeArgBind arg;
    String argstr;
 
    if (m_sql==null || m_sql.length()<1)
       return(false);

    m_newsql=new String("");
    if (m_sqlFragments==null)
       m_sqlFragments=new Vector();
    if (m_argbinds==null)
       m_argbinds=new Vector();
    if (m_updtFrags)
       m_sqlFragments.removeAllElements();
    Vector oldbinds=(Vector) m_argbinds.clone();	//values set before this reparse
    m_argbinds.removeAllElements(); 

    len=m_sql.length();
    i=0;
    in_str=false;
    in_comment=false;
    laststart=0;

    while(i<len) {
      if (in_str) {
	 if (m_sql.charAt(i)=='\'') {	//end of open string
	     if (i<(len-1) && m_sql.charAt(i+1)=='\'') {
	        i+=2;			//escaped quote, move forward 2
	        continue;
	     } else {
	       i++;
               in_str=false;	//got closed string
	     }
	 } else {
	     i++;
	 }
         continue;
      } else if (m_sql.charAt(i)=='\'')  { //single quote opens str
         in_str=true;
         i++;
         continue;
      }

      if (in_comment) {	//seek end closure
        if (m_sql.charAt(i)=='*') {
           if (m_sql.charAt(i)=='*' && i < (len-1) && m_sql.charAt(i+1)=='/') {
	      in_comment=false;
              i+=2;				//step over literal close comment
              continue;
           }
        }
        i++;
        continue;
      }

      if (m_sql.charAt(i)=='/' && i<(len-1) &&  m_sql.charAt(i+1)=='*')  {
         in_comment=true;
         i+=2;		//step over comment opener
         continue;
      } else if (m_sql.charAt(i)=='/' && i<(len-1) && m_sql.charAt(i+1)=='/')  {
         i+=2;		
         while (i<len && m_sql.charAt(i)!='\n')
		i++;
	 if (i<len && m_sql.charAt(i)=='\n')
	    i++;
         continue;
      }

      if (m_sql.charAt(i)=='#')    {  //argument token found
	 pndIndex=m_sql.indexOf('#', i+1);
         if (pndIndex==-1)	{
	    i++;
	    continue;
         }
	 argstr=m_sql.substring(i, pndIndex+1); 

         if (argstr.indexOf('\n')!= -1) {
	    i++;
            continue;  //no newlines in binding args
         }

         arg=null;
         if ((arg=processArgString(argstr))==null) {
            i++;
            continue;  //not an argument, run it through the server
         }
         for (int n=0; n<oldbinds.size(); n++)	//keep the value the caller set
            if (arg.getArgName().equals(((SgeArgBind) oldbinds.elementAt(n)).getArgName()))
               arg.setArgVal(((SgeArgBind) oldbinds.elementAt(n)).getArgVal());

         String argType = arg.getArgType();

		//special Oracle stored proc IN/OUT variables, don't do anything to them
		//just run them straight through the parser
	 if( argType.indexOf("ORA_") >= 0 ) {
	   i++;
           continue;  
	 }
		 			
	 //build the string to run to backend server
	 if (m_argbinds.size()==0) {	    //just 1 big, copy to here
	    m_newsql=m_sql.substring(0, i);
            if (argType.equalsIgnoreCase("NO_PARSE"))
               m_newsql+=argstr;
	    else if (isPreparedExec)
               m_newsql=(String)(m_newsql+"?");
	    else if (argType.equalsIgnoreCase("NO_PARSE"))
               m_newsql=(String)(m_newsql+argstr);
	    else {	//do string append
		String argValue= getEscapedValue( arg );
		if( argValue == null ) {
                	argValue = (String) (m_defaults.get(arg));
	    			if (argValue == null)
                    		argValue = new String("");
		}
               m_newsql=(String)(m_newsql+argValue);
	    }
	 } else {			    //multiple, do a substr
	    String fragment=m_sql.substring(laststart, i);
            if (m_updtFrags)
               m_sqlFragments.addElement(fragment);
            m_newsql=(String)(m_newsql+fragment);

            if (argType.equalsIgnoreCase("NO_PARSE"))
               m_newsql+=argstr;
	    else if (isPreparedExec)
                   m_newsql=(String)(m_newsql+"?");
	    else if (argType.equalsIgnoreCase("NO_PARSE"))
               m_newsql=(String)(m_newsql+argstr);
	    else 	//do string append
            {
		String argValue= getEscapedValue( arg );
		if( argValue == null ) {
                	argValue = (String) (m_defaults.get(arg));
	    			if (argValue == null) 
			      	argValue= new String("");
		}
               m_newsql=m_newsql+argValue;
	    }
	 }
		        
	 laststart=pndIndex+1;		//skip past the closing #
	 i=laststart;
      } else
      if (m_sql.charAt(i)=='?')    {  //argument token found, but in different form
	 if (m_argbinds.size()==0) {	    //just 1 big, copy to here
    	    m_newsql=m_sql.substring(0, i);
	    m_newsql+="?";
	 } else {			    //multiple, do a substr
	    String fragment=m_sql.substring(laststart, i);
	    m_newsql+=fragment+"?";
	 }
		        
	 laststart=++i;			//we skipped over the question mark 
         if (processArgString("?")==null)
	    return(false);
	 continue; 						
      } else
	i++;
    }
    if (i>laststart)				//need to copy rest
    {
       String frag=m_sql.substring(laststart, i);
       if (frag.length()>0 && !frag.equals("\n"))
          m_newsql+=frag;
        m_sqlFragments.addElement( frag );
    }
    return(true);
  }

  protected String getEscapedValue( SgeArgBind arg ) {
    String rVal=arg.getArgVal();
    int compatType=DbUtils.SaArgBindTypeToNumCharDateType(arg.getArgType());
    boolean noParse=false;

    switch(compatType)
    {
      case -7:
	noParse=true;	//do nothing, just drop the #value# tag here
	break;
      case 0:
	 if( rVal.length()<1 )
	   rVal = new String("0");
         break;
      case 1:
       	rVal = new String("'"+doubleQuotes(rVal)+"'");
         break;
      case 2:
         {
         	if( rVal.length()<1 ) {
	    		if( m_vendor.indexOf("odbc") >= 0 )
         	   	rVal = new String("{fn CURDATE()}");
	   			else if( m_vendor.indexOf("sql") >= 0 || m_vendor.indexOf("sybase") >= 0)  /* we'll assume sql server and sybase use same */
         	   	rVal = new String("getdate()");
	   			else if( m_vendor.indexOf("oracle") >= 0 )
         	   	rVal = new String("SYSDATE");
	   			else if( m_vendor.indexOf("informix") >= 0 )
         	   	rVal = new String("TODAY");
			} else
	   		rVal = new String("'"+doubleQuotes(rVal)+"'");
         }
	 	break;
      case 3:
	noParse=true;	//do nothing, just drop the #value# tag here
	break;
      case 1001:
         {
         	if( rVal.length()<1 && m_vendor.indexOf("odbc") >= 0 )
         		 rVal = new String("{fn CURDATE()}");
         }
	 	break;
      case 1002:
         {
         	if( rVal.length()<1 && m_vendor.indexOf("odbc") >= 0 )
         		 rVal = new String("{fn NOW()}");
         }
	 	break;
      default:
	break;
    }
    if( !noParse && rVal.length()<1 )
	rVal = new String("''");
	
    return(rVal);
  }

  //double every single quote so the value stays inside its sql string literal
  private static String doubleQuotes(String val) {
    StringBuffer buf=new StringBuffer(val.length()+8);
    for (int n=0; n<val.length(); n++) {
      char c=val.charAt(n);
      if (c=='\'')
         buf.append('\'');
      buf.append(c);
    }
    return(buf.toString());
  }

  //create a binding for an argument placeholder found in the raw sql
  //and push it on the argument container
  protected SgeArgBind processArgString(String argstr) {
    SgeArgBind arg;
    if (argstr==null)
       return(null);

    arg=new SgeArgBind();
    //# is the token for query arguments and ? for prepared statement queries
    if (argstr.compareTo("?")==0)  {		//prepared statement arg
       int typeid=PREP_EXEC_PLACEHOLDER;
       int index=m_argbinds.size()+1;
       String argname=new String(Integer.toString(index));
       String argvalue=new String("");
       arg.setValues(typeid, argname, argvalue); 
       arg.setArgType(new String("String"));
    } else {
       if (!(argstr.charAt(0)=='#' && argstr.charAt(argstr.length()-1)=='#')) {
          return(null);
       }

       int index=argstr.indexOf(',');
       if (index==-1) {
          return(null);		//needs at least a name and a type
       }

       String argname=argstr.substring(1,index).trim();
       String workStr=argstr.substring(index+1,argstr.length()-1);
       index=workStr.indexOf(',');
       String argtype=null;
       String argvalue=new String("");
       if (index==-1) { //one arg but no default value, just datatype
         argtype=workStr.trim();
       } else {  //#name,type,defaultval#
         argtype=workStr.substring(0,index).trim();
         argvalue=workStr.substring(index+1,workStr.length()).trim();
       }

       int typeid=1;	//default
       if (!DbUtils.isJavaSQLType(argtype))
           typeid=DbUtils.SaArgBindTypeToNumCharDateType(argtype);
       else
       	   typeid=DbUtils.getJavaSQLTypeId(argtype);
    
       arg.setValues(typeid, argname, argvalue); 
       arg.setArgType(argtype);
    }

    if (m_argbinds==null)
       m_argbinds=new Vector();
    m_argbinds.addElement(arg);

    if (m_defaults==null)
       m_defaults=new Hashtable();

    m_defaults.put(arg, arg.getArgVal());
    return(arg);
  }


  protected String processNoParseArgs() {
    boolean	in_comment,in_str;
    int		len, i, laststart, pndIndex;
    SgeArgBind	arg;
    String	argstr;
    String	argValue;
    String	argType;
    String	l_tsql;

    if (m_newsql==null || m_newsql.length()<1)
       return(null);

    l_tsql=new String("");

    len=m_newsql.length();
    i=0;
    in_str=false;
    in_comment=false;
    laststart=0;

    while(i<len) {
      if (in_str) {
	 if (m_newsql.charAt(i)=='\'') {	//end of open string
	     if (i<(len-1) && m_newsql.charAt(i+1)=='\'') {
	        i+=2;				//escaped quote, move forward 2
	        continue;
	     } else {
	       i++;
               in_str=false;			//got closed string
	     }
	 } else {
	     i++;
	 }
         continue;
      } else if (m_newsql.charAt(i)=='\'')  { //single quote opens str
         in_str=true;
         i++;
         continue;
      }

      if (in_comment) {	//seek end closure
        if (m_newsql.charAt(i)=='*') {
           if (m_newsql.charAt(i)=='*' && i < (len-1) && m_newsql.charAt(i+1)=='/') {
	      in_comment=false;
              i+=2;				//step over literal close comment
              continue;
           }
        }
        i++;
        continue;
      }

      if (m_newsql.charAt(i)=='/' && i<(len-1) &&  m_newsql.charAt(i+1)=='*')  {
         in_comment=true;
         i+=2;		//step over comment opener
         continue;
      } else if (m_newsql.charAt(i)=='/' && i<(len-1) && m_newsql.charAt(i+1)=='/')  {
         i+=2;		
         while (i<len && m_newsql.charAt(i)!='\n')
		i++;
	 if (i<len && m_newsql.charAt(i)=='\n')
	    i++;
         continue;
      }

      if (m_newsql.charAt(i)=='#')    {  //argument token found
	 pndIndex=m_newsql.indexOf('#', i+1);
         if (pndIndex==-1)	{
	    i++;
	    continue;
         }
	 argstr=m_newsql.substring(i, pndIndex+1); 

         if (argstr.indexOf('\n')!= -1) {
	    i++;
            continue;  //no newlines in binding args
         }

         int aindex=argstr.indexOf(',');
         if (aindex==-1) {
            i++;
            continue;  //not a binding argument
         }

         String argname=argstr.substring(1,aindex).trim();

         arg=getArgBindByName(argname);
         if (arg==null) {
  	    i++;
            continue;
	 }

         argType = arg.getArgType();

	//special Oracle stored proc IN/OUT variables, don't do anything to them
	//just run them straight through the parser
	 if( argType.indexOf("ORA_") >= 0 ) {
	   i++;
           continue;  
	 }
		 			
	 //build the string to run to backend server
        argValue=arg.getArgVal();
        if (argValue==null) {
           argValue=(String)(m_defaults.get(arg));
           if (argValue==null)
              argValue=new String("");
        }
 
	 if (m_argbinds.size()==0) {	    //just 1 big, copy to here
	    l_tsql=m_newsql.substring(0, i);
            l_tsql+=argValue;
	 } else {			    //multiple, do a substr
            l_tsql+=m_newsql.substring(laststart, i);
            l_tsql+=argValue;
	 }
		        
	 laststart=pndIndex+1;		//skip past the closing #
	 i=laststart;
      } else
	i++;
    }
    if (i>laststart)				//need to copy rest
       l_tsql+=m_newsql.substring(laststart, i);

    return(l_tsql);
  }

  protected SgeArgBind getArgBindByName(String argName) {
    int aCount;
    SgeArgBind arg;

    if (m_argbinds==null)
       parseDsqlArgs();

    aCount=m_argbinds.size();
    for (int ndx=0; ndx<aCount; ndx++) {
      arg=(SgeArgBind) m_argbinds.elementAt(ndx);
      if (argName.equals(arg.getArgName()))
         return(arg);
    }
    return(null);
  }
}
