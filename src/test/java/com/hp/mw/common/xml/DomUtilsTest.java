/*
 * Checks DomUtils against small inline XML: tag text found among all descendants and trimmed, a
 * missing attribute read as empty, only direct children enumerated, a document serialised to
 * markup that parses back, and escaping that round-trips.
 */
package com.hp.mw.common.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DomUtilsTest {
  /**
   * The destination-type sits two levels down and is padded with spaces, and ejb-name occurs
   * twice, so the tests see both the descendant search and the trimming.
   */
  private static final String XML = "<message-driven><ejb-name>A</ejb-name>"
      + "<message-driven-destination><destination-type> javax.jms.Topic </destination-type>"
      + "</message-driven-destination><ejb-name>B</ejb-name></message-driven>";

  @Test
  public void textFromTagNameSearchesDescendants() throws Exception {
    Element root = DomUtils.parseString(XML).getDocumentElement();
    assertEquals("javax.jms.Topic", DomUtils.getTextFromTagName(root, "destination-type"));
    // A tag that never occurs gives null rather than an empty string.
    assertNull(DomUtils.getTextFromTagName(root, "subscription-durability"));
  }

  @Test
  public void absentAttributeIsEmpty() throws Exception {
    Element root = DomUtils.parseString(XML).getDocumentElement();
    // Unlike the tag lookup, a missing attribute gives an empty string, not null.
    assertEquals("", DomUtils.getAttributeValue(root, "name"));
  }

  @Test
  public void childrenWithTagNameAreDirectChildrenOnly() throws Exception {
    // The b with id 2 is a grandchild, so only ids 1 and 3 come back, in document order.
    Document doc = DomUtils.parseString("<a><b id='1'><b id='2'/></b><c/><b id='3'/></a>");
    Enumeration e = DomUtils.getChildrenWithTagName(doc.getDocumentElement(), "b");
    assertEquals("1", ((Element) e.nextElement()).getAttribute("id"));
    assertEquals("3", ((Element) e.nextElement()).getAttribute("id"));
    assertFalse(e.hasMoreElements());
    // A null parent yields an empty enumeration instead of throwing.
    assertFalse(DomUtils.getChildrenWithTagName(null, "b").hasMoreElements());
  }

  @Test
  public void nodeTextOfDocumentIsMarkupAndOfTextElementIsText() throws Exception {
    Document doc = DomUtils.parseString("<q><where x=\"1\">a &amp; b</where></q>");
    // For a Document the text is the serialised markup with an XML declaration; parsing it again
    // must keep the nested element and its attribute.
    String markup = DomUtils.getNodeText(doc);
    assertTrue(markup, markup.startsWith("<?xml"));
    Element where = (Element) DomUtils.parseString(markup).getDocumentElement().getFirstChild();
    assertEquals("1", where.getAttribute("x"));
    // For an element holding only text the entity is decoded, so a &amp; b reads back as a & b.
    assertEquals("a & b", DomUtils.getNodeText(where));
  }

  @Test
  public void escapeAndUnescapeRoundTrip() {
    String text = "a<b> & \"c\" 'd'";
    String escaped = DomUtils.escapeXMLCharacters(text);
    // Only brackets and quotes are checked, since the escapes themselves contain ampersands.
    assertFalse(escaped, escaped.matches(".*[<>\"'].*"));
    assertEquals(text, DomUtils.unescapeXMLCharacters(escaped));
    // Null turns into an empty string in both directions.
    assertEquals("", DomUtils.escapeXMLCharacters(null));
    assertEquals("", DomUtils.unescapeXMLCharacters(null));
  }
}
