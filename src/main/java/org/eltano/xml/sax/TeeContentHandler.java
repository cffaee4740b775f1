/*
 * Sends every ContentHandler event to two handlers with the same arguments. First comes the
 * superclass call, built on the left handler, then the call on the right handler. If the left call
 * throws, the right handler never sees that event.
 */
package org.eltano.xml.sax;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Allows you to send the output of something to two content handlers and view
 * them both as a single content handler.  Each event goes to the left handler
 * first, then to the right one.
 */
public class TeeContentHandler
  extends ProxyContentHandler {

  /**
   * The right handler; the left one is held by the superclass.
   */
  private final ContentHandler handler;

  public TeeContentHandler(ContentHandler left,
                           ContentHandler right) {
    super(left);
    this.handler = right;
  }

  /**
   * Both sides get the same Locator object, so positions they report come from one source.
   */
  public void setDocumentLocator(Locator locator) {
    super.setDocumentLocator(locator);
    handler.setDocumentLocator(locator);
  }

  /**
   * The right handler starts after the left and, in endDocument, also finishes after it.
   */
  public void startDocument() throws SAXException {
    super.startDocument();
    handler.startDocument();
  }

  public void endDocument() throws SAXException {
    super.endDocument();
    handler.endDocument();
  }

  public void startPrefixMapping(java.lang.String prefix, java.lang.String namespace) throws SAXException {
    super.startPrefixMapping(prefix, namespace);
    handler.startPrefixMapping(prefix, namespace);
  }

  public void endPrefixMapping(java.lang.String prefix) throws SAXException {
    super.endPrefixMapping(prefix);
    handler.endPrefixMapping(prefix);
  }

  /**
   * The same Attributes instance goes to both handlers, with no copy made here.
   */
  public void startElement(java.lang.String namespace, java.lang.String name, java.lang.String qualifiedName, Attributes attrs) throws SAXException {
    super.startElement(namespace, name, qualifiedName, attrs);
    handler.startElement(namespace, name, qualifiedName, attrs);
  }

  public void endElement(java.lang.String namespace, java.lang.String name, java.lang.String qualifiedName) throws SAXException {
    super.endElement(namespace, name, qualifiedName);
    handler.endElement(namespace, name, qualifiedName);
  }

  /**
   * The same array, offset and length reach both handlers.
   */
  public void characters(char[] data, int offset, final int length) throws SAXException {
    super.characters(data, offset, length);
    handler.characters(data, offset, length);
  }

  public void ignorableWhitespace(final char[] data,
                                  final int offset,
                                  final int length)
    throws SAXException {
    super.ignorableWhitespace(data, offset, length);
    handler.ignorableWhitespace(data, offset, length);
  }

  public void processingInstruction(java.lang.String target, java.lang.String data) throws SAXException {
    super.processingInstruction(target, data);
    handler.processingInstruction(target, data);
  }

  public void skippedEntity(java.lang.String data) throws SAXException {
    super.skippedEntity(data);
    handler.skippedEntity(data);
  }
}
