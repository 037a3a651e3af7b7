/*
 * Maps an XML document onto relational tables and runs inserts, updates, deletes or a query
 * against them. execute() parses an execution map for the current document type into a
 * BeanEntityMap, fetches the input document and decides the transaction scope. It then routes the
 * document action either to the write path (processEntity to processTableMap to a TableDriver) or
 * to the query path (select to processDBFilter to a QueryDriver). Afterwards it commits or rolls
 * back and closes connections. Subclasses supply the map text, per-datasource connections through
 * login and the TransactionManager. State such as the document, action, drivers, UserTransaction
 * and connection list lives in instance fields shared across these calls.
 */
package com.hp.mwlabs.persistence.db.jdbc;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.common.xml.DomUtils;
import com.hp.mwlabs.j2ee.containers.ejb.persistence.vxml.ITransactionContext;
import com.hp.mwlabs.persistence.db.XmlException;
import com.hp.mwlabs.persistence.db.dataobject.DataObjArg;
import com.hp.mwlabs.persistence.db.dataobject.DataObjArgs;
import com.hp.mwlabs.persistence.db.dataobject.IArgPreProcessor;
import com.hp.mwlabs.persistence.db.dataobject.IDataObjArg;
import com.hp.mwlabs.persistence.db.entityMap.AMap;
import com.hp.mwlabs.persistence.db.entityMap.AMethodDescriptor;
import com.hp.mwlabs.persistence.db.entityMap.AParameterDescriptor;
import com.hp.mwlabs.persistence.db.entityMap.BeanEntity;
import com.hp.mwlabs.persistence.db.entityMap.BeanEntityMap;
import com.hp.mwlabs.persistence.db.entityMap.Column;
import com.hp.mwlabs.persistence.db.entityMap.DBFilterMap;
import com.hp.mwlabs.persistence.db.entityMap.TableMap;
import com.hp.mwlabs.persistence.db.entityMap.XtractException;
import com.hp.mwlabs.persistence.db.filter.IDataObjFilter;
import com.hp.mwlabs.persistence.db.filter.IRelDbObjFilter;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;


public abstract class BeanPersistenceEngine extends JDBCHandlerBean {

   /**
    * One logger, shared by every instance, on the "persistenceEngine" channel.
    */
   protected static Logger m_logger =
      LogChannelFactory.getChannel("persistenceEngine").getLogger();

   /**
    * Property naming the document directory
    */
   public static final String DOCUMENT_DIR = "Persistencengine.DocumentDir";
   public static final String DSN_DIR = "DSNDir";

   /**
    * TXN_LOCAL makes begin, commit and rollback act on connections or a UserTransaction. The other
    * two scopes turn all three into no-ops, and TXN_CTX also stops logOut from closing
    * connections.
    */
   public static final int TXN_LOCAL = 0;
   public static final int TXN_GLOBAL = 1;
   public static final int TXN_CTX    = 2;

   /**
    * select runs an unfiltered query for this name when the primary entity has no DBFilterMap of
    * that name.
    */
   public static final String SELECTALL_FILTER = "GetAll";
   /**
    * The two key filters below are checked in select against the document's method descriptors
    * before they are used.
    */
   public static final String GETKEYS_FILTER = "GetAllKeys";
   public static final String GET_PRIMARY_KEYS_FILTER = "GetAllKeysForPrimaryEntity";

   /**
    * The "find" action is routed to this filter name by execute and getActionType.
    */
   public static final String DEFAULT_FILTER = "ByPrimaryKeys";

   public static final String SELECT_LIST_TYPE = "SelectListType";
   public static final String SELECT_COUNT_STAR = "SelectCountStar";
   public static final String SELECT_DISTINCT = "SelectDistinct";


   /**
    * Codes returned by getActionType; processTableMap switches on the first three.
    */
   protected static final int INSERT = 0;
   protected static final int UPDATE = 1;
   protected static final int DELETE = 2;

   protected static final int SELECT_WITH_DEFAULT_FILTER = 3;
   protected static final int SELECT_WITH_CUSTOM_FILTER = 4;
   protected static final int SELECT_WITH_NO_FILTER = 5;

   /**
    * Filter types for initColumnArgs and setValues. STD_FILTER resolves mapped paths from the
    * document element, METHOD_FILTER takes values from method parameter descriptors, and NO_FILTER
    * resolves them relative to each matching entity node.
    */
   protected static final int STD_FILTER = 6;
   protected static final int METHOD_FILTER = 7;
   protected static final int NO_FILTER = 8;

   /**
    * Parsed from m_execMapDocStr in initExecMap and handed to the entity map.
    */
   Document        m_execMap;
   String          m_execMapDocStr;

   /**
    * Set afresh by initTransactionScope on every execute.
    */
   int m_txnScope = TXN_LOCAL;

   ITransactionContext m_txnContext;
 
   /**
    * Cached per document type; initExecMap rebuilds it only when the type changes.
    */
   BeanEntityMap    m_entityMap;

   /**
    * Handed to every pre-processor as its data source argument.
    */
   String          m_lastDataSrc = "";
   /**
    * XML text produced by the last query; also copied into m_xslOutput.
    */
   String          m_outString;

   /**
    * Created lazily and reused; each initTableDriver or initQueryDriver call rebinds the
    * connection and table definition.
    */
   TableDriver     m_tableDriver;
   QueryDriver     m_queryDriver;

   /**
    * How to select, e.g. AllColumns
    */ 
   String m_selListType = "AllColumns";
   protected boolean m_useCountStar = false;
   protected boolean m_distinct = false;

   protected UserTransaction m_userTransaction = null;

   String m_documentDir = System.getProperty("user.home");

   /**
    * The map of "datasource names" to "connections"
    */
   protected Hashtable m_dsnConnList;

   /**
    * Clears the inherited document fields so the next execute fetches a fresh document through
    * getDoc.
    */
   protected void resetDocMembers() {
      m_doc = null;
      m_docString = null;
      m_docAction = null;
      m_docType = null;
   }

   /**
    * Drops the parsed map document but keeps m_entityMap, so initExecMap can still skip reparsing
    * for the same type.
    */
   protected void reset() {
      resetDocMembers();
      m_execMap = null;
   }


