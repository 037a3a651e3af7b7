/*
 * Holds one named SQL filter clause and the arguments parsed from it, turns caller-supplied values
 * into final SQL, binds them to a JDBC statement, and reads or writes the filter as XML. A
 * DsqlBean built from the name and clause is the parser, and m_fArgs mirrors its arguments; both
 * are rebuilt together by initSQLBean, so the clause should be changed through setFilterClause to
 * keep them in step. Arguments flagged No_Parse are substituted into the SQL text by the bean,
 * while all others are bound as statement parameters by registerArgs. Argument values can also be
 * loaded from another argument list or from a DOM document holding a matching Filter element.
 */
package com.hp.mwlabs.persistence.db.filter;

import com.hp.mw.common.xml.DomUtils;
import com.hp.mwlabs.persistence.db.dataobject.DataObjArg;
import com.hp.mwlabs.persistence.db.dataobject.DataObjArgs;
import com.hp.mwlabs.persistence.db.dataobject.IDataObjArg;
import com.hp.mwlabs.persistence.db.dataobject.IXMLFormatConstants;
import com.hp.mwlabs.persistence.db.dataobject.XMLFormatUtils;
import com.hp.mwlabs.persistence.db.jdbc.SQLTypeConverter;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Relational database filter
 *
 */
public class RelDbObjFilter implements IRelDbObjFilter, IXMLFormatConstants {
  protected String m_fName;
  protected int m_fType;
  protected String m_fDescription;
  protected String m_fClause;
  protected DataObjArgs m_fArgs;

  protected DsqlBean m_sqlBean;

  protected String m_docName;


  public RelDbObjFilter(String fName, int fType) {
	this(fName, fType, "");
  }

  public RelDbObjFilter(String fName,
                        int fType,
                        String fClause) {
    m_fName = fName;
    m_fType = fType;
    m_fClause= fClause;

   // Must run after m_fName and m_fClause are set, because the bean is built from them.
   initSQLBean();

  }

  public void setFilterDocumentName(String docElement){
     m_docName = docElement;

  }
  
  public String getFilterDocumentName(){
     return m_docName;
  }

  /**
   * Rebuilds the argument list from the bean, reusing the existing list object when there is one,
   * so any caller holding the list returned by getFilterArgs sees the new entries. Each argument
   * starts with Java class "String", the bean's default value, and that default double-quoted as
   * its value code.
   */
  protected void initSQLBean(){
    m_sqlBean = new DsqlBean(m_fName, m_fClause);

    if (m_fArgs == null)
      m_fArgs = new DataObjArgs();
    else
      m_fArgs.removeAllElements();

    int anum = m_sqlBean.getNumArgs();
    for (int ii=0; ii<anum; ii++) {
      DataObjArg dArg = new DataObjArg(m_sqlBean.getArgName(ii), "String"); // default is a string

      dArg.setValue(m_sqlBean.getArgDefaultVal(ii));
      dArg.setValueCode(XMLFormatUtils.dblQuoteString(m_sqlBean.getArgDefaultVal(ii)));

      // NO_PARSE arguments get the No_Parse flag, which makes getFinalFilterClause hand them to
      // the bean as text and makes registerArgs skip them when binding.
      if(m_sqlBean.getArgTypeName(ii).equalsIgnoreCase("NO_PARSE")){
         dArg.setMetaData("No_Parse", "True");
   	   } else if (DbUtils.isJavaSQLType(m_sqlBean.getArgTypeName(ii)) == true) {
         dArg.setMetaData("DATA_TYPE", Integer.toString(m_sqlBean.getArgTypeId(ii)));
   	   } else {
    	     // map the bean's own type ids onto java.sql.Types values
    	     int tTypeId = m_sqlBean.getArgTypeId(ii);
    	   // For example, bean type id 1 stores DATA_TYPE "12", which is java.sql.Types.VARCHAR.
    	   // Ids other than 0, 1 and 2 store no DATA_TYPE, so getJavaSQLTypeName reports VARCHAR
    	   // for them.
    	   if (tTypeId == 2) {
    	       dArg.setMetaData("DATA_TYPE", Integer.toString(91));
    	     } else if (tTypeId == 0) {
    	       dArg.setMetaData("DATA_TYPE", Integer.toString(4));
    	     } else if (tTypeId == 1) {
    	       dArg.setMetaData("DATA_TYPE", Integer.toString(12));
    	     }
   	   }

   	   m_fArgs.addArg(dArg);
    } // end for loop

  }

