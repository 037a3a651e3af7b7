package com.hp.mwlabs.j2ee.containers.ejb.generation;

import com.hp.mwlabs.j2ee.containers.ejb.ServiceRepository;

import java.io.StringReader;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/** Class to dynamically build XML documents.
 *
 * <P>XML is composed of {MARKUP} and character data ({TEXT}).
 *
 * <P>XML documents must be well-formed to be parsed. To be well-formed,
 * an XML document must have a single root node which encloses all of the markup
 * in the document, and it must use standardized markup syntax (such as
 * matching opening and closing nodes).
 *
 * <P>It is assumed by this class that the XML fragments that are entered
 * will be well-structured; this class does not enforce proper structure.
 *
 */
public class XmlBuilder
{
	/** XML version string. */
	protected static String VERSION          = "<?xml version='1.0'?>";

	/** XML open node character. */
	protected static char   LT               = '<';
	/** XML close node character. */
	protected static char   GT               = '>';
	/** XML closing node start string. */
	protected static String CLOSED_LT        = "</";
	/** XML empty node close string. */
	protected static String CLOSED_GT        = "/>";
	/** XML open processing instruction (PI) string. */
	protected static String OPEN_PI          = "<?";
	/** XML close processing instruction (PI) string. */
	protected static String CLOSE_PI         = "?>";
	/** XML open comment string. */
	protected static String OPEN_COMMENT     = "<!--";
	/** XML close comment string. */
	protected static String CLOSE_COMMENT    = "-->";

	/** Space character. Separates XML elements e.g. between an attribute name and its value. */
	protected static char   SPACE            = ' ';
	/** XML equal tick. Precedes attribute values. */
	protected static String EQUAL_TICK       = "='";
	/** XML tick. Encloses an attribute value. */
	protected static char   TICK             = '\'';


	/** This buffer contains the XML document as it is built. */
	protected StringBuffer m_buffer;

	/** Constructs an {@link XmlBuilder} object with an empty XML document.
	 *
	 */
	public XmlBuilder() 
	{
		m_buffer = new StringBuffer();
	}

	/** Clears the internal document buffer. */
	public void clear()
	{
		// setLength(0) empties the buffer but keeps its capacity, so a cleared builder can be
		// reused without reallocating.
		m_buffer.setLength(0);
	}

	/** Returns <code>true</code> if the buffer is empty or holds only the XML version. */
	public boolean isEmpty()
	{
		// Only an exact match with VERSION counts, so a buffer holding the version plus anything
		// else, even whitespace, is not empty.
		return (m_buffer.length() == 0 || m_buffer.toString().equals(VERSION));
	}

	/** Removes the XML version from the XML document. */
	public void removeVersion()
	{
		// The version is removed only when it starts the buffer; a copy anywhere else is left in
		// place.
		if (m_buffer.toString().startsWith(VERSION))
			m_buffer.delete(0, VERSION.length());
	}

	/** Adds the XML version to the XML document. */
	public void addVersion()
	{
	  // On an empty buffer this append makes the startsWith check below pass, so the version is
	  // never written twice.
	  if (m_buffer.length() == 0)
			m_buffer.append(VERSION);

	  if (!m_buffer.toString().startsWith(VERSION))
			m_buffer.insert(0, VERSION);
	}

	/** Plug in an already built fragment of XML. */
	public void insertXml(String xml)
	{
		m_buffer.append(xml);
	}

	/** Opens a XML processing instruction, using the supplied name. */
	public void openPI(String pi)
	{
		// openPI and closePI each add a space, e.g. openPI("target"), addText("a='1'"), closePI()
		// gives "<?target a='1' ?>".
		m_buffer.append(OPEN_PI);
		m_buffer.append(pi);
		m_buffer.append(SPACE);
	}

	/** Closes the current XML processing instruction. */
	public void closePI()
	{
		m_buffer.append(SPACE);
		m_buffer.append(CLOSE_PI);
	}

	/** Adds an XML comment, using the supplied string as the body of the comment. */
	public void addComment(String comment)
	{
		m_buffer.append(OPEN_COMMENT);
		m_buffer.append(comment);
		m_buffer.append(CLOSE_COMMENT);
	}

	/** Adds a node to the document using the supplied node name. */
	public void startNode(String node)
	{
		m_buffer.append(LT);
		m_buffer.append(node);
		m_buffer.append(GT);
	}

	/** Adds an opening node to the document using the supplied node name. */
	public void openNode(String node)
	{
		// Unlike startNode, the tag is left open so addAttribute calls can follow; finish it with
		// closeNode or closeEmptyNode.
		m_buffer.append(LT);
		m_buffer.append(node);
	}

	/** Closes the current opening node, after any attributes that have been added to it.
	 */
	public void closeNode()
	{
		m_buffer.append(GT);
	}
	
	/** Closes an empty node (that is, a node with no children) using the standard XML
	 * closed node syntax, after any attributes that have been added to it.
	 */
	public void closeEmptyNode() 
	{
		m_buffer.append(CLOSED_GT);
	}

	/** Adds an attribute / value pair to the current XML node.
	 *
	 * @param attribute The name of the attribute
	 * @param value     The attribute value
	 */
	public void addAttribute(String attribute, String value)
	{
		// Only valid between openNode and closeNode or closeEmptyNode, e.g. addAttribute("id",
		// "3") appends " id='3'".
		m_buffer.append(SPACE);
		m_buffer.append(attribute);
		m_buffer.append(EQUAL_TICK);
 		m_buffer.append((value == null) ? "" : value); // Prevent null from being printed.
		m_buffer.append(TICK);
	}

	/** Closes a node using the standard XML closing node syntax (i.e. '<code>&lt;/node&gt;</code>'). */
	public void endNode(String node)
	{
		m_buffer.append(CLOSED_LT);
		m_buffer.append(node);
		m_buffer.append(GT);
	}

	/** Adds an empty node with no children using standard XML closed node syntax. */
	public void emptyNode(String node)
	{
		m_buffer.append(LT);
		m_buffer.append(node);
		m_buffer.append(CLOSED_GT);
	}

	/** Adds the text to the current XML node. */
	public void addText(String text)
	{
		m_buffer.append(text);
	}

	/** Adds the text to the given XML node. */
	public void textNode(String node, String text)
	{
		// textNode("a", "b") yields "<a>b</a>"; the text is appended as given.
		startNode(node);
		m_buffer.append(text);
		endNode(node);
	}

	/** Returns the XML document as a string. */
	public String toString()
	{
		return m_buffer.toString();
	}

	/** Returns the XML document as an XML DOM Document object, or null if empty or unparsable. */
	public Document toDocument()
	{
		Document doc = null;
		if (!isEmpty())
		{
			// This writes the declaration into the buffer itself, so later toString calls include
			// it too.
			addVersion();
			doc = getDocumentFromXMLString(toString());
		}
		return doc;
	}

	private Document getDocumentFromXMLString(String xml)
	{
		try
		{
			// The parser comes from ServiceRepository, so its configuration governs how this text
			// is parsed.
			return ServiceRepository.getDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		}
		catch (Exception e)
		{
    	// Any parse or configuration failure gives null, the same result as an empty builder, and
    	// the cause is not reported.
    	return null;
		}
	}

}