   public String getExecMapDocString() {
      return m_execMapDocStr;
   }

   public void setExecMapDocString(String execMapDocStr) {
      m_execMapDocStr = execMapDocStr;
   }

   public void setExecMap(Document doc) {
      m_execMap = doc;
   }
   public Document getExecMap() {
      return m_execMap;
   }

   public void setTransactionScope(int txnScope) {
      m_txnScope = txnScope;
   }

   public int getTransactionScope() {
      return m_txnScope;
   }
   
   /**
    * Subclasses return the execution map XML text for a document type; initExecMap parses it.
    */
   protected abstract String getMapDocStr(String docType);

   /**
    * Loads and parses the execution map for the current document type
    */
   protected void initExecMap() throws XmlException{
   
      // Falls back to the handler's document type when none was set directly.
      if (m_docType == null) {
         m_docType = super.getDocType();
      }

      // Reuse the entity map if it was built for the same document type
      
      if (m_entityMap != null &&
          m_entityMap.getDocType().equals(m_docType)) {
         return;
      }
      // Parse failures keep only their message in the XmlException. Entity extraction failures
      // below become unchecked RuntimeExceptions instead.
      m_execMapDocStr = getMapDocStr(m_docType);

      try {   
         m_execMap = DomUtils.parseString(m_execMapDocStr);
      }
      catch(Exception e) {
         throw new XmlException(e.getMessage());
      }
      
      m_entityMap = new BeanEntityMap(m_docType);
      try {
         m_entityMap.setDocument(m_execMap);
      }
      catch(XtractException ex) {
         throw new RuntimeException(ex.getMessage());
      }
   }

   /**
    * Empty hook that subclasses may override.
    */
   public void initQueryModifiers() {
   }

   public String getSelectListType() {
      return m_selListType;
   }
   public void setSelectListType(String type) {
      m_selListType = type;
   }
   
   public void setCountStar(boolean useCountStar) {
      m_useCountStar = useCountStar;
   }
   
   public boolean getCountStar() {
      return m_useCountStar;
   }
   public void setDistinct(boolean useDistinct) {
      m_distinct = useDistinct;
   }
   public boolean getDistinct() {
      return m_distinct;
   }

   public ITransactionContext  getTransactionContext() {
      return m_txnContext;
   }
   
   public void setTransactionContext(ITransactionContext ctx) {
      m_txnContext = ctx;
   }
   
   /**
    * A null return makes initTransactionScope choose TXN_LOCAL.
    */
   public abstract TransactionManager getTransactionManager();
   
   /**
    * Picks TXN_GLOBAL only when the manager returns a transaction whose status is neither
    * NO_TRANSACTION nor UNKNOWN. Any exception from the manager falls back to TXN_LOCAL.
    */
   protected void initTransactionScope() throws XmlException {
   
      TransactionManager tm = getTransactionManager();
      
      /* Without a transaction manager, fall back to local transactions.
      */
      if (tm == null) {
         m_logger.info("cantGetTxManager");
         setTransactionScope(TXN_LOCAL);
      }
      else {
         Transaction tx = null;
         try {
            tx = tm.getTransaction(); 

            if (tx == null) {
               setTransactionScope(TXN_LOCAL);
            }
            else if ((tx.getStatus() == Status.STATUS_NO_TRANSACTION) ||
                     (tx.getStatus() == Status.STATUS_UNKNOWN )) {
               setTransactionScope(TXN_LOCAL);
            }
            else {
               setTransactionScope(TXN_GLOBAL);
            }
         }
         catch(SystemException se) {
            setTransactionScope(TXN_LOCAL);
         }
         catch(Exception e) {
            setTransactionScope(TXN_LOCAL);
         }
      }
      // A local result is promoted to TXN_CTX when the caller's context holds a connection and
      // reports an open transaction. An exception from inTransaction leaves the scope local.
      if (getTransactionScope() == TXN_LOCAL && m_txnContext != null && m_txnContext.getConnection() != null) {
         try {
            if (m_txnContext.inTransaction()) {
               setTransactionScope(TXN_CTX);
            }
         }
         catch(Exception e) {
         }
      }
   }

   /**
    * Order matters: the map must be loaded first, and the scope must be set before any driver work
    * because begin, commit, rollback and logOut all read it. m_docAction must already be set.
    * Success always returns true; every failure surfaces as an exception.
    */
   public boolean execute() throws XmlException {
      initExecMap();

      // A document set earlier, for example by a caller, is used as is; getDoc is consulted only
      // when none is present.
      if (m_doc == null) {
         m_doc = getDoc();
         if (m_doc == null) {
            throw new RuntimeException("BeanPersistenceEngine.execute: Null input document!!");
         }
      }

      initTransactionScope();

      try {
         // Insert and update write the primary entity's tables first and then its children. Delete
         // does the children first and the primary last. The "Related" actions touch only the
         // children.
         if (m_docAction.equals("insert") || m_docAction.equals("update")) {
            processPrimaryAndRelated();
         }
         else if (m_docAction.equals("delete")) {
            processRelatedAndPrimary();
         }
         else if (m_docAction.equals("insertRelated") ||
                  m_docAction.equals("updateRelated") ||
                  m_docAction.equals("deleteRelated") ) {
            processRelated();
         }
         else {
            
            // If the document action is "find", then map it to
            // the default filter.
            
            
            if (m_docAction.equals("find")) {
               // Any other action is taken as the name of a filter to query with.
               select(DEFAULT_FILTER);      
            }
            else {
               select(m_docAction);      
            }
         }
      }
      catch(XmlException ue) {
         // Roll back and close connections before rethrowing. If rollback itself throws, that
         // exception propagates instead, after logOut has run.
         try {
            rollbackTransaction(m_tableDriver);
         }
         finally {
            logOut();
         }
         ue.printStackTrace(System.out);
         throw ue;
      }
      catch(Exception e) {
         try {
            rollbackTransaction(m_tableDriver);
         }
         finally {
            logOut();
         }
         // Other exceptions are wrapped, keeping only their message.
         throw new XmlException(e.getMessage());
      }
      // Write paths have already committed inside the process methods. Queries never begin a
      // transaction, so success needs only logOut.
      logOut();
      return true;
   }

