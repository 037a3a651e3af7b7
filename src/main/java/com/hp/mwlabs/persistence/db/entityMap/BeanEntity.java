/*
 * Models one bean in a tree of bean-to-data mappings. Each entity holds property names, table
 * maps, DB filter maps, SIM maps, SIM filter maps and child entities, all keyed by name. An entity
 * is built by parsing a descriptor DOM node, deep-copied from another entity, or assembled through
 * setters. The recursive methods walk child entities depth-first to find columns, flatten
 * property-to-column maps, and write the tree back out as descriptor XML (getXML) or as an XSL
 * stylesheet (getXSL). Maps and children hold their entity as owner, and several lookups rely on
 * that back-link.
 */
package com.hp.mwlabs.persistence.db.entityMap;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.common.xml.DomUtils;
import com.hp.mwlabs.persistence.db.dataobject.XMLFormatUtils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Node;

public class BeanEntity {

	protected static Logger m_logger = LogChannelFactory.getChannel("persistenceEngine").getLogger();

	public static String SIM_MAP = "SIM";

	protected Node m_node;

	protected Object m_owner;

	protected String m_name;

	protected String m_path;

	/**
	 * Table maps keyed by name. Hashtable iteration order is unspecified, so getXML output order
	 * and the clause order in createDefaultDBFilterMap need not follow descriptor order.
	 */
	protected Hashtable m_tableMaps;

	protected Hashtable m_dbFilterMaps;

	protected Hashtable m_simMaps;

	protected Hashtable m_simFilterMaps;

	/**
	 * Child entities keyed by name; adding a second child with the same name replaces the first.
	 */
	protected Hashtable m_entities;

	/**
	 * Property names in insertion order; duplicates are allowed, and removeProperty drops every
	 * copy.
	 */
	protected Vector m_props;
	
	/**
	 * Marks the entity where getTablePathToPrimary stops walking upward.
	 */
	protected boolean m_isPrimary = false;
	
	/**
	 * Gives every collection a fresh empty instance so constructors and recursive methods can
	 * iterate without null checks; m_isPrimary is left as it is.
	 */
	protected void resetBeanEntity() {
		m_node = null;
		m_owner = null;
		m_name = "";
		m_path = "";
		m_tableMaps = new Hashtable();
		m_simMaps = new Hashtable();
		m_dbFilterMaps = new Hashtable();
		m_simFilterMaps = new Hashtable();
		m_entities = new Hashtable();
		m_props = new Vector();
	}

	public BeanEntity(Object owner, String name, String path) {
		resetBeanEntity();
		m_name = name;
		m_owner = owner;
		m_path = path;
	}

	public BeanEntity(BeanEntity srcEntity) {
		this(srcEntity.m_owner, srcEntity);
	}
	
	/**
	 * Deep copy: each map and child entity is rebuilt with this entity as its owner, so the copy
	 * shares no map objects with srcEntity. The property list and m_isPrimary are not copied, so
	 * the copy starts with no properties and is not primary.
	 */
	public BeanEntity(Object owner, BeanEntity srcEntity) {
		resetBeanEntity();
		m_name = srcEntity.m_name;
		m_path = srcEntity.m_path;
		m_owner = owner;
		Enumeration en = srcEntity.m_tableMaps.elements();
		while (en.hasMoreElements()){
			TableMap tMap = (TableMap) en.nextElement();
			m_tableMaps.put(tMap.getName(), new TableMap(this, tMap));
		}
		en = srcEntity.m_simMaps.elements();
		while (en.hasMoreElements()){
			SIMMap tMap = (SIMMap) en.nextElement();
			m_simMaps.put(tMap.getName(), new SIMMap(this, tMap));
		}
		en = srcEntity.m_dbFilterMaps.elements();
		while (en.hasMoreElements()){
			DBFilterMap tMap = (DBFilterMap) en.nextElement();
			m_dbFilterMaps.put(tMap.getName(), new DBFilterMap(this, tMap));
		}
		en = srcEntity.m_simFilterMaps.elements();
		while (en.hasMoreElements()){
			SIMFilterMap tMap = (SIMFilterMap) en.nextElement();
			m_simFilterMaps.put(tMap.getName(), new SIMFilterMap(this, tMap));
		}
		en = srcEntity.m_entities.elements();
		while (en.hasMoreElements()){
			BeanEntity tEn = (BeanEntity) en.nextElement();
			m_entities.put(tEn.getName(), new BeanEntity(this, tEn));
		}
	}

