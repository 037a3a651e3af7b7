/*
 * Holds an ordered list of IDataObjArg on top of Vector that writes itself as an Arguments XML
 * element and can be filled from one. getXMLVersion asks each argument for its own element and,
 * when an argument's javaClass is "DataObjArgs" and its value is a DataObjArgs, writes that nested
 * list right after it. init turns child elements, with their name, javaClass, value and valueCode
 * attributes and MetaDataItems children, into new DataObjArg objects and appends them to whatever
 * the list already holds.
 */
package com.hp.mwlabs.persistence.db.dataobject;

import com.hp.mw.common.xml.DomUtils;

import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Element;

/**
* This class contains a list of data object arguments
*/

public class DataObjArgs extends Vector implements IXMLFormatConstants {
    public final static String ARGUMENTS = "Arguments";
    
    public IDataObjArg getArg(int index) {
	return (IDataObjArg)elementAt(index);
    }
    
    /**
     * Linear search that returns the first entry whose name equals argName, or null; null entries
     * are skipped, and a null argName throws NullPointerException once a non-null entry is
     * reached.
     */
    public IDataObjArg getArg(String argName) {
        int             aCount = this.size();
        IDataObjArg     aArg  = null;
        for (int i = 0; i < aCount; i++ ) {
            aArg = (IDataObjArg)this.elementAt(i);
            if ((aArg != null) && (argName.equals(aArg.getName()))) {
                return aArg;
            }
        }
        return null;
    }

    public void  addArg( IDataObjArg arg ) {
	addElement(arg);
    }

    public String getXMLVersion(boolean inclVersionStr, int indent) {
	StringBuffer xml;
	if (inclVersionStr == true) {
	    xml = new StringBuffer("<?xml version=\"1.0\"?>\n");
	} else {
	    xml = new StringBuffer();
	}
	Enumeration e;
	IDataObjArg arg;
        XMLFormatUtils.indent(xml, indent+1);        
	xml.append(XMLFormatUtils.makeStartTag(ARGUMENTS)+"\n");
	
	for (e = elements(); e.hasMoreElements();) {		
	    arg = (IDataObjArg)e.nextElement();
	    // Arguments are written without the XML declaration, which appears only once at the
	    // top. With indent 0, Arguments sits at level 1 and each argument element at level 2.
	    xml.append(arg.getXMLVersion(false, indent+1));
	    
	    /*===============================================================
	      If this argument holds a DataObjArgs, its nested arguments are
	      written out as well.
	      ==============================================================*/
						
	    if (arg.getJavaClass().compareTo("DataObjArgs") == 0
		&& arg.getValue() instanceof DataObjArgs) {
		// The nested list is written after the argument that holds it, as a sibling rather than
		// inside it; with indent 0 its Arguments element sits at level 2 and its own arguments at
		// level 3.
		DataObjArgs iArgs = (DataObjArgs)arg.getValue();
		xml.append(iArgs.getXMLVersion(false, indent+1));
	    }
	}
        XMLFormatUtils.indent(xml, indent+1);        
	xml.append(XMLFormatUtils.makeEndTag(ARGUMENTS)+"\n");
	
	return(xml.toString());
    }

    /**
     * Returns false only for a null element and true otherwise, even when no argument was read.
     * Children without a non-empty name are skipped. Each argument is built with the
     * three-argument DataObjArg constructor, so reading also sets DataObjInOut.IS_A.
     */
    public boolean init(Element argsEle) {
        if( argsEle == null ) 
            return(false);
        
        Vector argVector = DomUtils.getChildElements(argsEle);
        int aCount = argVector.size();
        for( int i=0; i<aCount; i++ ) {
            Element argEle = (Element)argVector.elementAt(i);
            if( argEle != null ) {
                String  name = DomUtils.getAttributeValue(argEle, "name");
                if( (name == null) || (name.length()<1) )
                    continue;
                String  javaClass = DomUtils.getAttributeValue(argEle, "javaClass");
                String  value = DomUtils.getAttributeValue(argEle, "value");
                String  valueCode = DomUtils.getAttributeValue(argEle, "valueCode");
                
                IDataObjArg arg = new DataObjArg(name, javaClass, value);
                arg.setValueCode(valueCode);
                
                // Only the first MetaDataItems element DomUtils finds is read. Items without a
                // name are dropped, and the rest go to setMetaData in document order.
                Element metaListEle = DomUtils.getFirstElementByTagName(argEle, "MetaDataItems");
                if( metaListEle != null ) {
                    Vector  mItems = DomUtils.getChildElements(metaListEle);
                    int     mCount = mItems.size();
                    for( int m=0; m<mCount; m++ ) {
                        Element mItem = (Element)mItems.elementAt(m);
                        if( mItem != null ) {
                            String mname = DomUtils.getAttributeValue( mItem, "name" );
                            if( (mname == null) || (mname.length() < 1) )
                                continue;
                            String val = DomUtils.getAttributeValue( mItem, "value" );
                            arg.setMetaData( mname, val );
                        }
                    }
                }
                addArg( arg );
            }
        }
        return( true );
    }
}