   public String getOutput() {
      return m_outString;
   }

   /**
    * Reparses m_outString on each call; before any query has run, parsing a null string fails and
    * the failure is rethrown as XmlException.
    */
   public Document getOutputDocument() throws XmlException {
      try {
         return DomUtils.parseString(m_outString);
      }
      catch(Exception e) {
         throw new XmlException(e.getMessage());
      }
   }

   /**
    * "insert" and "insertRelated" map to INSERT, "update" and "updateRelated" to UPDATE, and both
    * delete forms to DELETE. "find" maps to SELECT_WITH_DEFAULT_FILTER, and any other name, e.g.
    * "GetAll", maps to SELECT_WITH_CUSTOM_FILTER.
    */
   protected int getActionType() {

      int actionType = -1;
      if (m_docAction.equals("insert")
         || m_docAction.equals("insertRelated")) {
         actionType = INSERT;
      }
      else if (
         m_docAction.equals("update") || m_docAction.equals("updateRelated")) {
         actionType = UPDATE;
      }
      else if (m_docAction.equals("delete") || m_docAction.equals("deleteRelated")) {
         actionType = DELETE;
      }
      else if (m_docAction.equals("find") ) {
         actionType = SELECT_WITH_DEFAULT_FILTER;
      }
      else {
         actionType = SELECT_WITH_CUSTOM_FILTER;
      }

      return actionType;
   }

   /**
    * Subclasses return a connection for the named datasource; it is called for every table map
    * written and for every query.
    */
   protected abstract Connection login(String datasource) throws XmlException;

   protected void logOut() {
      // Connections used within a transaction context are left open.

      if (getTransactionScope() == TXN_CTX && m_txnContext != null) {
         return;
      }
      // Only connections held in m_dsnConnList are closed; the list is empty afterwards.
      if (m_dsnConnList == null) {
         return;
      }
      
      Enumeration keys = m_dsnConnList.keys();
      
      while (keys.hasMoreElements()) {

         String dsn = (String)keys.nextElement();
         Connection conn = (Connection)m_dsnConnList.get(dsn);

         // Each entry is removed before closing. A close failure goes to dispatchSQLException and
         // does not stop the loop.
         m_dsnConnList.remove(dsn);
         
         try {
            conn.close();
         }
         catch(SQLException ex) {
            dispatchSQLException(ex);
         }
      }
   }

   /**
    * Requires the primary entity's path to exist in the document. The filter is then looked up
    * among the primary entity's DBFilterMaps. A map flagged select-all, or a missing map when the
    * name is GetAll, gives an unfiltered query; any other missing name is an error. "find"
    * therefore needs a ByPrimaryKeys filter map.
    */
   public void select(String filterName) throws XmlException {

      BeanEntity pri = m_entityMap.getPrimaryBeanEntity();
      String path = pri.getPath();
      
      String msg = "";

      if (!findEntity(path)) {
         msg = "Engine: select->Error!! No nodes found for the primary entity: ";
         msg = msg + pri.getName();
         throw new XmlException(msg);
      }

      // Validate the filter chosen if it is GetKeys
      if (filterName.equals(GET_PRIMARY_KEYS_FILTER) ||
          filterName.equals(GETKEYS_FILTER)) {

         Element docEle = m_doc.getDocumentElement();
         Hashtable mList = AMethodDescriptor.getAMethodDescriptors(docEle);
         AMethodDescriptor mdesc = (AMethodDescriptor)mList.get(filterName);
         if (mdesc == null) {
            msg = "Engine: select->Error!! Filter:";
            msg = msg + filterName;
            msg = msg + " not found in the document!!";
            throw new XmlException(msg);
         }

         String subFilter = mdesc.getFilter();
         if (subFilter != null && subFilter.length() >= 1 ) {
            mdesc = (AMethodDescriptor)mList.get(subFilter);
            if (mdesc == null) {
               msg = "Engine: select->Error!! Filter:";
               msg = msg + subFilter;
               msg = msg + " not found in the document!!";
               
               msg = msg + "\nYou must have a separate <Method... "; 
               msg = msg + "tag for the filter to be used with " + filterName;
               
               throw new XmlException(msg);
            }
         }
      }
      
      if (filterName.equals(DEFAULT_FILTER)) {
      }
      
      /* Look for the DB Filter by name
      ***************************************/
      DBFilterMap dbF = pri.findDBFilterMap(filterName);

      if (dbF != null) {
         if (dbF.getSelectAll()) {
            processDBFilter(null, path);
         }
         else {
            processDBFilter(dbF, path);
         }
      }
      else {
         if (filterName.equals(SELECTALL_FILTER)) {
            processDBFilter(null, path);      
         }
         else {
            msg = "Engine: select->Filter '";
            msg = msg + filterName;
            msg = msg + "' not found!!";
            
            throw new XmlException(msg);
         }
      }
   }
      
   public QueryDriver getQueryDriver() {
      return m_queryDriver;
   }

   /**
    * initQueryDriver runs first so the connection, primary table and related tables are bound
    * before the filter is attached. A null fMap means no WHERE filter at all.
    */
   protected void processDBFilter(DBFilterMap fMap, String path) throws XmlException {

      initQueryDriver();
      IDataObjFilter filter = null;

      if (fMap != null) {
         
         filter = fMap.getColFilterObject();
         if (filter == null) {
            // A ByPrimaryKeys map without a column filter object gets an empty filter clause and
            // returns here, so no query runs and the output fields are not updated.
            if (fMap.getName().equals(DEFAULT_FILTER)) {
               String pKeyFilter = "";
               fMap.setFilterClause(pKeyFilter);
               return;
            }
         }      
         
         // The filter's arguments are filled from the document. Method-style maps read values from
         // the method descriptor's parameters, the rest from paths under the document element.
         if (filter != null) {
            DataObjArgs args = filter.getFilterArgs();

            if (fMap.getIsMethod()) {
               initColumnArgs(args, fMap, path, METHOD_FILTER);
            }
            else {
               initColumnArgs(args, fMap, path, STD_FILTER);
            }
         }

         m_queryDriver.setFilter((IRelDbObjFilter)filter);

         // An ORDER BY override is applied only when the map supplies a non-empty clause.
         if (fMap.getOrderByClause().length() > 0) {
            m_queryDriver.setOrderByOverride(fMap.getOrderByClause());
         }
         
      }
      else {
         m_queryDriver.setFilter(null);
      }

      // The result root is named after the document type, e.g. "AutoGenQuery_Order" for type
      // "Order".
      m_queryDriver.setDocumentElementName("AutoGenQuery_" + m_docType);
      m_queryDriver.setDTDURI("");
      StringBuffer xml = m_queryDriver.execQueryBuildXML();
      
      m_queryDriver.getDocumentElementName();
      
      // The driver reports failures through this string rather than by throwing; any non-empty
      // text aborts with XmlException.
      String errors = m_queryDriver.getLastExecError();
      if (errors.length() > 0) {
         String msg = "initQueryDriver: Error in processing request!!\n";
         msg = msg + errors;
         
         throw new XmlException(msg);
      }
      
      m_outString = xml.toString();
      m_xslOutput = m_outString;

      return;
   }

