/*
 * Streams a Jena SPARQL result set to a SAX ContentHandler as the events of a SPARQL results XML
 * document. drive() emits a sparql root with a head listing each result variable, then a results
 * element holding one result per solution. Each bound variable becomes a binding element wrapping
 * a literal, uri or bnode child. Element names are unprefixed because the results namespace is
 * mapped as the default prefix for the whole document. The static sendCharacterData helpers turn
 * strings into characters() calls.
 */
package org.eltano.rdf.sparql.sax;

import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;

import java.util.Iterator;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class ResultSetContentHandlerDriver
{
  public static final String SPARQL_RS_NS = "http://www.w3.org/2005/sparql-results#";
  
  public void drive( ResultSet rs, ContentHandler handler )
    throws SAXException
  {
    // Shared empty attribute set for every element without attributes; it is never added to, so
    // reusing it is harmless.
    Attributes atts = new AttributesImpl();
    
    // <?xml ...." ?>

    handler.startDocument();
    // Mapping the default prefix before the first startElement lets every element below carry an
    // empty prefix in its qualified name.
    handler.startPrefixMapping( "", SPARQL_RS_NS );        // (default namespace)
    
    // <head>

    handler.startElement( SPARQL_RS_NS, "sparql", "sparql", atts );
    handler.startElement( SPARQL_RS_NS, "head", "head", atts );
    
    // The same variable list drives both the head and every row, so bindings appear in head order;
    // for vars [x, y] with only x bound, a row yields just one binding, named x.
    List vars = rs.getResultVars();

    for (Iterator i = vars.iterator(); i.hasNext(); )
    {
      // A fresh attribute set per variable keeps each variable element down to its own single name
      // attribute.
      AttributesImpl vatt = new AttributesImpl();
      vatt.addAttribute( "", "name", "name", "CDATA", (String) i.next() );
      handler.startElement( SPARQL_RS_NS, "variable", "variable", vatt );
      handler.endElement( SPARQL_RS_NS, "variable", "variable" );
    }
    
    handler.endElement( SPARQL_RS_NS, "head", "head" );

    // <results>

    handler.startElement( SPARQL_RS_NS, "results", "results", atts );

    // Iterating consumes the result set, so it cannot be driven a second time afterwards.
    while ( rs.hasNext() )
    {
      QuerySolution qs = rs.nextSolution();
      
      handler.startElement( SPARQL_RS_NS, "result", "result", atts );

      for (Iterator i = vars.iterator(); i.hasNext(); )
      {
        AttributesImpl batt = new AttributesImpl();
        
        String arg = (String) i.next();
        
        RDFNode binding = qs.get( arg );
        
        // Unbound variables are left out of the result.
        
        if ( binding == null )
        {
          continue;
        }
        
        batt.addAttribute( "", "name", "name", "CDATA", arg );
        handler.startElement( SPARQL_RS_NS, "binding", "binding", batt );

        if ( binding.isLiteral() )
        {
          Literal l = (Literal) binding;
          
          AttributesImpl vatt = new AttributesImpl();
          
          String datatype = l.getDatatypeURI();
          String  lang    = l.getLanguage();
          
          // An empty datatype URI is treated like a missing one, so no datatype attribute is
          // written.
          if ( datatype != null && ! datatype.equals("") )
          {
            vatt.addAttribute( "", "datatype", "datatype", "CDATA", datatype );
          }
          if ( lang != null && ! lang.equals("") )
          {
            // The lang attribute goes in the XML namespace with the xml prefix, giving xml:lang.
            vatt.addAttribute( "http://www.w3.org/XML/1998/namespace", "lang", "xml:lang", "CDATA", lang );
          }
          
          handler.startElement( SPARQL_RS_NS, "literal", "literal", vatt );
          
          // Well-formed XML literals are sent as character data too.
          
          if ( l.isWellFormedXML() )
          {
            sendCharacterData( handler, l.getLexicalForm() );
            
          }
          else
          {
            sendCharacterData( handler, l.getLexicalForm() );
          }
          
          handler.endElement( SPARQL_RS_NS, "literal", "literal" );
        }
        else // Resource.
        {
          // Any non-literal node is handled as a resource: either URI-named or blank.
          Resource r = (Resource) binding;
          
          if ( r.isURIResource() )
          {
            handler.startElement( SPARQL_RS_NS, "uri", "uri", atts );
            sendCharacterData( handler, r.getURI() );
            handler.endElement( SPARQL_RS_NS, "uri", "uri" );
          }
          else
          {
            handler.startElement( SPARQL_RS_NS, "bnode", "bnode", atts );
            // Blank nodes are written using their Jena label string.
            sendCharacterData( handler, r.getId().getLabelString() );
            handler.endElement( SPARQL_RS_NS, "bnode", "bnode" );
          }
        }
        handler.endElement( SPARQL_RS_NS, "binding", "binding" );
      }
      handler.endElement( SPARQL_RS_NS, "result", "result" );
    }
    
    handler.endElement( SPARQL_RS_NS, "results", "results" );
    handler.endElement( SPARQL_RS_NS, "sparql", "sparql" );
    
    // The prefix mapping is ended only after the root element closes, which mirrors the order it
    // was started in.
    handler.endPrefixMapping( "" );        // (default namespace)
    handler.endDocument();
  }
  
  public static final void sendCharacterData( ContentHandler handler, char [] chars )
    throws SAXException
  {
    handler.characters( chars, 0, chars.length );
  }
  
  public static final void sendCharacterData( ContentHandler handler, String s )
    throws SAXException
  {
    // An empty string still produces a characters() call, with a length of zero.
    sendCharacterData( handler, s.toCharArray() );
  }
}
