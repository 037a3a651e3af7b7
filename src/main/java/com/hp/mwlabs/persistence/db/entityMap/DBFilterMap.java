/*
 * Describes a named database filter: a filter clause, an optional order-by clause and flags that
 * steer automatically generated queries, all read from and written back to the XML descriptor.
 * initFilterObj parses the clause into a RelDbObjFilter and tags each filter argument with key and
 * mappedTo metadata taken from the matching Input. It adds an Input for each argument that has
 * none, and derives a second, column-level filter in which generated argument names are replaced
 * by database column names. getInputMaps, getFilterObject and getColFilterObject each run
 * initFilterObj first, so every call reparses the current clause.
 */
package com.hp.mwlabs.persistence.db.entityMap;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.common.xml.DomUtils;
import com.hp.mwlabs.persistence.db.dataobject.DataObjArgs;
import com.hp.mwlabs.persistence.db.dataobject.IDataObjArg;
import com.hp.mwlabs.persistence.db.dataobject.XMLFormatUtils;
import com.hp.mwlabs.persistence.db.filter.IDataObjFilter;
import com.hp.mwlabs.persistence.db.filter.RelDbObjFilter;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Node;

public class DBFilterMap extends FilterMap {
    //Fields
    protected static Logger m_logger = LogChannelFactory.getChannel("persistenceEngine").getLogger();
    /**
     * Resolved during static initialisation through classForName and cached in dbFilterMapClass,
     * which has no initializer of its own and so keeps the cached value. The class name serves as
     * the ResourceManager key for this class's messages.
     */
    private static final String CLASS = ((DBFilterMap.dbFilterMapClass == null) ? (DBFilterMap.dbFilterMapClass = classForName("com.hp.mwlabs.persistence.db.entityMap.DBFilterMap")) : DBFilterMap.dbFilterMapClass)
     .getName();
    public static final String IS_A = "DBFilterMap";
    public static final String DEFAULT_FILTER = "ByPrimaryKeys";
    /**
     * Metadata key on an Input that holds the database column name substituted for generated
     * argument names.
     */
    public static final String DBCOLNAME = "DatabaseColumn";
    public static final String SELECT_ALL_LIST = "AllColumns";
    public static final String SELECT_ALL_KEYS_LIST = "KeyColumnsFromAllTables";
    public static final String SELECT_PRIMARY_TBL_KEYS_LIST = "KeyColumnsFromPrimary";    

    /**
     * Raw clause as persisted; only initFilterObj parses it.
     */
    protected String m_filterClause;
    protected String m_colFilterClause;
    protected boolean m_userModified = false;
    protected String m_orderByClause;
    //flag values needed for query processing
    protected String m_selList = SELECT_ALL_LIST;//all columns list
    protected boolean m_distinct = false;
    protected boolean m_useCountStar = false;
    protected boolean m_selAll = false;    

    RelDbObjFilter m_filterObj; //not persisted!!
    RelDbObjFilter m_colFilterObj; //not persisted!!
    boolean m_isMethod = false;
    static Class dbFilterMapClass;

    //Methods
    protected void resetDBFilterMap()
    {
        // Runs in every constructor after the superclass constructor has finished. It leaves
        // clause and order-by empty rather than null until the caller or the descriptor supplies
        // them.
        m_filterClause = "";
        m_orderByClause = "";
        m_filterObj = null;
        m_isMethod = false;
    }

    public DBFilterMap()
    {
        super();

        setIsA(IS_A);

        resetDBFilterMap();
    }

    public DBFilterMap(DBFilterMap srcMap)
    {
        this(srcMap.m_owner, srcMap);
    }

    /**
     * Only the filter clause and the isMethod flag are taken from srcMap; the order-by clause and
     * the query flags start at their defaults. The clause is copied with new String, so srcMap's
     * clause must not be null.
     */
    public DBFilterMap(Object owner, DBFilterMap srcMap)
    {
        super(owner, srcMap);

        setIsA(IS_A);

        resetDBFilterMap();

        m_filterClause = new String(srcMap.m_filterClause);
        m_isMethod = srcMap.m_isMethod;
    }