   /**
    * Walks the primary entity and all its descendants, then commits once. All tables of one
    * document therefore share one local transaction; an exception skips the commit, and execute
    * rolls back.
    */
   public void processPrimaryAndRelated() throws XmlException {

      BeanEntity pri = m_entityMap.getPrimaryBeanEntity();
      processEntity(pri, true);

      commitTransaction(m_tableDriver);
   }

   /**
    * Each child subtree is processed recursively first. The primary is then processed
    * non-recursively so its children are not visited a second time.
    */
   public void processRelatedAndPrimary() throws XmlException {

      BeanEntity pri = m_entityMap.getPrimaryBeanEntity();
      
      Enumeration en = pri.getEntities().elements();
      while (en.hasMoreElements()) {
         processEntity((BeanEntity) en.nextElement(), true);
      }

      processEntity(pri, false);

      commitTransaction(m_tableDriver);
   }

   /**
    * Only the children subtrees are written; the primary entity's own tables are left untouched.
    */
   public void processRelated() throws XmlException {

      BeanEntity pri = m_entityMap.getPrimaryBeanEntity();
      
      Enumeration en = pri.getEntities().elements();
      while (en.hasMoreElements()) {
         processEntity((BeanEntity) en.nextElement(), true);
      }

      commitTransaction(m_tableDriver);
   }

   /**
    * An entity missing from the document is skipped without error, unlike select. Traversal is
    * depth-first: the entity's own tables in map order, then each child entity.
    */
   protected void processEntity(BeanEntity entity, boolean recursive)
      throws XmlException {

      // make sure that the entity exists, else return
      if (!findEntity(entity.getPath())) {
         return;
      }

      // process all table entries for the entity
      Enumeration en = entity.getTableMaps().elements();
      while (en.hasMoreElements()) {
         TableMap tMap = (TableMap) en.nextElement();

         processTableMap(entity.getPath(), tMap);
      }

      if (recursive) {
         // process the related entities and tables
         Enumeration entities = entity.getEntities().elements();
         while (entities.hasMoreElements()) {
            BeanEntity anEntity = (BeanEntity) entities.nextElement();

            processEntity(anEntity, recursive);
         }
      }
   }

   /**
    * Each table map gets its own initTableDriver call, which logs in and begins the transaction on
    * that connection before any statement runs.
    */
   protected void processTableMap(String path, TableMap tableMap)
      throws XmlException {

      initTableDriver(tableMap);

      int actionType = getActionType();

      DataObjArgs colArgs = null;
      // INSERT takes every column, keys included; otherwise the value arguments exclude key
      // columns.
      if (actionType == INSERT) {
         colArgs = getColumnArgs(tableMap, false, true);
      }
      else {
         colArgs =  getColumnArgs(tableMap, false, false);
      }

      initColumnArgs(colArgs, tableMap, path);

      // if UPDATE or DELETE: Initialize 'Where' filter
      DataObjArgs whereArgs = null;
      // The WHERE arguments hold only key columns, so UPDATE and DELETE match rows by key.
      if (actionType == UPDATE || actionType == DELETE) {
         whereArgs = getColumnArgs(tableMap, true, false);
         initColumnArgs(whereArgs, tableMap, path);
      }

      // do INSERT, UPDATE or DELETE
      String actionTypeStr = "";
      int rCount = 0;
      switch (actionType) {
         case INSERT :
            actionTypeStr = "INSERT";
            rCount = m_tableDriver.insert(colArgs);
            break;

         case UPDATE :
            actionTypeStr = "UPDATE";
            rCount = m_tableDriver.update(colArgs, whereArgs);
            break;

         case DELETE :
            actionTypeStr = "DELETE";
            rCount = m_tableDriver.delete(whereArgs);
            break;
         default:
            throw (new XmlException("Unknown DB operation in BeanPersistenceEngine.processTableMap"));
      }
      // A zero or negative row count is an error unless the property is set to something other
      // than "true", case-insensitively. With the property absent, an UPDATE matching no row gives
      // rCount 0 and fails; with it set to "false", the same update passes. A non-empty driver
      // error always fails.
      boolean rZeroError = true;
      String rZeroProp = System.getProperty("UBS.JDBC.RowCountZeroAsError");
      if (rZeroProp != null && !rZeroProp.equalsIgnoreCase("true")) {
         rZeroError = false;
      }
      if ( (rZeroError && rCount <= 0) ||
           m_tableDriver.getLastExecError().length() > 0) {
         String msg = "Error in ";
         msg = msg + actionTypeStr + " for path->" + path + "\n";
         msg = msg + "Rolling back transaction.";
         msg = msg + "Row count=" + rCount + "\n";
         msg = msg + m_tableDriver.getLastExecError() + "\n";

         throw new XmlException(msg);
      }
   }

