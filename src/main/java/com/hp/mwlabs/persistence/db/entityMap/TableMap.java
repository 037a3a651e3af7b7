/*
 * Describes one database table in a mapping: datasource, catalog, schema, a join clause with an
 * outer-join flag, and an ordered list of Column maps, plus the input maps inherited from AMap. It
 * round-trips through XML: getXML writes DataSource, Catalog, Schema, JoinClause and Column
 * elements, and initTableMapFromDescriptor reads them back. addColumnMap keeps column names
 * unique. Columns are looked up by name or by mapped-to value, and key columns feed
 * getKeyColFilter and getKeyColVector.
 */
package com.hp.mwlabs.persistence.db.entityMap;

import com.hp.mw.common.xml.DomUtils;
import com.hp.mwlabs.persistence.db.dataobject.XMLFormatUtils;

import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * 
 * Represents a TableMap in an Xtract mapping.
 */
public class TableMap extends AMap {

    public static final String SELECT_LIST_POSITION = "SelectListPosition";
    public static final String ORDINAL_POSITION = "ORDINAL_POSITION";
    public static final String IS_A = "TableMap";
    
    protected String m_datasource;
    protected String m_catalog;
    protected String m_schema;
    protected Vector m_colMaps;
    protected String m_joinClause;
    /**
     * resetTableMap does not touch this flag, so it keeps false from this initializer until a
     * constructor, the setter or a JoinClause element sets it.
     */
    protected boolean m_useOuterJoin = false;
    
    protected void resetTableMap() {
        m_datasource = "";
        m_catalog = "";
        m_schema = "";
        m_colMaps = new Vector();
        m_joinClause = "";
    }

    public TableMap() {
        super();
        setIsA(IS_A);
        resetTableMap();
    }

    public TableMap( TableMap srcMap ) {
        this( srcMap.m_owner, srcMap );
    }
    
    /**
     * Each Column is rebuilt through new Column(this, ...), so the copies are owned by this table
     * rather than by the source.
     */
    public TableMap( Object owner, TableMap srcMap ) {
        super( owner, srcMap );
        setIsA(IS_A);
        resetTableMap();
        m_datasource = new String( srcMap.m_datasource );
        m_catalog = new String( srcMap.m_catalog );
        m_schema = new String( srcMap.m_schema );
        m_joinClause = new String( srcMap.m_joinClause );
        m_useOuterJoin = srcMap.m_useOuterJoin;
        
        int iCount = srcMap.m_colMaps.size();
        for ( int i=0; i<iCount; i++ ) {
            m_colMaps.addElement( new Column( this, (Column)srcMap.m_colMaps.elementAt(i) ));
        }
    }
    
    /**
     * Full form; the shorter constructors below chain to it, defaulting every missing string to ""
     * and the outer-join flag to false.
     */
    public TableMap(Object owner, String name, String datasource, String catalog,
            String schema, String joinClause, boolean useOuterJoin) {
        super(owner, IS_A, name);
        resetTableMap();
        m_datasource = datasource;
        m_catalog = catalog;
        m_schema = schema;
        m_joinClause = joinClause;
        m_useOuterJoin = useOuterJoin;
    }
    
    public TableMap(Object owner, String name, String datasource, String catalog,
            String schema, String joinClause) {
        this( owner, name, datasource, catalog, schema, joinClause, false );
    }
    
    public TableMap(Object owner, String name, String datasource, String catalog,
            String schema) {
        this( owner, name, datasource, catalog, schema, "" );
    }

    public TableMap(Object owner, String name, String datasource, String catalog) {
        this( owner, name, datasource, catalog, "" );
    }

    public TableMap(Object owner, String name, String datasource) {
        this( owner, name, datasource, "", "" );
    }

    public TableMap(Object owner, String name) {
        this( owner, name, "", "", "" );
    }
    
    public TableMap(Object owner, Node node) throws XtractException {
        super(owner, node);
        setIsA(IS_A);
        resetTableMap();
        initTableMapFromDescriptor(owner, node);
    }

    /**
     * Joins datasource, catalog and table name with underscores. For example, datasource "ds",
     * catalog "cat" and name "T" give "ds_cat_T", and an empty catalog still leaves its separator,
     * as in "ds__T".
     */
    public String getTableMapName( )   {
        return m_datasource + "_" + m_catalog + "_" + m_name;
    }
    
    public Vector getColumnMaps()    {
        return m_colMaps;
    }
    