  public String getFilterName() {
    return m_fName;
  }

  public void setFilterName(String fName) {
    m_fName = fName;
  }

  public int getFilterType() {
    return m_fType;
  }

  public void setFilterType(int fType) {
    m_fType = fType;
  }

  public String getFilterDescription() {
    return m_fDescription;
  }

  public void setFilterDescription(String fDescription) {
    m_fDescription = fDescription;
  }

  public String getFilterClause() {
    return m_fClause;
  }

  public void setFilterClause(String fClause) {
	  m_fClause = fClause;
	  initSQLBean();
  }

  /**
   * A String value is returned as is, and a Vector yields its first element cast to String. An
   * empty Vector, a null value or any other type yields "".
   */
  protected String getStringArgVal(IDataObjArg dArg){
	  Object aval = dArg.getValue();
	  if(aval instanceof String){
		  return (String)aval;
	  }else if(aval instanceof Vector){
		  if(((Vector)aval).size()>0)	  
		     return (String)((Vector)aval).elementAt(0);
	  }
	  return "";
  }
  
  /**
   * Incoming No_Parse arguments go straight to the bean, and their value is copied onto a filter
   * argument of the same name if one exists. Other arguments update the value of the filter
   * argument with the same name; a name not yet known is added to m_fArgs with its Java class and
   * all metadata copied, and it stays there for later calls.
   */
  public String getFinalFilterClause(DataObjArgs dArgs){
    // updates filter arguments using given arguments and
    // then return the finished clause.

	if (m_fArgs == null) {
		m_fArgs = new DataObjArgs();
	}

	if (dArgs != null) {
		int anum = dArgs.size();
		for (int ii=0; ii<anum; ii++) {
			IDataObjArg dArg = dArgs.getArg(ii);
			String op = dArg.getMetaData("No_Parse");
			if(op!=null && op.equals("True")){
				m_sqlBean.setArgVal(dArg.getName(), getStringArgVal(dArg));
				IDataObjArg nArg = m_fArgs.getArg(dArg.getName());
				if (nArg != null)
					nArg.setValue(getStringArgVal(dArg));
			}else{
				IDataObjArg targ = m_fArgs.getArg(dArg.getName());
				if (targ == null) {
					targ = new DataObjArg(dArg.getName(), dArg.getJavaClass(),getStringArgVal(dArg));

					// update metadata of target argument
					Enumeration md = dArg.getMetaData();
					while (md.hasMoreElements()) {
						String mName = (String)md.nextElement();
						String mVal = dArg.getMetaData(mName);

						targ.setMetaData(mName, mVal);
					}

					m_fArgs.addArg(targ);
				} else {
					targ.setValue(getStringArgVal(dArg));
				}
			}
		}
	}

	// Every filter argument value is pushed to the bean before the SQL is built, so values set on
	// earlier calls still apply. The raw clause is returned only when no bean exists.
	if (m_sqlBean != null) {
		int anum = m_fArgs.size();
		for (int ii=0; ii<anum; ii++) {
			IDataObjArg dAarg = m_fArgs.getArg(ii);
			m_sqlBean.setArgVal(dAarg.getName(), getStringArgVal(dAarg));
		}
		return m_sqlBean.getFinalSQL();
	}
	return m_fClause;
  }

  public DataObjArgs getFilterArgs() {
	if (m_fArgs == null)
	  m_fArgs = new DataObjArgs();
	return m_fArgs;
  }

