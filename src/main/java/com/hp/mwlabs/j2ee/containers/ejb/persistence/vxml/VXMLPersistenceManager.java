/*
 * Carries out persistence for beans that implement IVXMLFormat by turning each insert, update,
 * delete, find or query call into a request for an EjbBeanPersistenceEngine. Each request names an
 * action and a document type and passes the bean's XML. Results come back as an output document,
 * which an XMLOutputHandler turns into bean objects. Two maps link keys of the form
 * "namespace::element" with bean classes, and they supply the result root element when a bean has
 * no doc type. One engine is created lazily and then reused by every request on the same instance.
 */
package com.hp.mwlabs.j2ee.containers.ejb.persistence.vxml;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.common.xml.DomUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class VXMLPersistenceManager implements IPersistenceManager 
{
	protected static Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();
	
	static Class vxmlPersistenceManagerClass;
	/**
	 * Resolves this class's name once through loadClass, caching the Class in the static field
	 * above; ResourceManager uses it as the bundle key for error messages.
	 */
	private static final String CLASS = (vxmlPersistenceManagerClass == null ? vxmlPersistenceManagerClass = loadClass("com.hp.mwlabs.j2ee.containers.ejb.persistence.vxml.VXMLPersistenceManager") : vxmlPersistenceManagerClass).getName();

	public static final String DEFAULT_INSERT_METHOD = "insert";
	public static final String DEFAULT_UPDATE_METHOD = "update";
	public static final String DEFAULT_DELETE_METHOD = "delete";
	public static final String DEFAULT_FIND_METHOD   = "find";
	public static final String DEFAULT_QUERY_METHOD  = "query";
	public static final String DEFAULT_INSERTRELATED_METHOD = "insertRelated";
	public static final String DEFAULT_UPDATERELATED_METHOD = "updateRelated";
	public static final String DEFAULT_DELETERELATED_METHOD = "deleteRelated";

	/**
	 * Joins namespace and element into map keys; element "Order" with a null or empty namespace
	 * gives the key "::Order".
	 */
	private static String SEPARATOR = "::";

	static Class ivxmlFormatClass;
	/**
	 * Used by check to reject any object whose class does not implement IVXMLFormat.
	 */
	private static Class m_interfaceClass = (ivxmlFormatClass == null ? ivxmlFormatClass = loadClass("com.hp.mwlabs.j2ee.containers.ejb.persistence.vxml.IVXMLFormat") : ivxmlFormatClass);

	/**
	 * Maps element keys to bean classes; m_classToElementMap holds the reverse, class to element
	 * key.
	 */
	private HashMap m_elementToClassMap = new HashMap();
	private HashMap m_classToElementMap = new HashMap();
	/**
	 * Transient and built on first use, so a deserialized manager creates a new engine on its next
	 * request.
	 */
	private transient EjbBeanPersistenceEngine m_persistenceEngine;

	public VXMLPersistenceManager() 
	{

	}

	/**
	 * The method name becomes the engine action only when the bean's getDocMethod returns null. No
	 * output handler is passed, so any output document is ignored.
	 */
	public void execute(String methodName, IPersistable persObj) 
	throws PersistenceException 
	{
		check(persObj);
		IVXMLFormat xmlObject = (IVXMLFormat)persObj;
		processXMLRequest(xmlObject,methodName,null);
	}

	/**
	 * insert this object to the persistence store.
	 */
	public void insert(IPersistable insert) 
	throws PersistenceException 
	{
		execute(DEFAULT_INSERT_METHOD,insert);
	}

	/**
	 * update this object to the persistence store.
	 */
	public void update(IPersistable update) 
	throws PersistenceException 
	{
		execute(DEFAULT_UPDATE_METHOD,update);
	}

	/**
	 * delete this object from the persistence store.
	 */
	public void delete(IPersistable delete) 
	throws PersistenceException 
	{
		execute(DEFAULT_DELETE_METHOD,delete);
	}

	/**
	 * Does nothing unless the bean reports pending inserted objects. Otherwise each one is sent as
	 * its own request.
	 */
	public void insertRelated(IPersistable insert) 
	throws PersistenceException 
	{
		check(insert);
		IVXMLFormat xmlObject = (IVXMLFormat)insert;
		Enumeration inserted = xmlObject.getInserted();
		if (inserted != null && inserted.hasMoreElements())
			processRelatedXMLRequest(xmlObject, inserted, DEFAULT_INSERTRELATED_METHOD,null);
	}

	public void updateRelated(IPersistable update) 
	throws PersistenceException 
	{
		check(update);
		IVXMLFormat xmlObject = (IVXMLFormat)update;
		Enumeration updated = xmlObject.getUpdated();
		if (updated != null && updated.hasMoreElements())
			processRelatedXMLRequest(xmlObject, updated,DEFAULT_UPDATERELATED_METHOD,null);
	}

	public void deleteRelated(IPersistable delete) 
	throws PersistenceException 
	{
		check(delete);
		IVXMLFormat xmlObject = (IVXMLFormat)delete;
		Enumeration deleted = xmlObject.getDeleted();
		if (deleted != null && deleted.hasMoreElements())
			processRelatedXMLRequest(xmlObject, deleted,DEFAULT_DELETERELATED_METHOD,null);
	}

	/**
	 * Fills the template itself: the handler gets the template as its bean, so the first matching
	 * element is read back into the template and returned. Zero results throw "No object
	 * returned", and two or more throw "multiple objects returned".
	 */
	public IPersistable find(IPersistable queryTemplate) 
	throws PersistenceException 
	{
		check(queryTemplate);
		String rootEleName = null;
		Class outputClass = null;

		XMLOutputHandler outputHandler = new XMLOutputHandler();
		IVXMLFormat xmlObject = (IVXMLFormat)queryTemplate;

		if (queryTemplate instanceof IVXMLFormat) {
			rootEleName = ((IVXMLFormat)xmlObject).getDocType();
			outputClass = xmlObject.getClass();
		}
		else {
			outputClass = xmlObject.getClass();
		}
		if (outputClass == null)
			outputClass = xmlObject.getClass();

		// With no doc type, the element comes from the class mapping, or else from the class name.
		if (rootEleName == null) {
			rootEleName = getElementForClass(outputClass);
		}

		// setBean below resets the output class to the bean's class, so this value is overwritten.
		outputHandler.setOutputClass(outputClass);
		outputHandler.setBean(xmlObject);
		outputHandler.setRootElement(rootEleName);

		Collection retColl = processXMLRequest(xmlObject,DEFAULT_FIND_METHOD,outputHandler);
		IPersistable retObj = null;

		if (retColl != null && retColl.size() > 0) 
		{
			if (retColl.size() == 1) {
				retObj = (IPersistable)retColl.iterator().next();
			}
			else if (retColl.size() > 1) {
				throw new PersistenceException("multiple objects returned");
			}
		}
		else
			throw new PersistenceException("No object returned");

		return retObj;
	}

	public Collection query(String queryString, IPersistable queryTemplate) 
	throws PersistenceException 
	{
		check(queryTemplate);
		IVXMLFormat xmlObject = (IVXMLFormat)queryTemplate;
		return query(queryString,xmlObject);
	}

	/**
	 * The query string is the engine action here, not a query text, unless the bean supplies its
	 * own doc method.
	 */
	public Collection query(String queryString, IVXMLFormat xmlObject) 
	throws PersistenceException 
	{
		String rootEleName = null;
		Class outputClass = null;

		XMLOutputHandler outputHandler = new XMLOutputHandler();

		rootEleName = ((IVXMLFormat)xmlObject).getDocType();
		outputClass = xmlObject.getClass();

		if (rootEleName == null) {
			rootEleName = getElementForClass(outputClass);
		}

		outputHandler.setOutputClass(outputClass);
		outputHandler.setBean(xmlObject);
		outputHandler.setRootElement(rootEleName);

		return processXMLRequest(xmlObject,queryString,outputHandler);
	}

	/**
	 * No bean is given to the handler, so every matching element becomes a new instance of
	 * resultClass, which therefore needs a no-argument constructor.
	 */
	public Collection query(String queryString, Hashtable queryParams, Class resultClass) 
	throws PersistenceException 
	{
		IVXMLFormat xmlObject = getQueryXMLObject(queryString,queryParams,resultClass);

		XMLOutputHandler outputHandler = new XMLOutputHandler();
		outputHandler.setOutputClass(resultClass);
		outputHandler.setRootElement(getElementForClass(resultClass));
		
		// QueryXMLObject has no doc method, so the action is "find". The doc type is the generated
		// root name, such as "OrderqueryHandler".
		return processXMLRequest(xmlObject,DEFAULT_FIND_METHOD,outputHandler);
	}

	public Class addElementToClassMapping(String elementName, Class objectFactory) 
	{
		return addElementToClassMapping(null,elementName,objectFactory);
	}

	/**
	 * Returns the class previously mapped to this element, or null. The old class loses its
	 * reverse entry only if that entry still points to this key. If the old class was remapped
	 * elsewhere, it keeps that newer element. The mapping is refused when IVXMLFormat is
	 * assignable to the given class, as with the interface itself or Object.
	 */
	public Class addElementToClassMapping(String nameSpace, String elementName, Class objectFactory) 
	{
		if (objectFactory != null && elementName != null) {
			if (nameSpace == null)
				nameSpace = "";

			if (objectFactory.isAssignableFrom(m_interfaceClass)) {
				m_logger.warn("invalidClass",objectFactory, m_interfaceClass);
				return null;
			}

			String key = getKey(nameSpace,elementName);
			Class oldClass = (Class)m_elementToClassMap.get(key);
			if (oldClass != null && key.equals(m_classToElementMap.get(oldClass)))
				m_classToElementMap.remove(oldClass);

			m_elementToClassMap.put(key,objectFactory);
			m_classToElementMap.put(objectFactory,key);
			return oldClass;
		}
		else
		{
			m_logger.warn("nullParam");
			return null;
		}
	}

	public Class getClassForElement(String elementName) 
	{
		return getClassForElement(null,elementName);
	}

	/**
	 * A null namespace is treated as "", matching how mappings are added.
	 */
	public Class getClassForElement(String nameSpace, String elementName) 
	{	
		return (Class)m_elementToClassMap.get(getKey(nameSpace,elementName));
	}

	public void removeElementToClassMap(String elementName) 
	{
		removeElementToClassMap(null,elementName);
	}

	/**
	 * Clears both directions. An unmapped element yields a null value, and removing it changes
	 * nothing.
	 */
	public void removeElementToClassMap(String nameSpace, String elementName) 
	{
		String key = getKey(nameSpace,elementName);

		// remove from the reverse map as well.
		Object value = m_elementToClassMap.get(key);
		m_classToElementMap.remove(value);
		m_elementToClassMap.remove(key);
	}

	public Iterator getMappedElements() 
	{
		return m_elementToClassMap.keySet().iterator();
	}

	private String getKey(String ns, String tag) 
	{
		if (ns == null)
			ns = "";
		return new StringBuffer().append(ns).append(SEPARATOR).append(tag).toString();
	}

	/**
	 * Throws PersistenceException for null, or for a class that does not implement IVXMLFormat.
	 */
	private void check(Object obj) throws PersistenceException 
	{
		if (obj == null)
			throw new PersistenceException("Null Object!");
		if (!m_interfaceClass.isAssignableFrom(obj.getClass())) {
			throw new PersistenceException(new StringBuffer().append("Invalid class ").append(obj.getClass().getName()).toString());
		}
	}

	/**
	 * Uses the mapped key, or else the fully qualified class name, and drops everything up to the
	 * first separator. So "::Order" becomes "Order", while "com.x.Order" stays as it is. A null
	 * class gives null.
	 */
	protected String getElementForClass(Class xmlObjClass) 
	{
		String name = (String)m_classToElementMap.get(xmlObjClass);
		if (name == null && xmlObjClass != null)
			name = xmlObjClass.getName();
		if (name != null) {
			// strip the namespace prefix, if any
			int idx = name.indexOf(SEPARATOR);
			if (idx >= 0)
				name = name.substring(idx + SEPARATOR.length());
		}
		return name;
	}
	
	/**
	 * Splits at the last dot, so "a.b.filter" gives object "a.b" and filter "filter". A dot
	 * missing or at index 0 is rejected. For "Order.byId" with id=7, the result is
	 * <OrderqueryHandler><Filter name="byId"><Arguments><Argument name="id"
	 * value="7"/></Arguments></Filter></OrderqueryHandler>. Parameter keys and values must be
	 * Strings.
	 */
	protected IVXMLFormat getQueryXMLObject(String queryString, Hashtable params, Class resultClass) 
	throws PersistenceException 
	{
		if (queryString == null)
			throw new PersistenceException("null query");
			
		int dotLocation = queryString.lastIndexOf(".");
		if (dotLocation < 1)
			throw new PersistenceException("invalid query string : no object name ");
		String objectName = queryString.substring(0,dotLocation);
		String filterName = queryString.substring(dotLocation+1);

		String docHandlerName = new StringBuffer().append(objectName).append(DEFAULT_QUERY_METHOD).append("Handler").toString();
		
		String docString = new StringBuffer().append("<?xml version='1.0'?><").append(docHandlerName).append("/>").toString();
		
		Document aDoc = null;
		try {
			aDoc = DomUtils.parseString(docString);
		}
		catch(Exception e) {
			// Only the message is kept; the parser's exception itself is dropped.
			throw new PersistenceException(e.getMessage());
		}		

		Element ele1 = aDoc.getDocumentElement();
		Element ele2 = aDoc.createElement("Filter");
		ele1.appendChild(ele2);
		ele2.setAttribute("name",filterName);

		// The variables are reused here: Arguments is appended under Filter, and each Argument
		// under Arguments.
		ele1 = aDoc.createElement("Arguments");
		ele2.appendChild(ele1);

		Enumeration enumeration = params.keys();
		while (enumeration.hasMoreElements()) {
			String name = (String)enumeration.nextElement();
			String value = (String)params.get(name);

			ele2 = aDoc.createElement("Argument");
			ele2.setAttribute("name",name);
			ele2.setAttribute("value",value);
			ele1.appendChild(ele2);
		}
		return new QueryXMLObject(aDoc);
	}

	/**
	 * Wraps a request as either a DOM or a raw XML body without prolog. The from methods do
	 * nothing, it reports no related objects, and it has no doc method, so the caller's request
	 * type sets the action.
	 */
	public static class QueryXMLObject implements IVXMLFormat, IPersistable
	{
		Document m_doc;
		String m_xml;
		String m_docType;

		public QueryXMLObject(String xmlString) {
			m_xml = xmlString;
			m_doc = null;
			m_docType = null;
		}
		public QueryXMLObject(Document queryDoc) {
			m_doc = queryDoc;
			m_xml = null;
			m_docType = null;
		}

		/**
		 * Parses the string form on first use. On failure it logs, returns null, and leaves m_doc
		 * null, so the next call parses again.
		 */
		public Document getDocument() 
		{
			if (m_doc == null && m_xml != null) {
				String xml = getXML();
				try {
					m_doc = DomUtils.parseString(xml);
				}
				catch(Exception e) {
					VXMLPersistenceManager.m_logger.debug("exceptionCaught",e);
					return null;
				}
			}
			return m_doc;
		}

		public Node getNode() 
		{
			if (m_doc == null)
				getDocument();
			if (m_doc != null)
				return m_doc.getDocumentElement();
			else
				return null;
		}

		/**
		 * Prepends an XML prolog to the stored string body; otherwise it serializes the DOM.
		 */
		public String getXML() 
		{
			if (m_xml != null) {
				return new StringBuffer().append("<?xml version='1.0'?>").append(m_xml).toString();
			}
			else if (m_doc != null) {
				return DomUtils.getNodeText(m_doc);
			}
			else
				return null;
		}

		public String getXMLBody() 
		{
			if (m_xml != null) {
				return m_xml;
			}
			else if (m_doc != null) {
				return DomUtils.getNodeText(m_doc.getDocumentElement());
			}
			else
				return null;
		}
		public void fromDocument(Document document) 
		{

		}
		public void fromNode(Node document) 
		{

		}
		public void fromXML(String xmlData) 
		{

		}

		public void setDocType(String docType) 
		{
			m_docType = docType;
		}
		/**
		 * An explicit doc type wins. Otherwise the root element's name is used, which may require
		 * parsing the string first.
		 */
		public String getDocType() 
		{
			if (m_docType != null) {
				return m_docType;
			}
			if (m_doc == null && m_xml != null) {
				getDocument();
			}
			if (m_doc != null) {
				Element docEle = m_doc.getDocumentElement();
				if (docEle != null)
					return docEle.getNodeName();
				else
					return null;
			}
			return null;
		}

		public Enumeration getInserted() 
		{
			return null;
		}
		public Enumeration getUpdated() 
		{
			return null;
		}
		public Enumeration getDeleted() 
		{
			return null;
		}

		/**
		 * Ignores the argument and returns this object's full XML.
		 */
		public String getUpdateXML(IVXMLFormat obj) 
		{
			return getXML();
		}

		public String getDocMethod() 
		{
			return null;
		}
		public String toString()
		{
			return new StringBuffer().append("doc:").append(m_doc).append(",xml:").append(m_xml).append(";").toString();
		}
	}

	/**
	 * Always sends the bean's XML string, never a DOM. The bean's own doc method, when not null,
	 * overrides requestType.
	 */
	public Collection processXMLRequest(IVXMLFormat xmlObject, String requestType, XMLOutputHandler outputHandler) 
	throws PersistenceException 
	{
		String docMethod = null;
		String docType = null;
	
		if (xmlObject instanceof IVXMLFormat) {
			docMethod = ((IVXMLFormat)xmlObject).getDocMethod();
			docType = ((IVXMLFormat)xmlObject).getDocType();
		}
	
		if (docMethod == null)
			docMethod = requestType;
	
		Document doc = null;
		String xml = xmlObject.getXML();
	
		return processXMLRequest(doc,xml,docType,docMethod,outputHandler);
	}

	/**
	 * Related objects that fail check are logged and skipped. Each valid one is sent as the XML
	 * the parent builds for it, under the parent's doc type. Only the last request's collection is
	 * returned, or null if none ran.
	 */
	protected Collection processRelatedXMLRequest(IVXMLFormat xmlObject, Enumeration relatedEnum, String requestType, XMLOutputHandler outputHandler) 
	throws PersistenceException 
	{
		Collection retColl = null;

		while (relatedEnum.hasMoreElements()) {
			Object obj = relatedEnum.nextElement();
			try {
				check(obj);
			}
			catch(Exception e) {
				m_logger.warn("invalidRelatedObject",obj);
				continue;
			}

			IVXMLFormat related = (IVXMLFormat)obj;
			String xml = xmlObject.getUpdateXML(related);
	
			retColl = processXMLRequest(null,xml, xmlObject.getDocType(), requestType,outputHandler);
		}
		return retColl;
	}

	/**
	 * The engine is shared between requests, so each request sets its own doc type and document,
	 * even where they are null, and never runs on those of an earlier request.
	 */
	protected Collection processXMLRequest(Document doc,String xml,String docType,String docMethod,XMLOutputHandler outputHandler) 
	throws PersistenceException 
	{
		// The same engine serves every request on this manager, so its settings are overwritten on
		// each call.
		if (m_persistenceEngine == null)
			m_persistenceEngine = new EjbBeanPersistenceEngine();
	
		m_persistenceEngine.setDocAction(docMethod);
		m_persistenceEngine.setDocType(docType);

		// A DOM takes precedence over the string when both are given.
		if (doc != null) 
			m_persistenceEngine.setDoc(doc);
		else
			m_persistenceEngine.setDocString(xml);
	
		Collection retCollection = null;
	
		try 
		{
			// A false result throws "couldNotPerform". A true result yields a collection only when
			// there is both a handler and an output document; otherwise it yields null.
			boolean ret = m_persistenceEngine.execute();
			if (ret && outputHandler != null) {
				Document outputDoc = m_persistenceEngine.getOutputDocument();
				if (outputDoc != null) {
					m_logger.info("recievedOutputDoc",outputDoc);
					retCollection = new ArrayList();
					retCollection = outputHandler.handleDocument(outputDoc,retCollection);
				}
			}
			else if (!ret)
				throw new PersistenceException(ResourceManager.formatString(CLASS,"couldNotPerform",docMethod));

			return retCollection;
		}
		catch (PersistenceException e) {
			throw e;
		}
		catch (Exception e) {
			throw new PersistenceException(ResourceManager.formatString(CLASS,"exceptionInPersistence",docMethod, e.toString()));
		}
	}
	
	/**
	 * Turns a missing class into an Error, so a failure in the static initializers stops the class
	 * from loading.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		}
		catch(ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