	public BeanEntity(Object owner, Node node) throws XtractException {
		resetBeanEntity();
		initBeanEntityFromDescriptor(owner, node);
	}

	public void setName(String name) {
		m_name = name;
	}

	public String getName() {
		return m_name;
	}

	public void setPath(String path) {
		m_path = path;
	}

	public String getPath() {
		return m_path;
	}
	
	public int getTableMapCount() {
		return m_tableMaps.size();
	}
	
	/**
	 * Returns the live Vector, so changes made by the caller change this entity.
	 */
	public Vector getProperties() {
		return m_props;
	}

	public void addProperty(String name) {
		m_props.addElement(name);
	}
	
	/**
	 * Walks backwards so removing an element never shifts an index not yet visited. Example:
	 * [a,b,a] minus "a" removes index 2, then index 0, leaving [b]. Each removal also drops the
	 * column mapped to that name, but only from this entity's own tables, since
	 * findColumnMapByMappedTo does not search children.
	 */
	public void removeProperty(String name) {
		int index = m_props.size();
		while(index > 0) {
			--index;
			if(name.equals((String)m_props.elementAt(index))) {
				m_props.removeElementAt(index);
				Column col = findColumnMapByMappedTo(name);
				if(col != null) {
					TableMap tMap = (TableMap)col.getOwner();
					if(tMap != null)
						tMap.removeColumnMap(col);
				}
			}			
		}
	}
	
	/**
	 * Linear scan; a null pName throws NullPointerException when the list is non-empty.
	 */
	public boolean isProperty(String pName) {
		Enumeration pList = m_props.elements();
		while(pList.hasMoreElements()) {
			if(pName.equals((String)pList.nextElement()))
				return true;
		}
		return false;
	}

	/**
	 * Reads the name and path attributes, then child elements in a fixed order: BeanProperty,
	 * TableMap, DBFilterMap, SIMMap, SIMFilterMap, BeanEntity. Nested BeanEntity elements are
	 * parsed recursively with this entity as owner. Maps or entities sharing a name overwrite
	 * earlier ones.
	 */
	protected void initBeanEntityFromDescriptor(Object owner, Node node)
		throws XtractException {
		m_node = node;
		m_owner = owner;

		m_name = DomUtils.getAttributeValue(node, "name");

		m_path = DomUtils.getAttributeValue(node, "path");

		Enumeration props = DomUtils.getChildrenWithTagName(m_node, "BeanProperty");
		while (props.hasMoreElements()) {
			Node aNode = (Node) props.nextElement();
			m_props.addElement(DomUtils.getAttributeValue(aNode, "name"));
		}

		Enumeration nodes =
			DomUtils.getChildrenWithTagName(m_node, "TableMap");
		while (nodes.hasMoreElements()) {
			Node anode = (Node) nodes.nextElement();
			TableMap tMap = new TableMap(this, anode);
			m_tableMaps.put(tMap.getTableMapName(), tMap);
		}
		nodes =
			DomUtils.getChildrenWithTagName(m_node, "DBFilterMap");
		while (nodes.hasMoreElements()) {
			Node anode = (Node) nodes.nextElement();
			DBFilterMap tMap = new DBFilterMap(this, anode);
			m_dbFilterMaps.put(tMap.getName(), tMap);
		}
		nodes =
			DomUtils.getChildrenWithTagName(m_node, "SIMMap");
		while (nodes.hasMoreElements()) {
			Node anode = (Node) nodes.nextElement();
			SIMMap tMap = new SIMMap(this, anode);
			m_simMaps.put(tMap.getName(), tMap);
		}
		nodes =
			DomUtils.getChildrenWithTagName(m_node, "SIMFilterMap");
		while (nodes.hasMoreElements()) {
			Node anode = (Node) nodes.nextElement();
			SIMFilterMap tMap = new SIMFilterMap(this, anode);
			m_simFilterMaps.put(tMap.getName(), tMap);
		}

		Enumeration entities =
			DomUtils.getChildrenWithTagName(m_node, "BeanEntity");
		while (entities.hasMoreElements()) {
			Node aNode = (Node) entities.nextElement();
			BeanEntity tEn = new BeanEntity(this, aNode);
			m_entities.put(tEn.getName(), tEn);
		}		
	}