  /**
   * Falls back to m_fArgs when dArgs is null. Returns true on success; any failure is rethrown as
   * an Exception whose message describes the parameter.
   */
  public boolean registerArgs(PreparedStatement stmt, DataObjArgs dArgs) throws Exception {
	// use given dArgs or our private m_fArgs object
	String errMsg = "";
	DataObjArgs lArgs = dArgs;
	if (dArgs == null) 
	  lArgs = m_fArgs;

	int anum = lArgs.size();
	// Counts only bound arguments, so JDBC indexes start at 1 and skip No_Parse entries. For
	// example, arguments [a (No_Parse), b, c] bind b at 1 and c at 2.
	int pos = 0;
	for (int ii=0; ii<anum; ii++) {
	  IDataObjArg dArg = lArgs.getArg(ii);
	  String op = dArg.getMetaData("No_Parse");
	  if(op==null || !op.equals("True")){
		  pos++;
		  try{
		     DataObjArg.setStmtValue(stmt, pos, dArg, getStringArgVal(dArg));
		  }catch (SQLException sqe) {
			errMsg = handleSetStmtException(pos, dArg, getStringArgVal(dArg), sqe);
			throw new Exception(errMsg);
		  }catch (Exception e) {
		      errMsg = handleSetStmtException(pos, dArg, getStringArgVal(dArg), e);
		      throw new Exception(errMsg);
		  }
	  }
	}
	return true;
  }

  /**
   * Reports the java.sql.Types name for the argument's numeric DATA_TYPE metadata. A non-numeric
   * value makes Integer.parseInt throw NumberFormatException.
   */
  public static String getJavaSQLTypeName(IDataObjArg dArg) {
    String jTypeStr = dArg.getMetaData("DATA_TYPE");
    if (jTypeStr != null && jTypeStr.length() > 0) {
      return SQLTypeConverter.getJavaSQLTypeIdName(Integer.parseInt(jTypeStr));
    } else {
   	  return "java.sql.Types.VARCHAR";
    }
  }

  protected String handleSetStmtException(int ii, IDataObjArg dArg,
                                          String aVal, SQLException sqe) {
    // Kept because sqe is reassigned while walking the chain and is null once the loop ends.
    SQLException firstSqe = sqe;
    String msgstr0="SQLException(s) thrown in processing!!";
    msgstr0 += "\nParameter Name:" + dArg.getName();
    msgstr0 += "\nParameter Type:" + getJavaSQLTypeName(dArg);
    msgstr0 += "\nParameter Val :" + aVal;
    msgstr0 += "\nIndex in SQL  :" + ii;

    msgstr0 += "\n\nError Code:" + sqe.getErrorCode();
    msgstr0 += "\nSQL State :" + sqe.getSQLState();
    msgstr0 += "\nMessage   :" + sqe.getMessage() + "\n";

    // The first exception is already in the message, so the loop appends only the exceptions
    // chained after it.
    while (sqe != null) {
      // get next SQL exception and print information
      sqe = sqe.getNextException();
      if (sqe != null) {
        msgstr0 += "\nError Code:" + sqe.getErrorCode();
        msgstr0 += "\nSQL State :" + sqe.getSQLState();
        msgstr0 += "\nMessage   :" + sqe.getMessage() + "\n";
      }
    }
    msgstr0 += "\n";
    firstSqe.printStackTrace();
    
    return msgstr0;
  }
  
  protected String handleSetStmtException(int ii, IDataObjArg dArg,
          String aVal, Exception e) {
    String msgstr0="RelDbObjFilter->";
    msgstr0+="registerArgs: Exception!!";
    msgstr0 += "\nParameter Name:" + dArg.getName();
    msgstr0 += "\nParameter Type:" + getJavaSQLTypeName(dArg);
    msgstr0 += "\nParameter Val :" + aVal;
    msgstr0 += "\nIndex in SQL  :" + ii;

    msgstr0 += "\nException : "+e+"\n";
   
    e.printStackTrace();
    return msgstr0;
  }

