package org.eltano.xml.sax;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eltano.xml.IDSADIXMLSupport;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.DeclHandler;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.LocatorImpl;

/**
 * Turns SAX events into 'raw' XML.  Intended to be used as the end of
 * a SAX pipe sequence.  The output is a legitimate XML document as
 * long as the SAX events delivered are sufficient to construct a
 * legitimate XML document.
 */
public class IDSADISerializer
  extends DefaultHandler
  implements LexicalHandler, DeclHandler {

  private final IDSADIXMLSupport.Namespaces namespaces
    = new IDSADIXMLSupport.Namespaces();

  /**
   * A map from entity values to entity names.
   */
  private final Map<String,String> valueToName = new HashMap<>();

  /**
   * the writer to send output to.
   */
  private final Writer writer;

  private Locator locator;

  /**
   * A start tag is left without its '>' so an element with no content can end as "/>". Every other
   * event closes the tag first.
   */
  private boolean tagOpen;

  private boolean inCDATA;

  /**
   * build and init an IDSADISerializer.
   */
  public IDSADISerializer(Writer writer) {
    this.writer = writer;
    // Installs the empty locator, so SAXParseException never gets a null locator.
    setDocumentLocator(null);
  }

  /**
   * handle start document.
   */
  public void startDocument()
    throws SAXException {
    try {
      writeProcessingInstruction("xml", "version='1.0'");
    }
    catch (IOException e) {
      throw buildException(e);
    }
  }

  /**
   * handle end document.
   */
  public void endDocument()
    throws SAXException {
    try {
      writer.flush();
    }
    catch (IOException e) {
      throw buildException(e);
    }
  }

  /**
   * write a processing instruction without checking or cooking its content.
   */
  protected void writeProcessingInstruction(String instruction, String value)
    throws IOException {
    writeRaw("<?");
    writeRaw(instruction);
    writeRaw(" ");
    writeRaw(value);
    writeRaw("?>");
  }

  /**
   * write content without checking it, cooking it, or anything.
   */
  protected void writeRaw(int c)
    throws IOException {
    writer.write(c);
  }

  protected void writeNumber(int n)
    throws IOException {
    // Negative numbers are rejected because % would produce negative digits.
    if (n < 0) {
      throw new IllegalArgumentException();
    }
    // Digits are filled from the end of the buffer. For example, 60 leaves i at 254 and writes
    // "60". An int needs at most 10 digits.
    char[] buffer = new char[256];
    int i = buffer.length;
    do {
      --i;
      buffer[i] = (char)('0' + (n % 10));
      n /= 10;
    } while (n != 0);
    writeRaw(buffer, i, buffer.length - i);
  }

  /**
   * write content without checking it, cooking it, or anything.
   */
  protected void writeRaw(char[] array, int offset, int length)
    throws IOException {
    writer.write(array, offset, length);
    // Every raw write flushes the writer.
    writer.flush();
  }

  /**
   * write content without checking it, cooking it, or anything.
   */
  protected void writeRaw(String s)
    throws IOException {
    writer.write(s);
    writer.flush();
  }

  /**
   * write content and check it, but don't cook it.  The only
   * "illegal" content detected is a '<' or '>' character.
   */
  protected void writeChecked(String s)
    throws IOException, SAXException {
    if (s.indexOf("<") >= 0) {
      throw new SAXParseException("illegal content in " + s, locator);
    }
    else if (s.indexOf(">") >= 0) {
      throw new SAXParseException("illegal content in " + s, locator);
    }
    else {
      writeRaw(s);
    }
  }

  /**
   * true if a character is quotable in an xml attribute value or
   * content.
   */
  protected boolean isQuotable(int c) {
    // The apostrophe is not included. Attribute values are delimited by double quotes in
    // writeAttribute.
    return "<>\"&".indexOf(c) >= 0;
  }

  /**
   * write characters, replacing each quotable character by a
   * decimal character reference.
   */
  protected void writeCooked(char[] array, int offset, int length)
    throws IOException {
    int from = offset;
    int to = offset+length;
    int c = 0;
    // Each pass writes either a run of plain characters or one decimal reference. For example,
    // "a<b" becomes "a", "&#60;", "b".
    while (from < to) {
      int last = from;
      while (from < to && !isQuotable(c = array[from] & 0x7fffffff)) {
        ++from;
      }
      if (from > last) {
        writeRaw(array, last, from-last);
      }
      else {
        writeRaw("&#");
        writeNumber(c);
        writeRaw(";");
        ++from;
      }
    }
  }

  /**
   * Returns the entity value, not its name, that the text starts with. With overlapping values,
   * which one wins depends on HashMap iteration order.
   */
  protected String findNameFrom(String text) {
    String result = null;
    Iterator<String> it = valueToName.keySet().iterator();
    while (result == null
           && it.hasNext()) {
      String value = it.next();
      if (text.startsWith(value)) {
        result = value;
      }
    }
    return result;
  }

  /**
   * write something with entity values: a text equal to, or starting
   * with, a declared entity value is written as a reference to that
   * entity, followed by the rest of the text.
   */
  protected void writeCooked(String text)
    throws IOException {
    String name;
    // An exact match becomes a single reference. A prefix match replaces only the start of the
    // text, and the rest is quoted without further entity lookups.
    if ((name = valueToName.get(text)) != null) {
      writeRaw("&");
      writeRaw(name);
      writeRaw(";");
    }
    else if ((name = findNameFrom(text)) != null) {
      String value = name;
      name = valueToName.get(value);
      writeRaw("&");
      writeRaw(name);
      writeRaw(";");
      char[] rest = text.substring(value.length()).toCharArray();
      writeCooked(rest, 0, rest.length);
    }
    else {
      char[] array = text.toCharArray();
      writeCooked(array, 0, array.length);
    }
  }

  /**
   * write character content, quoting where needed.
   */
  public void characters(char[] array, int offset, int length)
    throws SAXException {
    try {
      closeTag();
      if (inCDATA) {
        writeRaw(array, offset, length);
      }
      else {
        writeCooked(array, offset, length);
      }
    }
    catch (IOException e) {
      throw buildException(e);
    }
  }

  /**
   * write ignorable whitespace, quoting where needed.
   */
  public void ignorableWhitespace(char[] array, int offset, int length)
    throws SAXException {
    try {
      closeTag();
      // Quoted whether or not a CDATA section is open.
      writeCooked(array, offset, length);
    }
    catch (IOException e) {
      throw buildException(e);
    }
  }

  /**
   * Prefers qName. Without it, the name is written in {uri}local form.
   */
  protected void writeTagName(String ns, String name, String qName)
    throws IOException, SAXException {
    if (!empty(qName)) {
      writeChecked(qName);
    }
    else {
      if (!empty(ns)) {
        writeRaw("{");
        writeChecked(ns);
        writeRaw("}");
      }
      writeChecked(name);
    }
  }

  protected void closeTag()
    throws IOException {
    if (tagOpen) {
      tagOpen = false;
      writeRaw(">");
    }
  }

  protected void writeAttribute(String ns,
                                String name,
                                String qName,
                                String value)
    throws IOException, SAXException {
    writeRaw(" ");
    writeTagName(ns, name, qName);
    writeRaw("=\"");
    writeCooked(value);
    writeRaw("\"");
  }

  /**
   * handle start element.
   */
  public void startElement(String ns,
                           String name,
                           String qName,
                           Attributes attrs)
    throws SAXException {
    try {
      closeTag();
      writeRaw("<");
      writeTagName(ns, name, qName);
      // Each mapping the iteration yields becomes an xmlns attribute, with the empty prefix
      // written as plain xmlns. setMark follows the declarations.
      namespaces.rewindMappings();
      while (namespaces.hasNextMapping()) {
        namespaces.nextMapping();

        String mappingPrefix = namespaces.getMappingPrefix();
        String mappingNS = namespaces.getMappingNamespaceURI();
        if (mappingPrefix.startsWith("xml")) {
          // those don't exist in xmlns land.
          continue;
        }
        if (mappingPrefix.length() == 0) {
          writeAttribute("http://www.w3.org/2000/xmlns/",
                         "",
                         "xmlns",
                         mappingNS);
        }
        else {
          writeAttribute("http://www.w3.org/2000/xmlns/",
                         mappingPrefix,
                         "xmlns:" + mappingPrefix,
                         mappingNS);
        }
      }
      namespaces.setMark();
      int attrCount = attrs.getLength();
      for (int attrIndex = 0; attrIndex < attrCount; ++attrIndex) {
        String attrNS = attrs.getURI(attrIndex);
        String attrName = attrs.getLocalName(attrIndex);
        String attrQName = attrs.getQName(attrIndex);
        String attrValue = attrs.getValue(attrIndex);
        writeAttribute(attrNS,
                       attrName,
                       attrQName,
                       attrValue);
      }
      tagOpen = true;
    }
    catch (IOException e) {
      throw buildException(e);
    }
  }

  /**
   * end an element.
   */
  public void endElement(String ns, String name, String qName)
    throws SAXException {
    try {
      // No content since the start tag, so the element is self-closed.
      if (tagOpen) {
        writeRaw("/>");
      }
      else {
        writeRaw("</");
        writeTagName(ns, name, qName);
        writeRaw(">");
      }
      tagOpen = false;
    }
    catch (IOException e) {
      throw buildException(e);
    }
  }

  public void startPrefixMapping(String prefix, String mapping)
    throws SAXException {
    try {
      // Prefix mappings for a child arrive before its startElement, so the parent's pending start
      // tag is closed first.
      closeTag();
      namespaces.addPrefixMapping(prefix, mapping);
    }
    catch (IOException e) {
      throw buildException(e);
    }
  }

  public void endPrefixMapping(String prefix)
    throws SAXException {
    try {
      closeTag();
      namespaces.removePrefixMapping();
    }
    catch (IOException e) {
      throw buildException(e);
    }
  }

  /**
   * The reader doesn't always supply a locator, so an empty one is
   * used in its place.
   */
  public void setDocumentLocator(Locator locator) {
    if (locator == null) {
      this.locator = EMPTY_LOCATOR;
    }
    else {
      this.locator = locator;
    }
  }

  protected SAXException buildException(Exception exception) {
    // The message and the IOException as cause are kept in the SAXException.
    return new SAXException(exception.getMessage(), exception);
  }

  ///////////////////////////////////////////////////////////////////////////
  // lexical handler methods:

  public void comment(char[] array, int offset, int length)
    throws SAXException {
    try {
      closeTag();
      writeRaw("<!-- ");
      writeRaw(array, offset, length);
      writeRaw(" -->");
    }
    catch (IOException e) {
      throw buildException(e);
    }
  }

  public void startCDATA()
    throws SAXException {
    try {
      closeTag();
      inCDATA = true;
      writeRaw("<![CDATA[");
    }
    catch (IOException e) {
      throw buildException(e);
    }
  }

  public void endCDATA()
    throws SAXException {
    try {
      // No closeTag is needed here because startCDATA already closed the tag.
      writeRaw("]]>");
      inCDATA = false;
    }
    catch (IOException e) {
      throw buildException(e);
    }
  }

  /**
   * The SYSTEM keyword appears only without a public ID. With one, the system ID follows it
   * directly. An internal subset is always opened, and endDTD closes it.
   */
  public void startDTD(String name, String publicId, String systemId)
    throws SAXException {
    try {
      writeRaw("<!DOCTYPE ");
      writeRaw(name);
      if (publicId != null) {
        writeRaw(" PUBLIC \"");
        writeRaw(publicId);
        writeRaw("\"");
      }
      else if (systemId != null) {
        writeRaw(" SYSTEM");
      }
      if (systemId != null) {
        writeRaw(" \"");
        writeRaw(systemId);
        writeRaw("\"");
      }
      writeRaw(" [\n");
    }
    catch (IOException e) {
      throw buildException(e);
    }
  }

  public void endDTD()
    throws SAXException {
    try {
      writeRaw("]>\n");
    }
    catch (IOException e) {
      throw buildException(e);
    }
  }

  public void startEntity(String name)
    throws SAXException {
  }

  public void endEntity(String name)
    throws SAXException {
  }

  ///////////////////////////////////////////////////////////////////////////
  // DeclHandler:

  public void externalEntityDecl(String name, String publicId, String systemId)
    throws SAXException {
    // external entity declarations are not serialized.
  }

  public void elementDecl(String name, String definition)
    throws SAXException {
    // element declarations are not serialized.
  }

  public void attributeDecl(String eName, String aName, String type, String valueDefault, String value)
    throws SAXException {
    // attribute declarations are not serialized.
  }

  public void internalEntityDecl(String name, String value)
    throws SAXException {
    try {
      writeRaw("<!ENTITY ");
      writeRaw(name);
      writeRaw(" \"");
      // The value is quoted before it is registered, so it is never written as a reference to
      // itself. A repeated value maps to the latest name.
      writeCooked(value);
      writeRaw("\">\n");
      valueToName.put(value, name);
    }
    catch (IOException e) {
      throw buildException(e);
    }
  }

  private static final boolean empty(String s) {
    return s == null || s.equals("");
  }

  private static Locator EMPTY_LOCATOR = new LocatorImpl();

}