   /**
    * Key columns are kept for WHERE or INSERT lists, and non-key columns for every list except
    * WHERE. For columns ID (key) and NAME: insert gives ID and NAME, update values give NAME, and
    * the WHERE list gives ID. The flags set here steer setValues later.
    */
   protected DataObjArgs getColumnArgs(
      TableMap aTableMap,
      boolean forWhereClause, boolean forInsert)
      throws XmlException {

      DataObjArgs colArgs = new DataObjArgs();

      Enumeration en = aTableMap.getColumnMaps().elements();
      while (en.hasMoreElements()) {

         Column col = (Column) en.nextElement();
         IDataObjArg arg =
            new DataObjArg(col.getName(), "java.util.Vector");

         if (col.getIsKey())
         {
            if (!forWhereClause && !forInsert) {
               continue;
            }
         }
         else {
            if (forWhereClause) {
               // skip non-key columns for 'where' clause
               continue;
            }
         }

         // Every metadata entry of the column is copied; a null name or value is an error.
         Enumeration mList = col.getMetaData().keys();
         while (mList.hasMoreElements()) {
            String mName = (String) mList.nextElement();
            String mVal = col.getMetaData(mName);

            if (mName == null || mVal == null) {
               String msg = "Engine: getColumnArgs: metaName=";
               msg = msg + mName;
               msg = msg + ", metaVal=";
               msg = msg + mVal;

               throw new XmlException(msg);
            }

            arg.setMetaData(mName, mVal);
         } 

         if (col.getIsKey()) {
            arg.setMetaData("Is Key?", "True");
         }
         else {
            arg.setMetaData("Is Key?", "False");
         }
         arg.setMetaData("mappedTo", col.getMappedTo());

         if (forWhereClause) {
            arg.setMetaData("WHERE Clause?", "True");
         }

         colArgs.addArg(arg);
      }

      // An UPDATE or DELETE on a table map without key columns is rejected here.
      if (forWhereClause && colArgs.size() < 1) {
         String msg = "Engine: getColumnArgs->No KEY columns detected for UPDATE or DELETE!!";
         throw new XmlException(msg);
      }

      return colArgs;
   }

   /**
    * Resolves a BeanEntity/TableMap mapping for a given path, to the DB Columns.
    * Specifically, for each column in the TableMap, the value found in the Bean is
    * set as the value in the JDO ColArg.
    *
    * @throws XmlException  might be thrown if the path cannot be resolved
    *   in the DOM document.
    */
   protected void initColumnArgs(
      DataObjArgs colArgs,
      AMap aMap,
      String path)
      throws XmlException {

      // Resolves values relative to the entity's own nodes.
      initColumnArgs(colArgs,aMap,path,NO_FILTER);
   }
   
   /**
    * The path's first segment is dropped before lookup. When the node is not the root, every
    * sibling with the same tag under its parent adds one value to each argument, giving parallel
    * vectors: two <Item> elements yield two values per column. An optional pre-processor then
    * receives the parent node and may change the arguments.
    */
   protected void initColumnArgs(
      DataObjArgs colArgs,
      AMap aMap,
      String path,
      int filterType)
      throws XmlException {

      // Resolve pathname relative to the Document Element of the path name.
      String msg = "";

      Element docEle = m_doc.getDocumentElement();
      String xPath = getPathForXtract(path);
      Node curNode = Xtract.getNode(docEle, xPath);
      // A single-segment path that does not resolve stands for the document element itself; a
      // multi-segment one is an error.
      if (curNode == null) {
         int index = path.indexOf('/');
         if (index >= 0) {
            throw (new XmlException("Unable to extract: " + path));
         }
         else {
            curNode = docEle;
         }
      }

      Node ctxNode = null;
      if (!curNode.equals(docEle)) {
         ctxNode = curNode.getParentNode();

         Enumeration eList = DomUtils.getChildrenWithTagName(ctxNode, curNode.getNodeName());
         while (eList.hasMoreElements()) {
            Node eNode = (Node)eList.nextElement();
            setValues(colArgs, eNode, filterType);
         }
      }
      else {
         setValues(colArgs, curNode, filterType);
         ctxNode = curNode;
      }

      String preProcess = aMap.getPreProcessor();
      if (preProcess != null && preProcess.length() > 0) {
         Class preClass;
         Object preObj = null;
         try {
            // A fresh pre-processor instance is created on every call. Every failure in this
            // block, including the checks' own XmlExceptions, surfaces as the generic message
            // below.
            preClass = Class.forName(preProcess);
            if (preClass == null) {
               msg = "Class.forName failed for preprocessor: ";
               msg = msg + preProcess;
               throw new XmlException(msg);
            }
            preObj = preClass.newInstance();
            if (preObj == null) {
               msg = "Failed to create a new instance of pre processor Class:";
               msg = msg + preProcess;
               throw new XmlException(msg);
            }

            if (!(preObj instanceof IArgPreProcessor)) {
               msg = "The pre-processor Class: '";
               msg = msg + preProcess + "' is not an instanceof IArgPreProcessor!!";
               throw new XmlException(msg);
            }
         }
         catch(Exception e) {
            msg = "Exception creating a new instance of pre-processor Class:";
            msg = msg + preProcess;

            throw new XmlException(msg);
         }

         IArgPreProcessor pre = (IArgPreProcessor)preObj;
         // A false result from the pre-processor aborts the operation.
         if (!pre.preProcess(m_lastDataSrc, m_docType, m_docAction, ctxNode, colArgs)) {
            msg = "Preprocessing column/argument values failed using Class:";
            msg = msg + preProcess;
            throw new XmlException(msg);
         }
      }
   }

   /**
    * Guarantees the argument's value is a Vector and returns it. A null or String value is
    * replaced by a new empty Vector, discarding the String. An existing Vector is reused so
    * repeated setValues calls append to it. Any other type is an error.
    */
   protected Vector initArgValueVector(IDataObjArg arg)
      throws XmlException {

      Vector vals = null;
      Object vObj = arg.getValue();

      if (vObj == null) {
         vals = new Vector();
         arg.setValue(vals);
      }
      else if (vObj instanceof String) {
         vals = new Vector();
         arg.setValue(vals);
      }
      else if (vObj instanceof Vector) {
         vals = (Vector)arg.getValue();
      }
      else {
         throw new XmlException("Engine: initArgValueVector->Invalid arg value type!!");
      }

      if (vals == null) {
         vals = new Vector();
         arg.setValue(vals);
      }
      return vals;
   }