    /**
     * A column whose name matches an existing one replaces it at the same position, which keeps
     * column order; otherwise it is appended. Either way the column's owner becomes this table.
     */
    public void addColumnMap( Column col )    {
        if ( col == null ) 
            return;
        col.setOwner( this );
        
        int index = -1;
        if ( (index = findColumnIndexByColumn( col.getName() ) ) >= 0 )
            m_colMaps.setElementAt( col, index );
        else
            m_colMaps.addElement( col );
    }
    
    /**
     * Removes the Column reference from the Vector of Columns belonging
     * to this TableMap.
     * @param col  The Column that will be removed from this TableMap
     */
    public void removeColumnMap( Column col ) {
        if ( col == null )
            return;
        Enumeration en = m_colMaps.elements();
        while ( en.hasMoreElements() ) {
            Column tCol = (Column)en.nextElement();
            if ( tCol.getName().equals( col.getName()))
                m_colMaps.removeElement( tCol );
        }
    }
    
    /**
     * Returns the first position whose column name equals columnName, or -1; columnName must not
     * be null.
     */
    protected int findColumnIndexByColumn( String columnName ) {
        int size = m_colMaps.size();
        for ( int i=0; i<size; i++ ) {
            Column col = (Column)m_colMaps.elementAt(i);
            if ( columnName.equals(col.getName())) 
                return i;            
        }
        return -1;
    }

    /**
     * Returns null unless tableName equals this table's name; otherwise it returns the first
     * column with the given name.
     */
    public Column findColumnMapByColumn(String catalog, String tableName, String columnName) {
        if ( !getName().equals(tableName))
            return null;
        Enumeration enumeration = m_colMaps.elements();
        while (enumeration.hasMoreElements()) {
            Column col = (Column) enumeration.nextElement();
            if (columnName.equals(col.getName()))
                return col;
        }
        return null;
    }

    /**
     * Matches on the mapped-to value, which must be non-null; the first match wins.
     */
    public Column findColumnMapByMappedTo(String mappedTo) {
        Enumeration enumeration = m_colMaps.elements();
        while (enumeration.hasMoreElements()) {
            Column col = (Column) enumeration.nextElement();
            if (mappedTo.equals(col.getMappedTo()))
                return col;
        }
        return null;
    }
    
    /**
     * Ordering uses each column's SelectListPosition metadata. Positions that are missing, not
     * numeric, negative, or not below the column count are skipped, and a later column at the same
     * position overwrites an earlier one. For example, A at "1", B at "0" and C without a position
     * give [B, A], with C left out. An unfilled gap stays null.
     */
    public Vector getColumnOrder( ) {
        // order by select list position; original order is the fallback
        Vector nVec = new Vector(m_colMaps.size());
        Vector origOrder = new Vector(m_colMaps.size());

        Enumeration en = m_colMaps.elements();
        while (en.hasMoreElements()) {
            Column col = (Column) en.nextElement();
            origOrder.addElement(col.getName());
            String pos = col.getMetaData(TableMap.SELECT_LIST_POSITION);
            int index = -1;
            try {
                // A missing position also lands in the catch, because parseInt(null) throws
                // NumberFormatException.
                index = Integer.parseInt(pos);
            } catch (NumberFormatException n) {
                continue;
            }
            if (index < 0 || index >= m_colMaps.size())
                continue;
            // Grows the vector so that setElementAt at this index is in range; it never shrinks.
            if (index >= nVec.size())
                nVec.setSize(index + 1);
            nVec.setElementAt(col.getName(), index);
        }
        if (nVec.size() < 1)
            return origOrder;
        return nVec;
    }
        
    public void setDatasource(String datasource) {
        m_datasource = datasource;
    }

    public String getDatasource() {
        return m_datasource;
    }

    public void setCatalog(String catalog) {
        m_catalog = catalog;
    }

    public String getCatalog() {
        return m_catalog;
    }

    public void setSchema(String schema) {
        m_schema = schema;
    }

    public String getSchema() {
        return m_schema;
    }

    public void setJoinClause(String clause) {
        m_joinClause = clause;
    }

    public String getJoinClause() {
        return m_joinClause;
    }

    public void setUseOuterJoin( boolean val ) {
        m_useOuterJoin = val;
    }
    
    public boolean getUseOuterJoin() {
        return m_useOuterJoin;
    }
    
