/*
 * Drives the SAX writing helpers with events fed by hand or by a real parser, then parses the
 * output back with DOM to check it. IDSADIBaseHandler serves as a front end, with startElement
 * taking a namespace and local name, addAttribute, and a no-argument endElement, and forwards to
 * any ContentHandler. IDSADISerializer turns events into text, and TeeContentHandler copies events
 * to two handlers. The last two tests check namespace classification and UTC date formatting in
 * IDSADIXMLSupport.
 */
package org.eltano.xml.sax;

import static org.junit.Assert.*;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;

import org.eltano.xml.IDSADIXMLSupport;
import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

public class XMLWritingTest {

  /**
   * Closes child with the no-argument endElement and root with the named form, so both forms run
   * in one document.
   */
  private static void writeSample(IDSADIBaseHandler out) throws SAXException {
    out.startDocument();
    out.startElement("http://example.org/a#", "root");
    out.addAttribute("http://example.org/b#", "attr", "value");
    out.startElement("http://example.org/a#", "child");
    out.characters("text & more");
    out.endElement();
    out.endElement("http://example.org/a#", "root");
    out.endDocument();
  }

  @Test
  public void teeSendsEveryEventToBothHandlers() throws SAXException {
    StringWriter left = new StringWriter(), right = new StringWriter();
    writeSample(new IDSADIBaseHandler(
      new TeeContentHandler(new IDSADISerializer(left), new IDSADISerializer(right))));
    // The ampersand is written as the numeric reference &#38;, and the colon shows that the child
    // element is written with a prefix.
    assertTrue(left.toString(), left.toString().contains(":child>text &#38; more"));
    assertEquals(left.toString(), right.toString());
  }

  @Test
  public void baseHandlerEndsEachPrefixMappingItStarts() throws SAXException {
    // Used as a stack: each ended prefix must be the latest one started, and the list must be
    // empty once the document ends.
    final List<String> open = new ArrayList<String>();
    writeSample(new IDSADIBaseHandler(new DefaultHandler() {
        public void startPrefixMapping(String prefix, String ns) { open.add(prefix); }
        public void endPrefixMapping(String prefix) { assertEquals(open.remove(open.size() - 1), prefix); }
      }));
    assertEquals("[]", open.toString());
  }

  @Test
  public void serializerQuotesAndUsesDeclaredEntities() throws Exception {
    StringWriter text = new StringWriter();
    IDSADISerializer out = new IDSADISerializer(text);
    out.startDocument();
    out.startDTD("root", null, null);
    // Declaring the entity lets the serializer write values that start with its text as a
    // reference; the href below is expected to come out as "&ex;x…".
    out.internalEntityDecl("ex", "http://example.org/");
    out.endDTD();
    AttributesImpl attrs = new AttributesImpl();
    attrs.addAttribute("", "href", "href", "CDATA", "http://example.org/x?a=<b>&c=\"d\"");
    out.startElement("", "root", "root", attrs);
    char[] chars = "1 < 2 & \"3\" > 0".toCharArray();
    out.characters(chars, 0, chars.length);
    chars = "note".toCharArray();
    out.comment(chars, 0, chars.length);
    out.startCDATA();
    chars = "raw".toCharArray();
    out.characters(chars, 0, chars.length);
    out.endCDATA();
    out.endElement("", "root", "root");
    out.endDocument();

    // Less-than, greater-than, ampersand and double quote all become numeric references: &#60;,
    // &#62;, &#38; and &#34;.
    assertTrue(text.toString(), text.toString().contains("href=\"&ex;x?a=&#60;b&#62;&#38;c=&#34;d&#34;\""));
    assertTrue(text.toString(), text.toString().contains("<!-- note --><![CDATA[raw]]>"));
    // Parsing the text back proves that the entity reference expands and every escape round-trips
    // to the original values.
    Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
      .parse(new InputSource(new StringReader(text.toString()))).getDocumentElement();
    assertEquals("http://example.org/x?a=<b>&c=\"d\"", root.getAttribute("href"));
    // The CDATA text "raw" joins the element text, while the comment adds nothing to
    // getTextContent.
    assertEquals("1 < 2 & \"3\" > 0raw", root.getTextContent());
  }