	/**
	 * True when any of the four map collections has an entry; child entities and properties do not
	 * count.
	 */
	public boolean isMapped() {
		if (m_tableMaps.size() < 1
			&& m_dbFilterMaps.size() < 1
			&& m_simMaps.size() < 1
			&& m_simFilterMaps.size() < 1)
			return false;

		return true;
	}

	public void addBeanEntity(BeanEntity entity) {
		m_entities.put(entity.getName(), entity);
	}
    
	public void removeBeanEntity(BeanEntity entity) {
		m_entities.remove(entity.getName());
	}
	
	/**
	 * Depth-first: each child is checked, then its whole subtree, before the next child. The
	 * entity itself is never matched. The null check covers setEntities(null).
	 */
	public BeanEntity findBeanEntity(String name) {
		if (m_entities == null)
			return null;
		Enumeration e = m_entities.elements();
		while(e.hasMoreElements()) {
			BeanEntity en = (BeanEntity)e.nextElement();
			if(en.m_name.equals(name))
				return en;
			else {
				BeanEntity found = en.findBeanEntity(name); // will search down the hierarchy tree
				if(found != null)
					return found;
			}
		}			
		return null;
	}
	
	public DBFilterMap findDBFilterMap(String name) {
		if (m_dbFilterMaps == null)
			return null;
				
		return(DBFilterMap)m_dbFilterMaps.get(name);	
	}
	
	public SIMFilterMap findSIMFilterMap(String name) {
		if (m_simFilterMaps == null)
			return null;
				
		return(SIMFilterMap)m_simFilterMaps.get(name);	
	}
	
	/**
	 * Searches this entity's tables first, then recurses into children; the first match wins.
	 */
	public Column findColumnMapByColumn(String catalog, String tableName, String columnName) {
		Enumeration enumeration = m_tableMaps.elements();
	    while (enumeration.hasMoreElements()) {
			Column col = null;
			TableMap tbl = (TableMap) enumeration.nextElement();
			if((col=tbl.findColumnMapByColumn(catalog, tableName, columnName))!= null) 		
				return(col);
		}
	    
		Enumeration en = m_entities.elements();
		while (en.hasMoreElements()) {
			BeanEntity anEntity = (BeanEntity) en.nextElement();
			Column col = null;
			if((col=anEntity.findColumnMapByColumn(catalog, tableName, columnName)) != null)
				return col;
		}
		return null;
	}
	
	/**
	 * Returns the owning entity's m_path plus the column's mapped property. Example: path "order"
	 * and mappedTo "id" give "order/id". The path comes from the entity whose table holds the
	 * column, not from the root.
	 */
	public String findPathToMappedPropByColumn(String catalog, String tableName, String columnName) {
		Enumeration enumeration = m_tableMaps.elements();
	    while (enumeration.hasMoreElements()) {
			Column col = null;
			TableMap tbl = (TableMap) enumeration.nextElement();
			if((col=tbl.findColumnMapByColumn(catalog, tableName, columnName)) != null) {
				return(m_path + '/' + col.getMappedTo());
			}
		}
	    
		Enumeration en = m_entities.elements();
		while (en.hasMoreElements()) {
			BeanEntity anEntity = (BeanEntity) en.nextElement();
			Column col = null;
			String path = anEntity.findPathToMappedPropByColumn(catalog, tableName, columnName);
			if(path != null)
				return path;
		}
		return null;	    
	}
	