    public DBFilterMap(Object owner, String name, String filterClause, boolean isMethod)
    {
        super(owner, IS_A, name);

        resetDBFilterMap();

        m_filterClause = filterClause;
        m_isMethod = isMethod;
    }

    public DBFilterMap(Object owner, String name, String filterClause)
    {
        this(owner, name, filterClause, false);
    }

    /**
     * FilterMap's constructor has already read the stylesheet, translator and usedocdir attributes
     * from node. The reset clears this class's fields before the descriptor fills them.
     */
    public DBFilterMap(Object owner, Node node) throws XtractException {
        super(owner, node);

        setIsA(IS_A);

        resetDBFilterMap();

        initDBFilterMapFromDescriptor(owner, node);
    }

    /**
        Initializes the filter object first, which adds an input map for each
        filter argument that has none yet, then returns the input maps.
    */
    public Vector getInputMaps()
    { 
        initFilterObj();

        return m_inputMaps;
    }

    /**
     * Linear scan that returns the first input whose name equals name; name must not be null
     * because equals is called on it. It does not trigger initFilterObj, so inputs for new clause
     * arguments are absent until that runs.
     */
    public Input findInputByName(String name)
    {
        for(Enumeration en=m_inputMaps.elements();en.hasMoreElements();)
        {
            Input in = (Input)en.nextElement();
            if(name.equals(in.getName()))
                return in;
        }
        return null;
    }

    public void setOrderByClause(String clause)
    {
        m_orderByClause = clause;    
    }

    public String getOrderByClause()
    {
        return m_orderByClause;
    }

    public boolean getUserModified()
    {
        return m_userModified;
    }

    public void setUserModified(boolean flag)
    {
        m_userModified = flag;
    }
    //flags for automatically generated queries
    public void setSelectListType(String type) {
    	m_selList = type;
    }
    public String getSelectListType() {
    	return m_selList;
    }
    public void setUseDistinct(boolean val) {
    	m_distinct = val;
    }
    public boolean getUseDistinct() {
    	return m_distinct;
    }
    public void setSelectAll(boolean val) {
    	m_selAll = val;
    }
    public boolean getSelectAll() {
    	return m_selAll;
    }
    public void setUseCountStar(boolean val) {
    	m_useCountStar = val;
    }
    public boolean getUseCountStar() {
    	return m_useCountStar;
    }    
    public void setFilterClause(String filterClause)
    {
        m_filterClause = filterClause;
    }