  /**
   * The optional envelope element is named by m_docName and indented one level deeper than indent,
   * and the Filter element two levels deeper. The clause goes through replaceCharEntities so it
   * can sit inside an attribute.
   */
  public StringBuffer getXMLVersion(DataObjArgs dAVals, boolean incl_version, boolean incl_envelope, int indent){
    StringBuffer buf;

    if(incl_version)
      buf = new StringBuffer("<?xml version=\"1.0\"?>\n");
    else
      buf = new StringBuffer();

    // make sure the filter argument list exists
    getFilterArgs();

    if(incl_envelope){
      XMLFormatUtils.indent(buf, indent+1);
      buf.append(XMLFormatUtils.makeStartTag(m_docName) + "\n");
    }

    XMLFormatUtils.indent(buf, indent+2);
    buf.append("<Filter ");

    XMLFormatUtils.appendAttribute(buf, "name", m_fName);
    XMLFormatUtils.appendAttribute(buf, "type", String.valueOf(m_fType));
    XMLFormatUtils.appendAttribute(buf, "description", m_fDescription);
    XMLFormatUtils.appendAttribute(buf, "clause", XMLFormatUtils.replaceCharEntities(m_fClause));
    buf.append(">\n");

    // add arguments of this filter
    buf.append(m_fArgs.getXMLVersion(false, indent+2));

    XMLFormatUtils.indent(buf, indent+2);
    buf.append(XMLFormatUtils.makeEndTag("Filter")+"\n");

    if(incl_envelope){
      XMLFormatUtils.indent(buf, indent+1);
      buf.append(XMLFormatUtils.makeEndTag(m_docName));
    }

    return buf;
  }


  public StringBuffer getXMLVersion(DataObjArgs dAVals){
    return getXMLVersion(dAVals, true, true, 0);
  }

  /**
   * Every filter argument takes the value of the same-named argument in dArgs, or "" when none
   * exists; names found only in dArgs are ignored.
   */
  public boolean initValuesFromArgs(DataObjArgs dArgs){
    if(dArgs==null)
      return false;

    int anum = m_fArgs.size();
    for(int i=0; i<anum; i++){
      IDataObjArg aval = m_fArgs.getArg(i);
      IDataObjArg dval = dArgs.getArg(aval.getName());
      if(dval==null)
        aval.setValue("");
      else
        aval.setValue(dval.getValue());
    }
    return true;
  }

  /**
   * Uses the first Filter element whose name attribute equals m_fName and treats its first child
   * element as the argument list. Each filter argument whose name matches a child's name attribute
   * takes that child's value attribute; unmatched arguments keep their values. Returns false when
   * the document, the matching filter or its argument list is missing.
   */
  public boolean initValuesFromDocument(Document doc){
    if(doc==null)
      return false;

    // The document's root element name becomes m_docName only when no name was set, so
    // getXMLVersion can wrap its output in the same element.
    if(m_docName==null || m_docName.length()<1)
    m_docName = doc.getDocumentElement().getNodeName();
    
    NodeList fList = doc.getElementsByTagName("Filter");

    int fCount = 0;

    // find filter name that matches this filters name
    if(fList==null || ((fCount = fList.getLength())<1))
      return false;

    Node fElem = null;
    for(int i=0;i<fCount;i++){
      String fName = DomUtils.getAttributeValue(fList.item(i), "name");
      if(fName.equals(m_fName)){
        fElem = fList.item(i);
        break;
      }
    }
    if(fElem==null)
      return false;

    // fElem should contain arglist
    Node fArgsNode = DomUtils.getFirstChildElementNode(fElem);
    if(fArgsNode==null)
      return false;

    DataObjArgs fArgs = getFilterArgs();
    int aSize = fArgs.size();
    // now use fArgs to find matching <Param> and get value
    for(int i=0; i<aSize; i++) {
      IDataObjArg aval = fArgs.getArg(i);

      Node aNode = DomUtils.findChildElementByAttribute(fArgsNode, "name", aval.getName());

      if(aNode!=null){
        String val = DomUtils.getAttributeValue(aNode, "value");
        aval.setValue(val);
      }
    }

    if(m_docName==null || m_docName.length()<1)
    m_docName = doc.getDocumentElement().getNodeName();

    return true;
  }


}
