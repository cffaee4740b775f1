/*
 * Builds a stream of SAX events for the wrapped ContentHandler from simple calls, and indents the
 * output with ignorable whitespace. A start element is held pending, with its name, namespace and
 * attributes, until the next call that needs it completed. For that reason addAttribute works only
 * right after startElement. Each emitted element pushes three entries on elementStack: namespace,
 * name and namespace mark. endElement pops them to emit the matching end and restore the mark.
 * Completing the root element may first write prefix mappings as a DTD of internal entity
 * declarations, and adds the base namespace as an attribute.
 */
package org.eltano.xml.sax;

import java.util.LinkedList;

import org.eltano.xml.IDSADIXMLSupport;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DeclHandler;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

public class IDSADIBaseHandler {

  private final IDSADIXMLSupport.Namespaces namespaces
    = new IDSADIXMLSupport.Namespaces();

  private final char[] newLineArray = "\n".toCharArray();

  private final char[] paddingArray = "                    ".toCharArray();

  private final ContentHandler handler;

  private final AttributesImpl elementAttributes = new AttributesImpl();

  /**
   * Holds three entries per open element, so its size is three times the nesting depth. That size
   * is also used as the indent width.
   */
  private final LinkedList elementStack = new LinkedList();

  private String elementName;

  private String elementNS;

  /**
   * True from startElement until that element's start tag is emitted. While true, elementNS,
   * elementName and elementAttributes describe the pending element.
   */
  private boolean elementStarted;

  /**
   * Stack size at which whitespace suppression began, or -1 while newlines and padding are
   * written. It is cleared when the element at that depth ends.
   */
  private int suppressIgnorableWhitespace = -1;

  /**
   * non-null if this.handler implements LexicalHandler
   */
  private LexicalHandler lexicalHandler;

  /**
   * non-null if this.handler implements DeclHandler
   */
  private DeclHandler declHandler;

  /**
   * true if no element has been completed yet
   */
  private boolean firstElement = true;

  public IDSADIBaseHandler(ContentHandler handler) {
    this.handler = handler;
    if (handler instanceof LexicalHandler) {
      lexicalHandler = (LexicalHandler)handler;
      // declHandler is only set when the handler is also a LexicalHandler. A non-null declHandler
      // therefore guarantees lexicalHandler can be used for the DTD.
      if (handler instanceof DeclHandler) {
        declHandler = (DeclHandler)handler;
      }
    }
  }

  public IDSADIXMLSupport.Namespaces getNamespaces() {
    return namespaces;
  }

  /**
   * The returned handler sends character, element, prefix-mapping and locator events straight to
   * the wrapped handler, bypassing elementStack and indentation. Document and
   * processing-instruction events fall to DefaultHandler's empty methods.
   */
  public DefaultHandler getSubHandler() throws SAXException {
    // make sure we're up to date before anybody
    // starts writing into things.
    completeStartElement();
    DefaultHandler contentHandler = new DefaultHandler() {
        public void characters(char[] array, int offset, int length)
          throws SAXException {
          handler.characters(array, offset, length);
        }

        public void ignorableWhitespace(char[] array,
                                        int offset,
                                        int length)
          throws SAXException {
          handler.ignorableWhitespace(array, offset, length);
        }

        public void startElement(String ns,
                                 String name,
                                 String qName,
                                 Attributes attrs)
          throws SAXException {
          handler.startElement(ns, name, qName, attrs);
        }

        public void endElement(String ns,
                               String name,
                               String qName)
          throws SAXException {
          handler.endElement(ns, name, qName);
        }

        public void startPrefixMapping(String prefix,
                                       String ns)
          throws SAXException {
          handler.startPrefixMapping(prefix, ns);
        }

        public void endPrefixMapping(String prefix)
          throws SAXException {
          handler.endPrefixMapping(prefix);
        }

        public void setDocumentLocator(Locator locator) {
          handler.setDocumentLocator(locator);
        }
    };
    return contentHandler;
  }

  /**
   * completeStartElement runs first, so the recorded depth includes the current element, and a
   * later call inside a nested element keeps the outer value. Example: inside a second-level
   * element the size is 6, so whitespace stays off until that element ends.
   */
  public void setSuppressIgnorableWhitespace()
    throws SAXException {
    completeStartElement();
    if (suppressIgnorableWhitespace < 0) {
      suppressIgnorableWhitespace
        = elementStack.size();
    }
  }

  public void newLine()
    throws SAXException {
    completeStartElement();
    if (suppressIgnorableWhitespace < 0) {
      handler.ignorableWhitespace(newLineArray, 0, newLineArray.length);
    }
  }

  public void padding(int count)
    throws SAXException {
    // While suppressed, nothing happens at all, not even completion of a pending start element.
    if (suppressIgnorableWhitespace < 0) {
      completeStartElement();
      // Example: count 45 writes 20, 20, then 5 spaces; count 0 writes an empty run.
      while (count > paddingArray.length) {
        handler.ignorableWhitespace(paddingArray, 0, paddingArray.length);
        count -= paddingArray.length;
      }
      handler.ignorableWhitespace(paddingArray, 0, count);
    }
  }

  public void characters(String text)
    throws SAXException {
    char[] array  = text.toCharArray();
    completeStartElement();
    handler.characters(array, 0, array.length);
  }

  /**
   * advance to the start of a new line and indent:
   */
  public void newIndent()
    throws SAXException {
    newLine();
    // Three spaces per open element: with two elements open, six spaces.
    padding(elementStack.size());
  }