  @Test
  public void serializerEndsAParsersPipe() throws Exception {
    // Returns empty input for any external DTD, so "r.dtd" does not need to exist; both the parser
    // and the DOM builder use it.
    EntityResolver emptyDTD = (publicId, systemId) -> new InputSource(new StringReader(""));
    StringWriter text = new StringWriter();
    IDSADISerializer out = new IDSADISerializer(text);
    SAXParserFactory parsers = SAXParserFactory.newInstance();
    parsers.setNamespaceAware(true);
    XMLReader reader = parsers.newSAXParser().getXMLReader();
    reader.setContentHandler(out);
    // Registering the serializer as the lexical handler is what delivers DOCTYPE and CDATA events
    // to it.
    reader.setProperty("http://xml.org/sax/properties/lexical-handler", out);
    reader.setEntityResolver(emptyDTD);
    reader.parse(new InputSource(new StringReader("<!DOCTYPE r SYSTEM \"r.dtd\">"
      + "<r xmlns='urn:d' xmlns:a='urn:a'><a:x/><y><![CDATA[a<b & c]]></y></r>")));

    DocumentBuilderFactory builders = DocumentBuilderFactory.newInstance();
    builders.setNamespaceAware(true);
    DocumentBuilder builder = builders.newDocumentBuilder();
    builder.setEntityResolver(emptyDTD);
    Element root = builder.parse(new InputSource(new StringReader(text.toString()))).getDocumentElement();
    // The casts hold only if the serializer adds no whitespace text between elements.
    Element x = (Element)root.getFirstChild();
    Element y = (Element)x.getNextSibling();
    assertEquals("urn:d r", root.getNamespaceURI() + " " + root.getLocalName());
    assertEquals("urn:a x", x.getNamespaceURI() + " " + x.getLocalName());
    // y has no prefix in the input, so it must keep the default namespace urn:d in the output.
    assertEquals("urn:d y", y.getNamespaceURI() + " " + y.getLocalName());
    assertEquals("a<b & c", y.getTextContent());
  }

  @Test
  public void baseHandlerRefusesMismatchedOrOpenElements() throws SAXException {
    IDSADIBaseHandler out = new IDSADIBaseHandler(new IDSADISerializer(new StringWriter()));
    out.startDocument();
    out.startElement("http://example.org/a#", "root");
    out.startElement("http://example.org/a#", "child");
    try {
      // The open element is "child", so ending "other" must throw IllegalStateException.
      out.endElement("http://example.org/a#", "other");
      fail();
    }
    catch (IllegalStateException e) {
    }
    try {
      // Elements are still open, so ending the document must also throw.
      out.endDocument();
      fail();
    }
    catch (IllegalStateException e) {
    }
  }

  @Test
  public void namespacesClassifyIdsAgainstTheBase() {
    IDSADIXMLSupport.Namespaces namespaces = new IDSADIXMLSupport.Namespaces();
    namespaces.setBaseNS("http://example.org/doc#");
    // Against the base "…/doc#", the base without "#" is "document", base plus a name is
    // "fragment", a bare "#a" is "local", and any other URI is "full". getValueURI shortens a
    // fragment to "#a", and a URI outside the base has no local id.
    assertEquals("document", namespaces.getIdType("http://example.org/doc").toString());
    assertEquals("fragment", namespaces.getIdType("http://example.org/doc#a").toString());
    assertEquals("a", namespaces.getLocalId("http://example.org/doc#a"));
    assertEquals("#a", namespaces.getValueURI("http://example.org/doc#a"));
    assertEquals("local", namespaces.getIdType("#a").toString());
    assertEquals("full", namespaces.getIdType("http://example.org/doc/a").toString());
    assertNull(namespaces.getLocalId("http://other.org/a"));

    namespaces.setBaseNS("http://example.org/dir/");
    // With a base ending in "/", a URI under it is "extension", and its local id is the remainder
    // "a".
    assertEquals("extension", namespaces.getIdType("http://example.org/dir/a").toString());
    assertEquals("a", namespaces.getLocalId("http://example.org/dir/a"));

    // With no base, URIs pass through getValueURI unchanged, and a bare "#a" cannot be classified,
    // so getIdType throws IllegalArgumentException.
    namespaces.setBaseNS(null);
    assertEquals("http://other.org/a", namespaces.getValueURI("http://other.org/a"));
    assertNull(namespaces.getLocalId("http://other.org/a"));
    try {
      namespaces.getIdType("#a");
      fail();
    }
    catch (IllegalArgumentException e) {
    }
  }

  @Test
  public void dateTimesAreWrittenInUTC() {
    TimeZone zone = TimeZone.getDefault();
    // Tokyo is nine hours ahead of UTC, so a formatter using the default zone would print 09:00
    // for time 0. The finally block restores the zone so that later tests are unaffected.
    TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
    try {
      assertEquals("1970-01-01T00:00:00Z", IDSADIXMLSupport.newDateTimeFormatInstance().format(new Date(0)));
    }
    finally {
      TimeZone.setDefault(zone);
    }
  }
}