	/**
	 * Searches only this entity's tables, not child entities.
	 */
	public Column findColumnMapByMappedTo(String mappedTo) {
		Enumeration enumeration = m_tableMaps.elements();
	    while (enumeration.hasMoreElements()) {
			Column col = null;
			TableMap tbl = (TableMap) enumeration.nextElement();
			if((col=tbl.findColumnMapByMappedTo(mappedTo))!= null) 
				return(col);
		 }         
		return null;
	}
	
	/**
	 * Clears the four map collections but keeps properties and child entities.
	 */
	protected void resetBeanEntityMap() {
		m_tableMaps = new Hashtable();
		m_simMaps = new Hashtable();
		m_dbFilterMaps = new Hashtable();
		m_simFilterMaps = new Hashtable();
	}

	/**
	 * Every element must be a MapObj, or the cast throws ClassCastException.
	 */
	protected void updateOwner(Hashtable mObjs) {
		Enumeration en = mObjs.elements();
		while (en.hasMoreElements()) {
			MapObj obj = (MapObj) en.nextElement();
			obj.setOwner(this);
		}
	}

	public Hashtable getEntities() {
		return m_entities;
	}

	public void setEntities(Hashtable entities) {
		m_entities = entities;
	}

	public Hashtable getTableMaps() {
		return m_tableMaps;
	}
	
	/**
	 * Flattens the whole subtree into "path/mappedTo" to Column entries. When keys collide, the
	 * entry visited later overwrites the earlier one.
	 */
	public Hashtable getPropToColumnMap() {
		Hashtable map = new Hashtable();	
		getPropToColumnMap(map);		
		return map;
	}
	
	public void getPropToColumnMap(Hashtable map) {		
		Enumeration enumeration = m_tableMaps.elements();
	    while (enumeration.hasMoreElements()) {
			TableMap tbl = (TableMap) enumeration.nextElement();
			Enumeration cen = tbl.getColumnMaps().elements();
			while(cen.hasMoreElements()) {
				Column col  = (Column) cen.nextElement();
				String path = m_path;
				map.put(path + '/' + col.getMappedTo(), col);
			}
		 }
		
		Enumeration en = m_entities.elements();
		while (en.hasMoreElements()) {
			BeanEntity anEntity = (BeanEntity) en.nextElement();
			anEntity.getPropToColumnMap(map);
		}
	}

	/**
	 * Stores the caller's Hashtable itself, not a copy, and reassigns every map in it to this
	 * entity as owner; the other map setters behave the same way.
	 */
	public void setTableMaps(Hashtable maps) {
		m_tableMaps = maps;
		updateOwner(m_tableMaps);
	}

	public Hashtable getSIMMaps() {
		return m_simMaps;
	}

	public void setSIMMaps(Hashtable maps) {
		m_simMaps = maps;
		updateOwner(m_simMaps);
	}

	public Hashtable getDBFilterMaps() {
		return m_dbFilterMaps;
	}

	public void setDBFilterMaps(Hashtable maps) {
		m_dbFilterMaps = maps;
		updateOwner(m_dbFilterMaps);
	}

	public Hashtable getSIMFilterMaps() {
		return m_simFilterMaps;
	}

	public void setSIMFilterMaps(Hashtable maps) {
		m_simFilterMaps = maps;
		updateOwner(m_simFilterMaps);
	}

	public Object getOwner() {
		return m_owner;
	}

	public void setOwner(Object owner) {
		m_owner = owner;
	}	
			
	public boolean getIsPrimary() {
		return m_isPrimary;
	}

