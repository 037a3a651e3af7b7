/*
 * Models an entity map whose input and output column maps are held in two vectors, with the name
 * of an optional pre-processor. It can be built empty, from a DOM descriptor node, as a deep copy
 * of another map, or from an owner, type and name. Each constructor calls the superclass
 * constructor first and then resetAMap, so both vectors exist before anything is added. The XML
 * writers open the tag, add the preprocessor attribute and then write the child maps one indent
 * level deeper.
 */
package com.hp.mwlabs.persistence.db.entityMap;

import com.hp.mw.common.xml.DomUtils;
import com.hp.mwlabs.persistence.db.dataobject.XMLFormatUtils;

import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Node;

public class AMap extends MapObj {
	protected Vector  m_inputMaps;
	protected Vector  m_outputMaps;
	protected String  m_preProcessor;	// name of the pre-processor (if there is one)

	/**
	 * Every constructor calls this, so the vectors are never null after construction and the
	 * pre-processor defaults to an empty string.
	 */
	protected void resetAMap() {
		m_inputMaps = new Vector();
		m_outputMaps = new Vector();
		m_preProcessor = "";
	}

	public AMap() {
		super();
		resetAMap();
	}

	public AMap(Object owner, Node node) throws XtractException {
		super(owner, node);
		resetAMap();
		// Must run after resetAMap, because the parsed Input and Output maps are appended to the
		// fresh vectors.
		initAMapFromDescriptor(owner, node);
	}

	public AMap(AMap srcMap) {
		// The copy keeps the same owner as the source map.
		this(srcMap.m_owner, srcMap);
	}

	public AMap(Object owner, AMap srcMap) {
		super(owner, srcMap);
		resetAMap();
		int			iCount;

		// make a deep copy of the input maps
		if (srcMap.m_inputMaps != null) {
			iCount = srcMap.m_inputMaps.size();
			for (int i = 0; i < iCount; i++) {
				// Each copied column is built with this map as its owner, not the source map.
				m_inputMaps.addElement(new Column(this, (Column) srcMap.m_inputMaps.elementAt(i)));
			}
		}

		// make a deep copy of the output maps
		if (srcMap.m_outputMaps != null) {
			iCount = srcMap.m_outputMaps.size();
			for (int i = 0; i < iCount; i++) {
				m_outputMaps.addElement(new Column(this, (Column) srcMap.m_outputMaps.elementAt(i)));
			}
		}

		m_preProcessor = srcMap.m_preProcessor;
	}

	public AMap(Object owner, String isA, String name) {
		super(owner, isA, name);
		resetAMap();
	}

	public Vector getInputMaps() { return m_inputMaps; }

	public Vector getOutputMaps() { return m_outputMaps; }

	public Input findInputMap(String key) {
		Input	in;
		Enumeration	en;

		en = m_inputMaps.elements();
		while (en.hasMoreElements()) {
			in = (Input)en.nextElement();
			// A null key throws NullPointerException; with duplicate names the first match wins,
			// and null is returned when none match.
			if (key.equals(in.getName()))
				return in;
		}
		return null;
	}

	public void setPreProcessor(String clsName) {
		m_preProcessor = clsName;
	}

	public String getPreProcessor() {
		return m_preProcessor;
	}

	protected void initAMapFromDescriptor(Object owner, Node node)
		throws XtractException {
		Node		aNode = null;
		Enumeration nodes;		// list of child nodes

		// annotate this entity map with its pre-processor
		m_preProcessor = DomUtils.getAttributeValue(node, "preprocessor");

		// create input maps
		nodes = DomUtils.getChildrenWithTagName(m_node, "Input");
		while (nodes.hasMoreElements()) {
			aNode = (Node) nodes.nextElement();
			m_inputMaps.addElement(new Input(this, aNode));
		}

		// create output maps
		nodes = DomUtils.getChildrenWithTagName(m_node, "Output");
		while (nodes.hasMoreElements()) {
			aNode = (Node) nodes.nextElement();
			m_outputMaps.addElement(new Output(this, aNode));
		}
	}

	public String getXML(int indent) {
		StringBuffer xml = new StringBuffer();
		Input aMap;
		int len;

		// add the base description of the map
		xml.append(super.getBeginTag(indent));
		XMLFormatUtils.appendAttribute(xml, "preprocessor", m_preProcessor);
		// Only the input maps are written here; output maps are written separately by
		// getOutputMapsXML.
		xml.append(" >\n");

		if (m_inputMaps != null) {
			// add input map tags
			len = m_inputMaps.size();
			for (int i = 0; i < len; i++) {
				aMap = (Input) m_inputMaps.elementAt(i);
				xml.append(aMap.getXML(indent + 1));
			}
		}

		// add closing tag
		xml.append(super.getEndTag(indent));

		return xml.toString();
	}

	public String getBeginTag(int indent) {
		StringBuffer xml = new StringBuffer();

		// add the base description of the map
		xml.append(super.getBeginTag(indent));
		// The tag is left open, without " >", so callers can append more attributes or close it
		// themselves.
		XMLFormatUtils.appendAttribute(xml, "preprocessor", m_preProcessor);

		return xml.toString();
	}

	public String getInputMapsXML(int indent) {
		StringBuffer xml = new StringBuffer();
		Input aMap;
		int len;

		if (m_inputMaps != null) {
			// add input map tags
			len = m_inputMaps.size();
			for (int i = 0; i < len; i++) {
				aMap = (Input) m_inputMaps.elementAt(i);
				xml.append(aMap.getXML(indent + 1));
			}
		}

		return xml.toString();
	}

	public String getOutputMapsXML(int indent) {
		StringBuffer xml = new StringBuffer();
		Input aMap;
		int len;

		if (m_outputMaps != null) {
			// add output map tags
			len = m_outputMaps.size();
			for (int i = 0; i < len; i++) {
				aMap = (Input) m_outputMaps.elementAt(i);
				xml.append(aMap.getXML(indent + 1));
			}
		}

		return xml.toString();
	}
}
