/*
 * Passes each SAX content event unchanged to a wrapped handler, so a subclass can override only
 * the events it wants to alter and inherit delegation for the rest. It holds no state beyond the
 * wrapped handler, and any SAXException from the target propagates unchanged.
 */
package org.eltano.xml.sax;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Forwards every event to the content handler it wraps.
 */
public class ProxyContentHandler
  implements ContentHandler {

  /**
   * Set once; each method forwards to it with the same arguments within the same call, so event
   * order is kept exactly.
   */
  private final ContentHandler proxied;

  /**
   * No null check: a null handler fails only at the first forwarded event, with
   * NullPointerException.
   */
  public ProxyContentHandler(ContentHandler proxied) {
    this.proxied = proxied;
  }

  public void setDocumentLocator(Locator locator) {
    proxied.setDocumentLocator(locator);
  }

  public void startDocument() throws SAXException {
    proxied.startDocument();
  }

  public void endDocument() throws SAXException {
    proxied.endDocument();
  }

  public void startPrefixMapping(String prefix, String namespace) throws SAXException {
    proxied.startPrefixMapping(prefix, namespace);
  }

  public void endPrefixMapping(String prefix) throws SAXException {
    proxied.endPrefixMapping(prefix);
  }

  public void startElement(String namespace, String name, String qualifiedName, Attributes attrs) throws SAXException {
    proxied.startElement(namespace, name, qualifiedName, attrs);
  }

  public void endElement(String namespace, String name, String qualifiedName) throws SAXException {
    proxied.endElement(namespace, name, qualifiedName);
  }

  public void characters(char[] data, int offset, int length) throws SAXException {
    proxied.characters(data, offset, length);
  }

  public void ignorableWhitespace(char[] data, int offset, int length) throws SAXException {
    proxied.ignorableWhitespace(data, offset, length);
  }

  public void processingInstruction(String target, String data) throws SAXException {
    proxied.processingInstruction(target, data);
  }

  public void skippedEntity(String data) throws SAXException {
    proxied.skippedEntity(data);
  }
}
