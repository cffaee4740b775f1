package org.eltano.xml.sax;

import static org.junit.Assert.*;

import java.io.StringWriter;

import org.junit.Test;
import org.xml.sax.SAXException;

public class XMLWritingTest {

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
    assertTrue(left.toString(), left.toString().contains(":child>text &#38; more"));
    assertEquals(left.toString(), right.toString());
  }
}