   /**
    * Appends one value per argument for ctxNode. Values come from the document path in mappedTo,
    * or from the method descriptor named by m_docAction when filterType is METHOD_FILTER. Under
    * STD_FILTER the paths are resolved from the document element whatever ctxNode is.
    */
   protected void setValues(DataObjArgs colArgs, Node ctxNode, int filterType) throws XmlException {

      AMethodDescriptor mdesc = null;
      boolean fromMethodParam = false;
      Node localCtxNode = ctxNode;
      
      if (filterType == METHOD_FILTER) {
         fromMethodParam = true;

         Hashtable mList = AMethodDescriptor.getAMethodDescriptors((Element)ctxNode);
         mdesc = (AMethodDescriptor)mList.get(m_docAction);
      }
      else if (filterType == STD_FILTER) {
         localCtxNode = m_doc.getDocumentElement();
      }

      // Iterates over a copy because the UPDATE branch below removes arguments from colArgs during
      // the loop.
      Enumeration cArgs = ((Vector) colArgs.clone()).elements();
      while(cArgs.hasMoreElements()) {

         IDataObjArg arg = (IDataObjArg)cArgs.nextElement();
         Vector vals = initArgValueVector(arg);

         String mappedTo = arg.getMetaData("mappedTo");
         if (mappedTo != null && mappedTo.length() > 0) {

            if (!fromMethodParam) {
               Node tNode = Xtract.getNode(localCtxNode,mappedTo);
               if (tNode == null) {
                  // On UPDATE a non-key column absent from the document is dropped, so its stored
                  // value is left untouched. Other cases write an empty value flagged as null.
                  if (getActionType() == UPDATE && !"True".equals(arg.getMetaData("WHERE Clause?"))) {
                     colArgs.removeElement(arg);
                  }
                  else {
                     vals.addElement("");
                     arg.setMetaData("Null Value", "True");
                  }
                  continue;
               }

               // Takes the node's text content with XML escapes undone.
               String val = DomUtils.unescapeXMLCharacters(DomUtils.getTextFromTextNodes(tNode));
               vals.addElement(val);
            }
            else {
               initArgValueFromMethodParam(arg, mdesc, mappedTo);
            }
         }
         else {
            // An argument without a mapping gets an empty value flagged as null.
            if (!fromMethodParam) {
               vals.addElement("");
               arg.setMetaData("Null Value", "True");
            }
            else {
               initArgValueFromMethodParam(arg, mdesc, null);
            }
         }
      }
   }
   
   /**
    * The parameter is looked up by mappedTo, or by the argument name when there is no mapping. A
    * missing parameter appends an empty value flagged null. A found one replaces the whole value
    * vector with the parameter's values.
    */
   protected void initArgValueFromMethodParam(
      IDataObjArg arg, 
      AMethodDescriptor mdesc,
      String mappedTo) 
   throws XmlException {
   
      String msg = "";

      if (mdesc == null) {
         msg = "Engine: initArgValueFromMethodParam->Method tag not found for ";
         msg = msg + m_docAction;
         throw new XmlException(msg);
      }
      Hashtable params = mdesc.getParameters();
      if (params == null) {
         msg = "Engine: initArgValueFromMethodParam->Method tag contains no Parameter tags in ";
         msg = msg + m_docAction;
         
         throw new XmlException(msg);
      }
      
      AParameterDescriptor param = null;
      if (mappedTo != null && mappedTo.length() > 0) {
         param = (AParameterDescriptor)params.get(mappedTo);
      }
      else {
         param = (AParameterDescriptor)params.get(arg.getName());
      }
      
      if (param == null) {
         // Relies on initArgValueVector having already set a Vector value.
         Vector vals = (Vector)arg.getValue();
         vals.addElement("");
         arg.setMetaData("Null Value", "True");
      }
      else {
         arg.setValue(param.getValuesVector());
         if (param.getEmptyValAsNull()) {
            arg.setMetaData("Null Value", "True");
         }
      }
   }

   /**
    * Drops everything through the first slash: "Order/Items/Item" becomes "Items/Item", while
    * "Order" is returned unchanged.
    */
   protected String getPathForXtract(String path) {

      String nPath = path;
      int index = nPath.indexOf('/');
      if (index >= 0) {
         nPath = nPath.substring(index + 1);
      }

      return nPath;
   }

   /**
    * Null or empty paths are not found. A single-segment path counts as found whenever the
    * document has a root. Longer paths are looked up below the root without their first segment.
    */
   protected boolean findEntity(String path) throws XmlException {

      boolean found = false;
      if (path == null) {
         return false;
      }
      if (path.length() < 1) {
         return false;
      }
      
      int index = path.indexOf('/');
      if (index < 0) {
         return m_doc.getDocumentElement() != null;
      }

      String nPath = getPathForXtract(path);
      
      Node tNode = Xtract.getNode(m_doc.getDocumentElement(), nPath);
      found = (tNode != null);

      return found;
   }
   
   /**
    * Fills parallel name and alias vectors in column map order; either output may be null to skip
    * it.
    */
   private void getColumnNamesAndAliases(
      TableMap aTableMap, 
      Vector namesOut, 
      Vector aliasesOut) {
   
      Vector cols = aTableMap.getColumnMaps();
      Enumeration en = cols.elements();
      
      while(en.hasMoreElements()) {
         
         Column col = (Column)en.nextElement();
         if (namesOut != null) {
            namesOut.addElement(col.getName());
         }
         if (aliasesOut != null) {
            aliasesOut.addElement(col.getMappedTo());
         }
      }
   }