    /**
     * A null clause throws RuntimeException. An empty clause clears both filter objects and returns
     * early. Every other call parses the clause again.
     */
    public void initFilterObj()
    {
        String msg = "";
    	if(m_filterClause == null)
    	{    
    	    m_logger.info("emptyFilterClause");
			throw new RuntimeException( ResourceManager.getString( CLASS, "emptyFilterClause" ) );    	    
		}
        
        if(m_filterClause.length() < 1)
        {
            m_filterObj = null;
            m_colFilterObj = null;
            return;
        }

        // Parsing the clause yields its argument list; the clause text read back from the filter
        // is the starting point for the column-level clause.
        m_filterObj = new RelDbObjFilter(getName(), 0, m_filterClause);
        if(m_filterObj == null)
        {
            m_logger.info("cantCreateFilterObject");
			throw new RuntimeException( ResourceManager.getString( CLASS, "cantCreateFilterObject" ) );        
		}
        
        DataObjArgs args = m_filterObj.getFilterArgs();
        String cl = m_filterObj.getFilterClause();
        Enumeration enumeration = args.elements();
        
        // Maps each database column name substituted into the clause, and each ordinary argument
        // name, to the mappedTo value of its input.
        Hashtable nMap = new Hashtable();
        while(enumeration.hasMoreElements())
        {
            IDataObjArg arg = (IDataObjArg)enumeration.nextElement();

            // Snapshot of the argument's metadata, used only when a new Input has to be created
            // for it.
            Hashtable mItems = new Hashtable();
            Enumeration men = arg.getMetaData();
            while(men.hasMoreElements())
            {
                String mName = (String)men.nextElement();
                String mVal = arg.getMetaData(mName);
                mItems.put(mName, mVal);
            }

            // A matching Input decides the argument's "Is Key?" metadata and its mappedTo; a null
            // mappedTo is stored as an empty string.
            Input in = findInputMap(arg.getName());
            if(in != null)
            {
                if(in.getIsKey())
                    arg.setMetaData("Is Key?", "True");
                else
                    arg.setMetaData("Is Key?", "False");

                String mappedTo = in.getMappedTo();
                if(mappedTo == null)
                    mappedTo = "";

                //an argument name containing a forward slash was generated
                //automatically; it is replaced in the clause by the
                //database column name of its input map
                String aName = arg.getName();
                
                if(aName.indexOf('/') >= 0)
                {
                    String nArgName = in.getMetaData(DBCOLNAME);
                    // Only the first occurrence is replaced. With the argument Order/id and
                    // DatabaseColumn metadata ORDER_ID, a clause holding Order/id twice gets
                    // ORDER_ID in the first place only, and nMap gains ORDER_ID mapped to the
                    // input's mappedTo.
                    int index = cl.indexOf(aName);
                    if(index >= 0)
                    {
                        String nCl = cl.substring(0, index);
                        nCl = nCl + nArgName;
                        nCl = nCl + cl.substring(index+aName.length());
                        cl = nCl;
                    }
                    
                    nMap.put(nArgName, mappedTo);
                }
                else
                    nMap.put(aName, mappedTo);
                arg.setMetaData("mappedTo", mappedTo);
            }
            else
            {
                // The new Input is not a key, has an empty mappedTo and carries the argument's
                // metadata; this argument gets no mappedTo metadata on this pass.
                m_inputMaps.addElement(new Input(this, arg.getName(), false, "", mItems));
            }
        }

        // If a replacement changed the clause, the column filter is parsed from the rewritten text
        // and its arguments take their mappedTo from nMap, getting null for names nMap lacks.
        // Otherwise both fields refer to the same filter object.
        if(!cl.equals(m_filterObj.getFilterClause()))
        {
            m_colFilterObj = new RelDbObjFilter(getName(), 0, cl);
            if(m_colFilterObj == null)
            {
                m_logger.info("cantCreateFilterObject");
    			throw new RuntimeException( ResourceManager.getString( CLASS, "cantCreateFilterObject" ) );            
    		}
            
            DataObjArgs cargs = m_colFilterObj.getFilterArgs();
	        enumeration = cargs.elements();
    	    while(enumeration.hasMoreElements())
        	{
	            IDataObjArg arg = (IDataObjArg)enumeration.nextElement();
	            arg.setMetaData("mappedTo", (String)nMap.get(arg.getName()));
			}
        }
        else
            m_colFilterObj = m_filterObj;
    }

    /**
     * Returns the filter parsed from the clause as written, or null for an empty clause.
     */
    public IDataObjFilter getFilterObject()
    {
        initFilterObj();

        return m_filterObj;
    }

    /**
     * Returns the filter whose arguments use database column names; it is the same object
     * getFilterObject returns when no generated name was replaced.
     */
    public IDataObjFilter getColFilterObject()
    {
        initFilterObj();

        return m_colFilterObj;
    }


    public String getFilterClause()
    {
        return m_filterClause;
    }

    public boolean getIsMethod()
    {
        return m_isMethod;
    }

    public void setIsMethod(boolean isMethod)
    {
        m_isMethod = isMethod;
    }

