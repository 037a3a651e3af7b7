package com.hp.mw.common.xml;

import com.hp.mwlabs.persistence.db.dataobject.XMLFormatUtils;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * <code>DomUtils</code> holds static helpers to parse, search, read and write DOM trees, and to
 * escape text for XML.
 */
public class DomUtils {
  private static final Pattern ENTITY =
      Pattern.compile("&(lt|gt|amp|quot|apos|#[0-9]+|#x[0-9a-fA-F]+);");
  private static final List ENTITY_NAMES = Arrays.asList(new String[] {"lt", "gt", "amp", "quot",
      "apos"});
  private static final String ENTITY_CHARS = "<>&\"'";

  /** Parses without validation; external DTDs resolve to nothing through DTDResolver. */
  public static Document parseString(String xml)
      throws ParserConfigurationException, SAXException, IOException {
    DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
    builder.setEntityResolver(DTDResolver.getInstance());
    return builder.parse(new InputSource(new StringReader(xml)));
  }

  /** The markup of a document, with an XML declaration. */
  public static String writeDocument(Document document) throws IOException {
    return write(document);
  }

  /** The markup of an element, without an XML declaration. */
  public static String writeElement(Element element) throws IOException {
    return write(element);
  }

  /** The trimmed text of the first descendant element named tag, or null if there is none. */
  public static String getTextFromTagName(Node parent, String tag) {
    Node found = ((Element) parent).getElementsByTagName(tag).item(0);
    return found == null ? null : found.getTextContent().trim();
  }

  /** The attribute's value, "" when it is absent. */
  public static String getAttributeValue(Node element, String name) {
    return ((Element) element).getAttribute(name);
  }

  /** The child elements, in document order; empty for a null parent. */
  public static Vector getChildElements(Node parent) {
    Vector result = new Vector();
    for (Node child = parent == null ? null : parent.getFirstChild(); child != null;
        child = child.getNextSibling()) {
      if (child.getNodeType() == Node.ELEMENT_NODE) {
        result.addElement(child);
      }
    }
    return result;
  }

  /** The child (not deeper) elements named tag, in document order; empty for a null parent. */
  public static Enumeration getChildrenWithTagName(Node parent, String tag) {
    Vector result = new Vector();
    for (Enumeration e = getChildElements(parent).elements(); e.hasMoreElements();) {
      Element child = (Element) e.nextElement();
      if (child.getTagName().equals(tag)) {
        result.addElement(child);
      }
    }
    return result.elements();
  }

  public static Element getFirstChildElementByTagName(Node parent, String tag) {
    Enumeration e = getChildrenWithTagName(parent, tag);
    return e.hasMoreElements() ? (Element) e.nextElement() : null;
  }

  public static Node getFirstChildElementNode(Node parent) {
    Vector children = getChildElements(parent);
    return children.isEmpty() ? null : (Node) children.firstElement();
  }

  /** The first descendant element named tag, or null. */
  public static Element getFirstElementByTagName(Element element, String tag) {
    return (Element) element.getElementsByTagName(tag).item(0);
  }

  public static Node findChildElementByAttribute(Node parent, String attribute, String value) {
    for (Enumeration e = getChildElements(parent).elements(); e.hasMoreElements();) {
      Element child = (Element) e.nextElement();
      if (child.getAttribute(attribute).equals(value)) {
        return child;
      }
    }
    return null;
  }

  /**
   * The markup of a document (with an XML declaration) or of a node with child elements (without
   * one); otherwise the node's concatenated character data.
   */
  public static String getNodeText(Node node) {
    if (node.getNodeType() != Node.DOCUMENT_NODE && getChildElements(node).isEmpty()) {
      return node.getTextContent();
    }
    try {
      return write(node);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** The value of an attribute or text node, else the concatenated text and CDATA children. */
  public static String getTextFromTextNodes(Node node) {
    if (node instanceof Attr || node instanceof Text) {
      return node.getNodeValue();
    }
    StringBuffer text = new StringBuffer();
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof Text) {
        text.append(child.getNodeValue());
      }
    }
    return text.toString();
  }

  /** Escapes &amp; &lt; &gt; &quot; and &apos;; null gives "". */
  public static String escapeXMLCharacters(String s) {
    return s == null ? "" : XMLFormatUtils.replaceCharEntities(s).toString();
  }

  /** Replaces the five predefined entities and character references; null gives "". */
  public static String unescapeXMLCharacters(String s) {
    if (s == null) {
      return "";
    }
    StringBuffer out = new StringBuffer(s.length());
    Matcher m = ENTITY.matcher(s);
    while (m.find()) {
      String ref = m.group(1);
      String c;
      if (ref.startsWith("#x")) {
        c = new String(Character.toChars(Integer.parseInt(ref.substring(2), 16)));
      } else if (ref.startsWith("#")) {
        c = new String(Character.toChars(Integer.parseInt(ref.substring(1))));
      } else {
        c = String.valueOf(ENTITY_CHARS.charAt(ENTITY_NAMES.indexOf(ref)));
      }
      m.appendReplacement(out, Matcher.quoteReplacement(c));
    }
    return m.appendTail(out).toString();
  }

  private static String write(Node node) throws IOException {
    try {
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION,
          node.getNodeType() == Node.DOCUMENT_NODE ? "no" : "yes");
      StringWriter out = new StringWriter();
      transformer.transform(new DOMSource(node), new StreamResult(out));
      return out.toString();
    } catch (TransformerException e) {
      throw new IOException(e.toString(), e);
    }
  }
}