   /**
    * Binds the shared TableDriver to this table map's datasource connection, using the table name
    * as its alias. The schema is applied only when getUseSchema allows it and the schema is
    * non-empty. The transaction is begun on this connection, and errors are read back from the
    * driver's error string.
    */
   protected void initTableDriver(TableMap aTableMap) throws XmlException {

      String datasource = aTableMap.getDatasource();

      Connection conn = login(datasource);

      String tableName = aTableMap.getName();
      String cat = getCatalogOverride(aTableMap.getCatalog());
      String schema = getSchemaOverride(aTableMap.getSchema());

      aTableMap.getColumnMaps();
      Vector colTypes = new Vector();
      Vector colTypeNames = new Vector();

      if (m_tableDriver == null) {
         m_tableDriver = new TableDriver();
      }

      m_tableDriver.setConnection(conn);

      Vector colNames = new Vector();
      Vector aliases = new Vector();
      getColumnNamesAndAliases(aTableMap, colNames, aliases);
      
      m_tableDriver.setTable(cat, schema, tableName, tableName, colNames, aliases, colTypes, colTypeNames);

      String errors = m_tableDriver.getLastExecError();
      String msg;

      if (errors.length() > 0) {
         msg = "initTableDriver: Error in processing request!!\n";
         msg = msg + errors;

         throw new XmlException(msg);
      }

      boolean useSchema = getUseSchema(datasource);
      m_tableDriver.setUseSchema(useSchema);
      if (useSchema) {
         if (schema != null && schema.length() > 0) {
            m_tableDriver.setSchema(schema);
         }
      }

      beginTransaction(m_tableDriver);

      errors = m_tableDriver.getLastExecError();
      if (errors.length() > 0) {
         msg = "initTableDriver: Error in processing request!!\n";
         msg = msg + errors;

         throw new XmlException(msg);
      }
   }
   
   /**
    * Identity hooks; subclasses may remap catalog or schema names per datasource.
    */
   protected String getCatalogOverride(String defaultCat) {
      return defaultCat;
   }

   protected String getSchemaOverride(String defaultSchema) {
      return defaultSchema;
   }

   /**
    * Builds the query from the primary entity's primary table, aliased by the entity name rather
    * than the table name. It then adds every other table of the entity tree through initRelated.
    * Columns are emitted as elements in the map's column order.
    */
   protected void initQueryDriver() throws XmlException {

      BeanEntity pri = m_entityMap.getPrimaryBeanEntity();
      TableMap aTableMap = pri.getPrimaryTableMap();

      String datasource = aTableMap.getDatasource();

      Connection conn = login(datasource);

      String tableName = aTableMap.getName();
      String cat = getCatalogOverride(aTableMap.getCatalog());
      String schema = getSchemaOverride(aTableMap.getSchema());

      if (m_queryDriver == null) {
         m_queryDriver = new QueryDriver();
      }

      m_queryDriver.setConnection(conn);

      aTableMap.getColumnMaps();
      
      Vector colTypes = new Vector();
      Vector colTypeNames = new Vector();

      Vector colNames = new Vector();
      Vector aliases = new Vector();
      getColumnNamesAndAliases(aTableMap, colNames, aliases);
      
      m_queryDriver.setPrimaryTable(cat, schema, tableName, pri.getName(), colNames, aliases, colTypes, colTypeNames);

      String errors = m_queryDriver.getLastExecError();
      String msg;
      if (errors.length() > 0) {
         msg = "initQueryDriver: Error in processing request!!\n";
         msg = msg + errors;

         throw new XmlException(msg);
      }

      boolean useSchema = getUseSchema(datasource);
      m_queryDriver.setUseSchema(useSchema);

      if (useSchema) {
         if (schema != null && schema.length() > 0) {
            m_queryDriver.setSchema(schema);
         }
      }
      TableInfo primaryTable = m_queryDriver.getPrimaryTableInfo();
      if (primaryTable == null) {
         msg = "Engine: initQueryDriver->Error accessing primary table...null";
         throw new XmlException(msg);
      }
      
      primaryTable.setColsAsAttributes(false);
      Vector colOrder = aTableMap.getColumnOrder();
      primaryTable.setColumnOrder(colOrder);

      initRelated(pri, aTableMap);

   }

   /**
    * Adds only this entity's other tables, without descending into child entities.
    */
   protected void initOtherPrimaries(BeanEntity entity, TableMap priTblMap)
      throws XmlException {
      if (m_queryDriver == null || entity == null) {
         return;
      }
      // add other primary tables in the entity
      Enumeration en = entity.getTableMaps().elements();
      
      while (en.hasMoreElements()) {
         TableMap aTableMap = (TableMap) en.nextElement();
         
         if (aTableMap.equals(priTblMap)) {
            // we already processed this one
            continue;   
         }
         
         String datasource = aTableMap.getDatasource();

         String tableName = aTableMap.getName();

         String cat = getCatalogOverride(aTableMap.getCatalog());
         String schema = getSchemaOverride(aTableMap.getSchema());

         Vector colNames = new Vector();
         Vector aliases = new Vector();
         getColumnNamesAndAliases(aTableMap, colNames, aliases);

         // add the entity as the related entity (this is just for identification)
         m_queryDriver.addRelatedTable(
            cat,
            schema,
            tableName,
            getUseSchema(datasource),
            aTableMap.getJoinClause(),
            aTableMap.getUseOuterJoin(),
            entity.getName(),
            colNames, aliases);

         /* Set the options
         *****************************/
         TableInfo rTable = m_queryDriver.getRelatedTable(aTableMap.getName());
         rTable.setColsAsAttributes(false);

         Vector colOrder = aTableMap.getColumnOrder();
         rTable.setColumnOrder(colOrder);         
      }      
   }
   
   /**
    * Adds each table of the entity and, recursively, of its children, except priTblMap. Each table
    * is tagged with its owning entity's name.
    */
   protected void initRelated(BeanEntity entity, TableMap priTblMap)
      throws XmlException {
      
      if (m_queryDriver == null || entity == null) {
         return;
      }
      // add related tables in the entity
      Enumeration en = entity.getTableMaps().elements();
      
      while (en.hasMoreElements()) {
         TableMap aTableMap = (TableMap) en.nextElement();
         
         if (aTableMap.equals(priTblMap)) {
            // we already processed this one
            continue;   
         }
         
         String datasource = aTableMap.getDatasource();

         String tableName = aTableMap.getName();

         String cat = getCatalogOverride(aTableMap.getCatalog());
         String schema = getSchemaOverride(aTableMap.getSchema());

         Vector colNames = new Vector();
         Vector aliases = new Vector();
         getColumnNamesAndAliases(aTableMap, colNames, aliases);

         // add the entity as the related entity (this is just for identification)
         m_queryDriver.addRelatedTable(
            cat,
            schema,
            tableName,
            getUseSchema(datasource),
            aTableMap.getJoinClause(),
            aTableMap.getUseOuterJoin(),
            entity.getName(),
            colNames, aliases);

         /* Set the options
         *****************************/
         TableInfo rTable = m_queryDriver.getRelatedTable(aTableMap.getName());
         rTable.setColsAsAttributes(false);

         Vector colOrder = aTableMap.getColumnOrder();
         rTable.setColumnOrder(colOrder);         
      }

      Enumeration entities = entity.getEntities().elements();
      while (entities.hasMoreElements()) {
         BeanEntity anEntity = (BeanEntity) entities.nextElement();

         initRelated(anEntity, priTblMap);
      }
   }