    /**
     * Element text is escaped. useOuterJoin is written as 'True' or 'False', which the reader
     * accepts case-insensitively.
     */
    public String getXML(int indent) {
        StringBuffer xml = new StringBuffer();
        xml.append(super.getBeginTag(indent));

        xml.append( " >\n" );
        
        // input maps
        if ( m_inputMaps != null ) {
            int len = m_inputMaps.size();
            for ( int i = 0; i<len; i++ )
            {
                Input aMap = (Input) m_inputMaps.elementAt(i);
                xml.append(aMap.getXML(indent+1));
            }
        }

        XMLFormatUtils.indent(xml, indent + 1);
        xml.append( "<DataSource>" );
        xml.append( DomUtils.escapeXMLCharacters( m_datasource ) );
        xml.append( "</DataSource>\n" );

        XMLFormatUtils.indent(xml, indent + 1);
        xml.append( "<Catalog>" );
        xml.append( DomUtils.escapeXMLCharacters( m_catalog ) );
        xml.append( "</Catalog>\n" );

        XMLFormatUtils.indent(xml, indent + 1);
        xml.append( "<Schema>" );
        xml.append( DomUtils.escapeXMLCharacters( m_schema ) );
        xml.append( "</Schema>\n" );

        XMLFormatUtils.indent( xml, indent + 1 );
        xml.append( "<JoinClause " );
        if( m_useOuterJoin )
            xml.append("useOuterJoin='True'>");
        else
            xml.append("useOuterJoin='False'>");
        xml.append( DomUtils.escapeXMLCharacters( m_joinClause ) );
        xml.append( "</JoinClause>\n" );

        // columns
        int len = m_colMaps.size();
        for ( int i = 0; i<len; i++ )
        {
            Column aMap = (Column) m_colMaps.elementAt(i);
            xml.append(aMap.getXML(indent+1));
        }

        xml.append(super.getEndTag(indent));

        return xml.toString();
    }

    /**
     * Each absent child element leaves its field at the reset value, and useOuterJoin changes only
     * when a JoinClause is present. Columns are appended in document order, each with this table
     * as owner, without the duplicate-name check that addColumnMap applies.
     */
    protected void initTableMapFromDescriptor(Object owner, Node node)
            throws XtractException {

        Node aNode = DomUtils.getFirstChildElementByTagName(node, "DataSource");
        if (aNode != null)
            m_datasource = DomUtils.getNodeText(aNode);

        aNode = DomUtils.getFirstChildElementByTagName(node, "Catalog");
        if (aNode != null)
            m_catalog = DomUtils.getNodeText(aNode);

        aNode = DomUtils.getFirstChildElementByTagName(node, "Schema");
        if (aNode != null)
            m_schema = DomUtils.getNodeText(aNode);

        aNode = DomUtils.getFirstChildElementByTagName(node, "JoinClause");
        if (aNode != null) {
            m_joinClause = DomUtils.getNodeText(aNode);
            String oJoinStr = DomUtils.getAttributeValue(aNode, "useOuterJoin");
            if (oJoinStr != null && oJoinStr.equalsIgnoreCase("true")) {
                m_useOuterJoin = true;
            } else {
                m_useOuterJoin = false;
            }
        }

        // columns
        for ( Enumeration nodes = DomUtils.getChildrenWithTagName(node, "Column"); nodes.hasMoreElements(); ) {
            aNode = (Node) nodes.nextElement();
            m_colMaps.addElement( new Column( this, aNode ));
        }
    }

    /**
     * Joins the DSQL-style argument of each key column with " AND ", skipping empty arguments. For
     * example, key columns giving "x" and "y" produce "x AND y"; with no key columns the result is
     * "".
     */
    public String getKeyColFilter( ) {
        String clause = "";
        
        // columns
        int len = m_colMaps.size();
        for ( int i = 0; i<len; i++ ) {
            Column aMap = (Column) m_colMaps.elementAt(i);
            // getIsKey may latch a column as a key from its metadata.
            if ( aMap.getIsKey() ) {
                String arg = aMap.getDSQLStyleArg();
                if ( arg.length() > 0 ) {
                    if ( clause.length() > 0 ) {
                        clause = clause + " AND " + arg;
                    }
                    else {
                        clause = clause  + arg;
                    }
                }
            }
        }

        return clause;
    }

    /**
     * Returns key columns in list order; the vector holds the same Column objects, not copies.
     */
    public Vector getKeyColVector() {
        Vector rVec = new Vector();

        // columns
        int len = m_colMaps.size();
        for (int i = 0; i < len; i++) {
            Column aMap = (Column) m_colMaps.elementAt(i);
            if (aMap.getIsKey()) {
                rVec.addElement(aMap);
            }
        }

        return rVec;
    }
}