	public void setIsPrimary(boolean flag) {
		m_isPrimary = flag;
	}
	
	/**
	 * The new map is not added to m_tableMaps; the caller must register it through getTableMaps or
	 * setTableMaps.
	 */
	public TableMap createTableMap(Object owner, String datasource, String catalog, String schema, String tableName) {
		TableMap map = new TableMap(owner, tableName, datasource, catalog, schema);
		return map;
	}
	
	/**
	 * The primary table is the single table map whose join clause is null or empty. Returns null
	 * when every table has a join clause. Throws RuntimeException when two or more tables lack
	 * one.
	 */
	public TableMap getPrimaryTableMap() {
		
		TableMap pTableMap = null; // first table with empty join clause

		Enumeration tList = m_tableMaps.elements();		
		while(tList.hasMoreElements()) {
			TableMap tMap = (TableMap)tList.nextElement();
			String jClause = tMap.getJoinClause();
			if(jClause != null && jClause.length() >= 1) 
				continue;				
			
			if(pTableMap != null)
				throw new RuntimeException("BeanEntity: Invalid mapping!! Table: " + pTableMap.getName() + " and Table: " + tMap.getName() + " have empty join clauses!!");	
		
			pTableMap = tMap;
		}		
		return pTableMap;
	}
	
	/**
	 * Follows property order and collects the column in this entity's tables mapped to each
	 * property; properties without a column are skipped.
	 */
	protected Vector getMappedColumns() {
		Vector rVec = new Vector();
		Enumeration en = m_props.elements();
		while(en.hasMoreElements()) {
			String pProp = (String)en.nextElement();
			Column col = findColumnMapByMappedTo(pProp);
			if(col != null)
				rVec.addElement(col);		
		}
		return rVec;
	}

	/**
	 * Writes parts in the same element order that initBeanEntityFromDescriptor reads them, so the
	 * output can be parsed back. Properties share the start tag's indent, while maps and child
	 * entities receive indent+1 and indent their own content further.
	 */
	public String getXML(int indent) {

		StringBuffer xml = new StringBuffer();
		// start tag
		XMLFormatUtils.indent(xml, indent + 1);
		xml.append("<BeanEntity ");
		XMLFormatUtils.appendAttribute(xml, "name", m_name);
		XMLFormatUtils.appendAttribute(xml, "path", m_path);
		xml.append(" >\n");

		// properties
		Enumeration en = m_props.elements();
		while (en.hasMoreElements()) {
			XMLFormatUtils.indent(xml, indent+1);
			xml.append("<BeanProperty  ");
			XMLFormatUtils.appendAttribute(xml, "name", (String)en.nextElement());
			xml.append("/>\n");
		}

		// table maps
		en = m_tableMaps.elements();
		while (en.hasMoreElements()) {
			TableMap aMap = (TableMap) en.nextElement();
			xml.append(aMap.getXML(indent + 1));
		}

		// dbfilter maps
		en = m_dbFilterMaps.elements();
		while (en.hasMoreElements()) {
			DBFilterMap aMap = (DBFilterMap) en.nextElement();
			xml.append(aMap.getXML(indent + 1));
		}
		// sim maps
		en = m_simMaps.elements();
		while (en.hasMoreElements()) {
			SIMMap aMap = (SIMMap) en.nextElement();
			xml.append(aMap.getXML(indent + 1));
		}
		// simfilter maps
		en = m_simFilterMaps.elements();
		while (en.hasMoreElements()) {
			SIMFilterMap aMap = (SIMFilterMap) en.nextElement();
			xml.append(aMap.getXML(indent + 1));
		}
		// bean entities
		en = m_entities.elements();
		while (en.hasMoreElements()) {
			BeanEntity anEntity = (BeanEntity) en.nextElement();
			xml.append(anEntity.getXML(indent + 1));
		}
		// end tag
		XMLFormatUtils.indent(xml, indent + 1);
		xml.append(XMLFormatUtils.makeEndTag("BeanEntity") + "\n");

		return xml.toString();
	}
	