   /**
    * Acts only in local scope and with a non-null driver. An active UserTransaction is reused.
    * Without one, turning off auto-commit on the driver's connection is enough. Only when that
    * fails, or a held UserTransaction is no longer active, is a new one looked up through JNDI and
    * begun.
    */
   public void beginTransaction(TableDriver dsrc) throws XmlException {

      if (getTransactionScope() != TXN_LOCAL) {
         return;
      }

      if (dsrc != null) {
         try {
            /* If a UserTransaction is already active, just return.
             */
            if (m_userTransaction != null ) {
               // An inactive or unknown status falls through to begin a new UserTransaction.
               if (m_userTransaction.getStatus() == Status.STATUS_NO_TRANSACTION ||
                   m_userTransaction.getStatus() == Status.STATUS_UNKNOWN) {
               }
               else {
                  return;
               }
            }            
            else {
               Connection conn = dsrc.getConnection();
               if (conn != null) {
                  try {
                     conn.setAutoCommit(false);
                     return;
                  }
                  catch(Exception e1) {
                  }
               }
            }
            InitialContext ctx = new InitialContext();
            m_userTransaction =
             (UserTransaction)ctx.lookup("java:comp/UserTransaction");

            m_userTransaction.begin();
         }
         catch (Exception e) {
            throw new XmlException(e.getMessage());
         }
      }
   }

   /**
    * A UserTransaction, if any, is committed and cleared so the next begin starts over. Otherwise
    * the driver's current connection and every other logged-in connection are committed.
    * Non-local scopes leave the commit to their owner.
    */
   public void commitTransaction(TableDriver dsrc) throws XmlException {

      if (getTransactionScope() != TXN_LOCAL) {
         return;
      }

      if (dsrc != null) {
         /* If there's a UserTransaction, don't do anything else.
          */
         if (m_userTransaction != null) {
            try {
               m_userTransaction.commit();
               // The field is cleared only after a successful commit.
               m_userTransaction = null;
            }
            catch (Exception e) {
               throw new XmlException(e.getMessage());
            }
         }
         else {
            Connection conn = dsrc.getConnection();
            if (conn != null) {
               try {
                  conn.commit();
                  if (m_dsnConnList != null) {
                     Enumeration conns = m_dsnConnList.elements();
                     while (conns.hasMoreElements()) {
                        Connection other = (Connection)conns.nextElement();
                        // Compared by identity so the driver's own connection is not committed
                        // twice.
                        if (other != conn) {
                           other.commit();
                        }
                     }
                  }
               }
               catch (Exception e) {
                  throw new XmlException(e.getMessage());
               }
            }
         }
      }
   }

   /**
    * Mirrors commitTransaction: it rolls back the UserTransaction, or the driver's connection and
    * then every other listed connection. If the UserTransaction rollback throws, the field stays
    * set.
    */
   public void rollbackTransaction(TableDriver dsrc) throws XmlException {

      if (getTransactionScope() != TXN_LOCAL) {
         return;
      }

      if (dsrc != null) {
         if (m_userTransaction != null) {
            try {
               m_userTransaction.rollback();
               m_userTransaction = null;
            }
            catch (Exception e) {
               throw new XmlException(e.getMessage());
            }
         }
         else {
            Connection conn = dsrc.getConnection();
            if (conn != null) {
               try {
                  conn.rollback();
                  if (m_dsnConnList != null) {
                     Enumeration conns = m_dsnConnList.elements();
                     while (conns.hasMoreElements()) {
                        Connection other = (Connection)conns.nextElement();
                        if (other != conn) {
                           other.rollback();
                        }
                     }
                  }
               }
               catch (Exception e) {
                  throw new XmlException(e.getMessage());
               }
            }
         }
      }
   }

   /**
    * Names in argument order, matching the value rows from getArgValues.
    */
   protected Vector getArgNames(DataObjArgs args) {

      Vector rVal = new Vector();
      Enumeration en = args.elements();
      while(en.hasMoreElements()) {
         IDataObjArg arg = (IDataObjArg)en.nextElement();
         rVal.addElement(arg.getName());
      }

      return rVal;
   }

   /**
    * Builds one row from parallel value vectors. With ID=[1,2] and NAME=[a,b], index 1 gives
    * [2,b]. Every argument's value must be a Vector longer than index.
    */
   protected Vector getArgValues(DataObjArgs args, int index) {

      Vector rVal = new Vector();
      Enumeration en = args.elements();
      while(en.hasMoreElements()) {
         IDataObjArg arg = (IDataObjArg)en.nextElement();

         Vector vals = (Vector)arg.getValue();
         Object val = vals.elementAt(index);
         rVal.addElement(val);
      }

      return rVal;
   }

   /**
    * Prints the command-line options to standard error.
    */
   public static void printUsage() {
      System.err.println(
         "java com.hp.mwlabs.persistence.db.jdbc.BeanPersistenceEngine");
      System.err.println("-mapfile    [required]");
      System.err.println("-docfile    [required]");
      System.err.println("-doctype    [required]");
      System.err.println("-docmethod  [required]");
      System.err.println("-debug      [optional]");
   }

   public static void main(String[] args) {
   }

   // For TableDriver and QueryDriver, knows whether to use a schema
   // in the fully qualified SQL.  Default is true.
   protected boolean getUseSchema(String datasource) {
      return true;
   }

}