    /**
     * Builds on FilterMap's unclosed begin tag, appending this class's flags as "true" or "false"
     * before closing it. The FilterClause element is always written and the OrderByClause element
     * only when non-empty. The input maps follow as they currently stand, since initFilterObj is
     * not called here.
     */
    public String getXML(int indent)
    {
        StringBuffer xml = new StringBuffer();

        xml.append(super.getBeginTag(indent)); 
       if (m_isMethod)
           XMLFormatUtils.appendAttribute(xml, "isMethod", "true");
       else
           XMLFormatUtils.appendAttribute(xml, "isMethod", "false");
        if (m_userModified)
            XMLFormatUtils.appendAttribute(xml, "userModified", "true");
        else
            XMLFormatUtils.appendAttribute(xml, "userModified", "false");
        // A null or empty select-list type is normalised in the field itself, not only in the
        // output.
        if(m_selList == null || m_selList.length()<1)
        	m_selList = SELECT_ALL_LIST;
        XMLFormatUtils.appendAttribute(xml, "selectListType", m_selList);
        if(m_distinct)
        	XMLFormatUtils.appendAttribute(xml, "useDistinct", "true");
        else
        	XMLFormatUtils.appendAttribute(xml, "useDistinct", "false");
        if(m_useCountStar)
        	XMLFormatUtils.appendAttribute(xml, "useCountStar", "true");
        else
        	XMLFormatUtils.appendAttribute(xml, "useCountStar", "false");
        if(m_selAll)
        	XMLFormatUtils.appendAttribute(xml, "selectAll", "true");
        else
			XMLFormatUtils.appendAttribute(xml, "selectAll", "false");
        			        
        xml.append(" >\n");

        XMLFormatUtils.indent(xml, indent+2);
        xml.append("<FilterClause>");
        xml.append(DomUtils.escapeXMLCharacters(m_filterClause)); 
        xml.append("</FilterClause>\n");

        if(m_orderByClause != null && m_orderByClause.length() > 0)
        {
            XMLFormatUtils.indent(xml, indent+2);
            xml.append("<OrderByClause>");
            xml.append(DomUtils.escapeXMLCharacters(m_orderByClause)); 
            xml.append("</OrderByClause>\n");
        }
            
        xml.append(super.getInputMapsXML(indent));

        xml.append(super.getEndTag(indent)); 

        return xml.toString();
    }

    /**
     * Child elements are read from m_node while attributes come from the node argument. Each
     * boolean attribute becomes true only when its value is "true" ignoring case; any other value
     * gives false.
     */
    public void initDBFilterMapFromDescriptor(Object owner, Node node) throws XtractException {

        Node aNode = DomUtils.getFirstChildElementByTagName(m_node, "FilterClause");
        if(aNode != null)
        {
            String fClause = DomUtils.getNodeText(aNode);
            // The clause is unescaped here because getXML escapes it on output.
            setFilterClause(DomUtils.unescapeXMLCharacters(fClause));
        }

        aNode = DomUtils.getFirstChildElementByTagName(m_node, "OrderByClause");
        if(aNode != null)
        {
            String fClause = DomUtils.getNodeText(aNode);
            setOrderByClause(DomUtils.unescapeXMLCharacters(fClause));
        }

        String isMethod = DomUtils.getAttributeValue(node, "isMethod");
        if(isMethod.equalsIgnoreCase("true"))
            m_isMethod = true;
        else
            m_isMethod = false;

        String userModified = DomUtils.getAttributeValue(node, "userModified");
        if(userModified.equalsIgnoreCase("true"))
            m_userModified = true;
        else
            m_userModified = false;
        
        // Only the two key-list types are recognised, ignoring case; every other value becomes
        // SELECT_ALL_LIST.
        String selListType = DomUtils.getAttributeValue(node, "selectListType");
        if(selListType.equalsIgnoreCase(SELECT_ALL_KEYS_LIST))
            m_selList = SELECT_ALL_KEYS_LIST;
        else if(selListType.equalsIgnoreCase(SELECT_PRIMARY_TBL_KEYS_LIST))
            m_selList = SELECT_PRIMARY_TBL_KEYS_LIST;	            
        else
            m_selList = SELECT_ALL_LIST;
        
        String isDistinct = DomUtils.getAttributeValue(node, "useDistinct");
        if(isDistinct.equalsIgnoreCase("true"))
            m_distinct = true;
        else
            m_distinct = false;        
  
        String useCountStar = DomUtils.getAttributeValue(node, "useCountStar");
        if(useCountStar.equalsIgnoreCase("true"))
            m_useCountStar = true;
        else
            m_useCountStar = false;     
        
        String selAll = DomUtils.getAttributeValue(node, "selectAll");
        if(selAll.equalsIgnoreCase("true"))
            m_selAll = true;
        else
            m_selAll = false;          
    }
    
    /**
     * Turns ClassNotFoundException into NoClassDefFoundError, so the static initializer of CLASS
     * needs no checked-exception handling.
     */
    static Class classForName(String className)
    {
        try {
            return Class.forName(className);
        } catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }   
}