	/**
	 * Builds a slash path from tMap's name upward, prefixing the primary table name of each
	 * ancestor entity until it reaches a primary entity, a null owner, or a BeanEntityMap owner.
	 * Example: this entity is not primary, and its owner is primary with primary table ORDERS; for
	 * tMap ITEMS the result is "ORDERS/ITEMS". A primary entity returns just "ITEMS".
	 */
	public String getTablePathToPrimary(TableMap tMap) {
		StringBuffer path = new StringBuffer(tMap.getName());		
		BeanEntity entity = this;
		while(!entity.getIsPrimary()) {
			Object owner = entity.getOwner();
			if(owner == null)
				break;
			if(!(owner instanceof BeanEntity))
				continue;
			if(owner instanceof BeanEntityMap)
				break;
			if(owner instanceof BeanEntity) {
				entity = (BeanEntity)owner;
				path.insert(0, entity.getPrimaryTableMap().getName() + "/");
			}
		}
		return path.toString();		
	}
	
	/**
	 * Returns "" for an entity with no maps of any kind or with no primary table. Only the outermost call, with
	 * processPrimary true, writes the stylesheet, template and root element. Child entities are
	 * called with false, so their fragments nest inside this entity's element.
	 */
	public String getXSL(String docType, boolean processPrimary) {

		if(!isMapped() || getPrimaryTableMap() == null)
			return "";
		
		StringBuffer xsl = new StringBuffer();
		// The root element name is docType plus "s", so "Order" becomes "Orders"; a null or empty
		// docType gives "AutoGenQuery_output".
		String docEle = docType;
		if(processPrimary) { 
			xsl.append("<?xml version=\"1.0\"?>");
			xsl.append("\n<xsl:stylesheet xmlns:xsl=\"http://www.w3.org/XSL/Transform/1.0\">");
			xsl.append("\n<xsl:output xml-declaration=\"yes\" indent=\"yes\" encoding=\"ISO-8859-2\" />");
			xsl.append("\n<xsl:template match=\"/\">");
			if(docEle != null && docEle.length() >= 1)
				docEle = docType + "s";
			else
				docEle = "AutoGenQuery_output";
		
			xsl.append("\n<xsl:element name='" + docEle + "'>");	 
		}
		
		xsl.append("\n<xsl:for-each select=\"");
		TableMap pTbl = getPrimaryTableMap();
		// The outermost call selects absolutely, from docType down to the primary table. Nested
		// calls run inside the parent's for-each context, so they select by their primary table
		// name alone.
		if(processPrimary)
			xsl.append(docType + "/" +  getTablePathToPrimary(pTbl) + "\">");
		else
			xsl.append(pTbl.getName() + "\">");
		
		xsl.append("\n<xsl:element name=\"" + getName()+"\">");		
		
		// Each mapped column becomes an element named after its property. Primary-table columns
		// are selected by column name; columns from other tables use "./TABLE/COL". Example:
		// primary ORDERS and column QTY in ITEMS give "./ITEMS/QTY".
		Enumeration cols = getMappedColumns().elements();
		while(cols.hasMoreElements()) {
			xsl.append("\n<xsl:element name=\"");		
			Column col = (Column)cols.nextElement();
			xsl.append(col.getMappedTo() + "\">");
			
			TableMap colTbl = (TableMap)col.getOwner();
			// A column without an owning table is logged under the key cantGetMap with its name
			// and gets no value-of.
			if(colTbl == null) {
				m_logger.info("cantGetMap", col.getName());
				continue;
			}
			String selStr = col.getName();
			if(!pTbl.equals(colTbl)) 
				selStr = "./" + colTbl.getName() + "/" + col.getName();

			xsl.append("<xsl:value-of select=\"" + selStr + "\"/>" );
			xsl.append("</xsl:element>");			
		}		
		Enumeration entities = m_entities.elements();
		while(entities.hasMoreElements()) {
			BeanEntity e = (BeanEntity)entities.nextElement();			
			// Children are generated with processPrimary false, so their for-each blocks nest
			// inside this entity's element.
			xsl.append(e.getXSL(docType, false));
		}	
		xsl.append("\n</xsl:element>");
		
		xsl.append("\n</xsl:for-each>");
		
		if(processPrimary) {	
			xsl.append("\n</xsl:element>");
			xsl.append("\n</xsl:template>");

			xsl.append("\n</xsl:stylesheet>");
		}
		return xsl.toString();
	}
	