  /**
   * complete the previous start element if necessary.
   */
  public void completeStartElement()
    throws SAXException {

    if (elementStarted) {

      String qName = buildPrefixedName(elementNS, elementName);

      // Runs once, for the root. The DTD must precede the root's startElement, and the base
      // attribute must join the pending attributes before they are sent.
      if (firstElement) {
        firstElement = false;
        if (namespaces.hasPrefixes()
            && declHandler != null) {
          lexicalHandler.startDTD(qName,
                                  null,
                                  null);
          namespaces.rewindMappings();
          while (namespaces.hasNextMapping()) {
            /*
             * It seems we must use the internalEntityDecl method
             * to emulate a namespace decl.
             */
            namespaces.nextMapping();
            declHandler.internalEntityDecl(namespaces.getMappingPrefix(),
                                           namespaces.getMappingNamespaceURI());
          }
          lexicalHandler.endDTD();
        }
        String baseNS = namespaces.getBaseNS();
        if (baseNS != null) {
          addAttribute(IDSADIXMLSupport.XML_NS,
                       "base",
                       baseNS);
        }
      }
      elementStarted = false;
      // The mark taken before this element's prefix mappings start is pushed with it. endElement
      // hands that mark back to setMark before calling endPrefixMappings.
      Object mark = namespaces.getMark();
      namespaces.startPrefixMappings(handler);
      // Indentation happens before the push, so the start tag gets the parent's depth, which is
      // the same depth endElement uses for the closing tag.
      newIndent();
      handler.startElement(elementNS,
                           elementName,
                           buildPrefixedName(elementNS, elementName),
                           elementAttributes);
      elementStack.add(elementNS);
      elementStack.add(elementName);
      elementStack.add(mark);
      namespaces.setMark();
      elementNS = null;
      elementName = null;
      elementAttributes.clear();
    }

  }

  /**
   * start an element.
   *
   * @param ns the element's namespace URI
   * @param name the element name without any prefix
   */
  public void startElement(String ns,
                           String name)
    throws SAXException {
    completeStartElement();
    elementStarted = true;
    elementNS = ns;
    elementName = name;
  }

  public String buildPrefixedName(String ns,
                                  String name)
    throws SAXException {
    String prefixedName;
    String prefix
      = namespaces.getPrefix(ns);
    if (prefix.equals("")) {
      prefixedName = name;
    }
    else {
      prefixedName = prefix + ":" + name;
    }
    return prefixedName;
  }

  /**
   * end the current element. If it hasn't already started, start it first.
   * @param ns if not null, does a check to make sure that this matches the
   * namespace of the current element.
   * @param name if not null, does a check to make sure that this matches the
   * name of the current element.
   */
  public void endElement(String ns, String name)
    throws SAXException {
    // If the element was still pending, it is emitted here and its end tag follows directly, with
    // no newline or indent.
    boolean wasElementStarted = elementStarted;
    completeStartElement();
    // Computed before popping: true when suppression began at this element's depth or deeper.
    boolean resetIgnorableWhitespace = suppressIgnorableWhitespace >= elementStack.size();
    namespaces.setMark(elementStack.removeLast());
    elementName = (String)elementStack.removeLast();
    elementNS = (String)elementStack.removeLast();
    // A null name or ns skips its check, as endElement() does for both.
    if (name != null && !elementName.equals(name)) {
      throw new IllegalStateException("name " + name
                                      + " does not match element start "
                                      + elementName);
    }
    if (ns != null && !elementNS.equals(ns)) {
      throw new IllegalStateException("ns " + ns
                                      + " does not match element ns "
                                      + elementNS);
    }
    if (!wasElementStarted) {
      newIndent();
    }
    handler.endElement(elementNS,
                       elementName,
                       buildPrefixedName(elementNS, elementName));
    // The reset comes after the end tag, so whitespace before it stays suppressed and whitespace
    // after it resumes.
    if (resetIgnorableWhitespace) {
      suppressIgnorableWhitespace = -1;
    }
    namespaces.endPrefixMappings(handler);
  }

  public void endElement()
    throws SAXException {
    endElement((String)null, (String)null);
  }

  /**
   * ns must not be null, since equals is called on it. An attribute in the element's own
   * unprefixed namespace is stored with an empty namespace and its bare name; any other attribute
   * gets prefix:name, for example "a:id".
   */
  public void addAttribute(String ns,
                           String name,
                           String type,
                           String value)
    throws SAXException {
    if (!elementStarted) {
      throw new IllegalStateException();
    }
    String prefixedName;
    if (ns.equals(elementNS)
        && namespaces.getPrefix(ns).equals("")) {
      prefixedName = name;
      ns = "";
    }
    else {
      prefixedName = namespaces.getPrefix(ns) + ":" + name;
    }
    elementAttributes.addAttribute(ns,
                                   name,
                                   prefixedName,
                                   type,
                                   value);
  }

  public void addAttribute(String ns,
                           String name,
                           String value)
    throws SAXException {
    addAttribute(ns, name, "CDATA", value);
  }

  public void addNotationAttribute(String ns,
                                   String name,
                                   String value)
    throws SAXException {
    addAttribute(ns, name, "NOTATION", value);
  }

  public void comment(String s)
    throws SAXException {
    // Without a LexicalHandler the comment is dropped, and a pending start element is not
    // completed.
    if (lexicalHandler != null) {
      completeStartElement();
      newIndent();
      char[] array = s.toCharArray();
      lexicalHandler.comment(array, 0, array.length);
    }
  }

  /**
   * handle start document.
   */
  public void startDocument()
    throws SAXException {
    handler.startDocument();
  }

  /**
   * handle end document.
   */
  public void endDocument()
    throws SAXException {
    if (!elementStack.isEmpty()) {
      throw new IllegalStateException("element stack is not empty: " + elementStack);
    }
    handler.endDocument();
  }

}