	/**
	 * Calls getInputMaps before registering and ignores its return value; an existing filter with
	 * the same name is replaced.
	 */
	public DBFilterMap addDBFilterMap(String name, String fClause, boolean isMethod) {
		DBFilterMap fMap = new DBFilterMap(this, name, fClause, isMethod);
		fMap.getInputMaps();
		m_dbFilterMaps.put(name, fMap);
		return fMap;
	}
	
	public DBFilterMap addDBFilterMap(String name, String fClause) {
		DBFilterMap fMap = new DBFilterMap(this, name, fClause); 
		fMap.getInputMaps();
		m_dbFilterMaps.put(name, fMap);
		return fMap;
	}
	
	/**
	 * ANDs each table map's key-column filter into one clause and records each key column as
	 * "TABLE_COL" mapped to its property. Filter inputs with matching names then get that property
	 * as mappedTo. Example: table A with key ID mapped to "id" stores "A_ID" to "id", and an input
	 * named A_ID gets mappedTo "id". With no table maps the clause is empty. The map is stored as
	 * "ByPrimaryKeys", replacing any earlier one.
	 */
	public DBFilterMap createDefaultDBFilterMap() {
		String clause = "";
		Enumeration en = m_tableMaps.elements();
		Hashtable keyMap = new Hashtable();
		while(en.hasMoreElements()) {
			TableMap tMap = (TableMap)en.nextElement();
			// The separator goes before every table's filter except the first, so the clause never
			// starts or ends with AND.
			if(clause.length() > 0)
				clause += " AND ";
			Vector cols = tMap.getKeyColVector();
			Enumeration cList = cols.elements();
			while(cList.hasMoreElements()) {
				Column col = (Column)cList.nextElement();
				keyMap.put(((TableMap)col.getOwner()).getName() + '_' + col.getName(), col.getMappedTo());
			}
			clause += tMap.getKeyColFilter();
		}	

		DBFilterMap fMap = new DBFilterMap(this, "ByPrimaryKeys", clause);
		Vector inputs = fMap.getInputMaps();
		en = inputs.elements();
		while(en.hasMoreElements()) {
			Input in = (Input)en.nextElement();
			String mappedTo = (String)keyMap.get(in.getName());
			if(mappedTo != null)
				in.setMappedTo(mappedTo);
		}
		m_dbFilterMaps.put(fMap.getName(), fMap);
		return fMap;		
	}
	
	/**
	 * Removes by name from the collection matching the map's type: table maps by getTableMapName,
	 * the others by getName. Returns true whenever the type matches, even if nothing was stored
	 * under that name, and false for any other AMap type.
	 */
	public boolean removeMap(AMap map) {
		if(map instanceof TableMap) {
			String tMapName = ((TableMap)map).getTableMapName();
			m_tableMaps.remove(tMapName);
			return true;
		}
		
		if(map instanceof SIMMap) {
			m_simMaps.remove(((SIMMap)map).getName());
			return true;
		}
		if(map instanceof DBFilterMap) {
			m_dbFilterMaps.remove(((DBFilterMap)map).getName());
			return true;
		}
		if(map instanceof SIMFilterMap) {
			m_simFilterMaps.remove(((SIMFilterMap)map).getName());
			return true;
		}
		return false;		
	}
}
