package org.eltano.rdf.writer;

import com.hp.hpl.jena.datatypes.RDFDatatype;
import com.hp.hpl.jena.rdf.model.AnonId;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.RSIterator;
import com.hp.hpl.jena.rdf.model.ReifiedStatement;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.eltano.collection.CloseableMap;
import org.eltano.rdf.IDSADIRDFSupport;
import org.eltano.type.InstanceFactory;
import org.eltano.xml.sax.IDSADIBaseHandler;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Writes a Jena model as RDF/XML through SAX events. Three maps, keyed by subject URI, blank-node
 * label or reifier URI, record render state: a null value means pending, and a non-null value
 * means the entry is already handled.
 */
public class IDSADIRDFBaseHandler
  extends IDSADIBaseHandler
{
  private final CloseableMap   <String,String>   uriMap;
  private final CloseableMap   <String,String>   blankNodeMap;
  private final CloseableMap   <String,String>   reifiedMap;
  
  private final Model model;

  // RDF resources.
  
  private final Property rdfTypeProperty;
  private final Resource rdfListResource;
  private final Resource rdfNilResource;
  private final Property rdfFirstProperty;
  private final Property rdfRestProperty;
  private final Resource rdfStatementResource;
  private final Property rdfSubjectProperty;
  private final Property rdfPredicateProperty;
  private final Property rdfObjectProperty;

  private SAXParserFactory saxParserFactory;
  private String                 splitterNS,
                                 splitterName;
  /**
   * Source of generated blank-node labels: b0, b1, b2 and so on, unique per handler.
   */
  private long                   blankNodeCount;
  private boolean                debug = false;
  
  /**
   * Value for blank nodes written inline. Being non-null, it keeps them out of the top-level
   * blank-node pass in go().
   */
  private static final String ANON_ID = "<anon-id>";              // Marks bnodes rendered in place.
  
  // Namespace of the debugging attributes.
  
  static final String DEBUG_NS = "http://ns.ids-adi.org/debug#";
  
  /**
   * The factory is called three times so that each kind of subject gets its own map.
   */
  public IDSADIRDFBaseHandler
    ( ContentHandler contentHandler, Model model, InstanceFactory <CloseableMap<String,String>> mapFactory    )
  {
    super( contentHandler );
    
    this.model = model;
    this.rdfTypeProperty      = model.createProperty("http://www.w3.org/1999/02/22-rdf-syntax-ns#type");
    this.rdfListResource      = model.getProperty("http://www.w3.org/1999/02/22-rdf-syntax-ns#List");
    this.rdfNilResource       = model.createResource("http://www.w3.org/1999/02/22-rdf-syntax-ns#nil");
    this.rdfFirstProperty     = model.createProperty("http://www.w3.org/1999/02/22-rdf-syntax-ns#first");
    this.rdfRestProperty      = model.createProperty("http://www.w3.org/1999/02/22-rdf-syntax-ns#rest");
    this.rdfStatementResource = model.getProperty("http://www.w3.org/1999/02/22-rdf-syntax-ns#Statement");
    this.rdfSubjectProperty   = model.createProperty("http://www.w3.org/1999/02/22-rdf-syntax-ns#subject");
    this.rdfPredicateProperty = model.createProperty("http://www.w3.org/1999/02/22-rdf-syntax-ns#predicate");
    this.rdfObjectProperty    = model.createProperty("http://www.w3.org/1999/02/22-rdf-syntax-ns#object");

    this.uriMap       = mapFactory.newInstance();
    this.blankNodeMap = mapFactory.newInstance();
    this.reifiedMap   = mapFactory.newInstance();
  }
  
  /**
   * Set whether or not to debug.
   * If debugging is enabled then {@link #addDebugAttribute(String,String) addDebugAttribute} may be invoked.
   */
  
  public void setDebug( boolean debug ) { this.debug = debug; }
  
  /**
   * Return whether to debug.
   * <p>
   * If debugging is enabled then {@link #addDebugAttribute(String,String) addDebugAttribute} may be invoked.
   */
  
  public boolean getDebug() { return debug; }
  
  // ===========================================================================
  // Protected
  // ===========================================================================
  
  /**
   * Add a normal RDF synatx attribute to the element.
   * @throws SAXException Thrown from the underlying component.
   */
  
  protected void addRDFURIAttribute( String name, String value )
    throws SAXException
  {
    // The value goes through getValueURI of the current namespaces before it becomes an rdf
    // attribute.
    addAttribute( "http://www.w3.org/1999/02/22-rdf-syntax-ns#", name, getNamespaces().getValueURI(value) );
  }
  
  /**
   * Add an attribute on the debug namespace.
   * This method may only be called if the debugging flag has been set.
   * @throws SAXException Thrown from the underlying component.
   */
  
  protected void addDebugAttribute( String name, String value )
    throws SAXException
  {
    // Debug attributes are only allowed while debugging is on; otherwise this throws
    // IllegalStateException.
    if ( ! debug )
    {
      throw new IllegalStateException();
    }
    
    addAttribute( DEBUG_NS, name, value );
  }
  
  /**
   * Split the URI into namespace and local name.
   * Note that this may be off for unusual names that XML will fight over.
   */
  
  protected void split( String uri )
  {
    char [] uriChars = uri.toCharArray();
    int start = uriChars.length - 1;
    char   ch;
    
    for(;;)
    {
      if ( start < 0 )
      {
        break;                          
      }
      
      ch = uriChars[ start ];
      
      if ( ch == '/' || ch == '#' )
      {
        break;                          
      }
      
      start--;
    }
    
    start++;
    
    splitterNS = new String( uriChars, 0, start );
    splitterName = new String( uriChars, start, uriChars.length - start );
  }
  
  /**
   * The label ignores userLabel and comes only from the counter.
   */
  protected String newBlankNodeLabel( String userLabel )
  {
    return "b" + (blankNodeCount++);
  }
  
  /**
   * On the first visit to a blank node, one with two or more referers gets a generated label and
   * is written with rdf:nodeID; any other is written inline. Later visits only emit a reference.
   * When direct is true, the nodeID goes on the current element; otherwise it goes on a new
   * rdf:Description.
   */
  private void linkBlankResource( Resource r, boolean direct )
    throws SAXException
  {
    String nodeId = r.getId().getLabelString();
    String rdfId;
    
    if ( (rdfId = blankNodeMap.get( nodeId )) != null )
    {
      // We have processed the resource.  Emit a reference.
      if ( ! direct )
      {
        startElement( "http://www.w3.org/1999/02/22-rdf-syntax-ns#", "Description" );
      }
      
      addRDFURIAttribute( "nodeID", rdfId );
      
      if ( debug )
      {
        addDebugAttribute( "label", nodeId );
      }
      if ( ! direct )
      {
        endElement();
      }
    }
    else
    {
      // This resource has not been dealt with. 
      
      if ( IDSADIRDFSupport.hasAtLeastReferers( r, 2 ) )
      {
        // Fully process the reference.
        
        rdfId = newBlankNodeLabel( nodeId );
        // The label is stored before rendering, because mayRenderAbout reads it back, and a cycle
        // back to this node then emits a reference instead of recursing.
        blankNodeMap.put( nodeId, rdfId );
        
        renderResource( r, true, direct );
      }
      else
      {
        // This is only going to be seen once in rendering, so just
        // follow the link immediately. 
        
        blankNodeMap.put( nodeId, ANON_ID );
        
        renderResource( r, false, direct );
      }
    }
  }
  
  /**
   * Render a statement, once for each of its reifications if it is reified.
   */
  
  protected void renderStatement( Statement stat )
    throws SAXException
  {
    // A reified statement is written once per reification, each time with that reifier's rdf:ID.
    if ( stat.isReified() )
    {
      RSIterator rsi = stat.listReifiedStatements();
      
      try
      {
        while ( rsi.hasNext() )
        {
          ReifiedStatement  rstat = rsi.nextRS();
          
          if ( renderStatementWithId( stat, rstat ) != null )
          {
            comment( "@warning - could not link reified resource" );
          }
        }
      }
      finally
      {
        rsi.close();
      }
    }
    else
    {
      // Always direct.
      
      renderStatementWithId( stat, null );
    }
  }
  
  /**
   * Render the value of a literal as either a
   * datatype literal or a language literal
   * using the appropriate attributes.
   */
  
  protected final void renderLiteral( Literal lit )
    throws SAXException
  {
    // XML literals throw UnsupportedOperationException.
    if ( lit.isWellFormedXML() )
    {
      // XML literal content is not supported.
      
      throw new UnsupportedOperationException( "convert literal to stream" );
    }
    else
    {
      RDFDatatype datatype;

      // A datatype takes precedence; xml:lang is written only for literals without one.
      if ( (datatype = lit.getDatatype()) != null )
      {
        addRDFURIAttribute( "datatype", datatype.getURI() );

        setSuppressIgnorableWhitespace();
        
        characters( lit.getString() );
      }
      else
      {
        String lang = lit.getLanguage();

        if ( lang != null && ! lang.equals("") )
        {
          addAttribute( "http://www.w3.org/XML/1998/namespace", "lang", lang );
        }

        setSuppressIgnorableWhitespace();
        characters( lit.getString() );
      }
    }
  }
  
  /**
   * Render a statement, possibly on behalf of a reification resource.
   * Returns null, as no proxy bnode is ever linked.
   */
  
  protected AnonId renderStatementWithId( Statement stat, ReifiedStatement rstat )
    throws SAXException
  {
    if ( rstat != null )
    {
      comment( "@note property reification" );
    }
    
    // The split fields are read straight away by startElement, before any nested call can
    // overwrite them.
    split( stat.getPredicate().getURI() );

    startElement( splitterNS, splitterName );      // The RDF property.
    
    AnonId  failedLinkReturn = null;
    
    // Emit an ID if the resource is URI-named.
    
    if ( rstat != null )
    {
      String uri;

      if ( (uri = rstat.getURI()) != null )
      {
        // A URI reifier becomes an rdf:ID only if the namespaces give it a local id; otherwise
        // this throws IllegalArgumentException.
        String localName = getNamespaces().getLocalId( uri );   

        if ( localName == null )
        {
          failedLinkReturn = AnonId.create();
          
          throw new IllegalArgumentException( "RDF/XML has no well-supported way of expressing bnodes here" );
        }
        else
        {
          addRDFURIAttribute( "ID", localName );
          // Marked done so that the reification pass in go() does not write this reifier again as
          // an rdf:Statement.
          reifiedMap.put( uri, "done" );
        }
      }
      else
      {
        // A blank reifier has no attribute here (rdf:nodeID would name the property value);
        // it is rendered with the other blank-node resources.  Proceed with the property value.
      }
    }

    RDFNode value = stat.getObject();

    if ( value.isLiteral() )
    {
      renderLiteral( (Literal) value );
    }
    else
    {
      // We can indulge accumulated knowledge about the resource,
      // as for example whether it is a bnode or scheme-named.
    
      Resource r = (Resource) value;

      // A URI object becomes rdf:resource, and a blank object is linked on this same property
      // element.
      if ( value.isURIResource() )
      {
        addRDFURIAttribute( "resource", r.getURI() );
      }
      else
      {
        // If the resource has a blank node name then prescribe it,
        // rather than allowing to be auto-named.
      
        linkBlankResource( r, true );
      }
    }
    
    endElement();             // The RDF property. 
    
    return failedLinkReturn;
  }
  
  /**
   * If requested then emit the 'about' attribute
   * if URI-named or refer to it by nodeID if
   * blank-named.
   */
  
  protected void mayRenderAbout( Resource r, boolean linkMe )
    throws SAXException
  {
    // A blank subject must already have a blankNodeMap entry. linkBlankResource and go() store it
    // before calling renderResource.
    if ( linkMe )
    {
      // Output an attribute pointing to the subject.
      
      if ( r.isURIResource() )
      {
        addRDFURIAttribute( "about", r.getURI() );
      }
      else
      {
        String bnodeId;

        if ( (bnodeId = blankNodeMap.get( r.getId().getLabelString() )) != null )
        {
          addAttribute( "http://www.w3.org/1999/02/22-rdf-syntax-ns#", "nodeID", bnodeId );
        }
        else
        {
          throw new Error();
        }
      }
    }
  }
  
  /**
   * Walks the rdf:rest chain and returns true only if it reaches rdf:nil through cells that are
   * blank, have fewer than two referers, carry one non-literal rdf:first and one rdf:rest, and
   * have no other property than rdf:type rdf:List. Starting at rdf:nil returns true.
   */
  protected boolean isCollectionCandidate( Resource r )
  {
    // Go through list, testing if for collectibility.
    
    boolean collectible = false;     // Provisionally.
    
    for ( ; r != null; )
    {
      if ( r.equals( rdfNilResource ) )
      {
        collectible = true;
        
        break;
      }
      
      if ( r.getURI() != null )
      {
        // URI-named resources are never collected.
        
        break;
      }
      
      if ( IDSADIRDFSupport.hasAtLeastReferers( r, 2 ) )
      {
        // Resources used more than once are never collected.
        
        break;
      }

      // Scan the resource for statements that
      // would invalidate it as a part of a collection.

      RDFNode  firstValue = null,
               restValue  = null;

      StmtIterator  si = r.listProperties();

      try
      {
        while ( si.hasNext() )
        {
          Statement stat = si.nextStatement();
          Property prop = stat.getPredicate();
          
          if ( prop.equals( rdfFirstProperty ) )
          {
            // If we already saw a candidate for the value then reject immediately.
            
            if ( firstValue != null )
            {
              // Setting r to null marks the chain rejected for the check after the scan.
              r = null;
              break;
            }
            
            firstValue = stat.getObject();
          }
          else if ( prop.equals( rdfRestProperty ) )
          {
            // If we already saw an 'rdf:rest' then reject immediately.
            
            if ( restValue != null )
            {
              r = null;
              break;
            }
            
            restValue = stat.getObject();
          }
          else if ( prop.equals( rdfTypeProperty ) )
          {
            RDFNode type = stat.getObject();

            // Only an rdf:List type is allowed.
            
            if ( ! type.equals(rdfListResource) )
            {
              r = null;
              break;
            }
          }
          else
          {
            // Unexpected (or illegal) other statement. Not a collection.
            
            r = null;
            break;
          }
        }
      }
      finally
      {
        si.close();
      }
      
      // The candidate has reached an end (missing or bad property, missing or bad tail. 
      
      if ( r == null )
      {
        // Bad cancidate.
        
        break;
      }
      if ( firstValue == null )
      {
        // A list resource with no value. Not a collection.
        
        r = null;
        break;
      }
      else if ( firstValue.isLiteral() )
      {
        // can't be in a collection.
        
        r = null;
        break;
      }
      else if ( restValue == null )
      {
        r = null;
        break;
      }
      else if ( restValue.isLiteral() )
      {
        // Incorrectly ill-typed expression
        
        r = null;
        break;
      }
      else if ( restValue.equals( rdfNilResource ) )
      {
        // End of list.
        
        r = (Resource) restValue;

        collectible = true;
        
        break;
      }
      else
      {
        // No obvious problem.  Keep chasing list.
        
        if ( ((Resource) restValue).getURI() != null )
        {
          // List reaches URI-named resource? Go no further.
          
          r = null;
          break;
        }
        
      }
      
      // The next candidate is awaiting.
      
      r = (Resource) restValue;
    }
    
    return collectible;
  }
  
  /**
   * Returns the single value of p, or null when there is none. A second value throws
   * IllegalStateException. The iterator is closed on every path.
   */
  protected RDFNode getObject(Resource r, Property p)
  {
    RDFNode result;
    
    StmtIterator si = r.listProperties( p );
    
    try
    {
      if ( ! si.hasNext() )
      {
        result = null;
      }
      else
      {
        result = si.nextStatement().getObject();
        
        if ( si.hasNext() )
        {
          // Two values for one property. Funny.
        
          throw new IllegalStateException( "resource " + r + " has multiple properties for " + p );
        }
      }
    }
    finally
    {
      si.close();
    }
    
    return result;
  }
  
  protected void renderReference( Resource object )
    throws SAXException
  {
    // We can indulge accumulated knowledge about the resource,
    // as for example whether it is a bnode or scheme-named.

    if ( object.getURI() != null )
    {
      addRDFURIAttribute( "resource", object.getURI() );
    }
    else
    {
      // If the resource has a blank node name then prescribe it,
      // rather than allowing it to be auto-named.
      
      linkBlankResource( object, true );
    }
  }
  
  protected void renderPredicateObject( Property predicate, RDFNode object )
    throws SAXException
  {
    split( predicate.getURI() );
    
    startElement( splitterNS, splitterName );
    
    if ( object instanceof Resource )
    {
      renderReference( (Resource) object );
    }
    else
    {
      renderLiteral( (Literal) object );
    }
    
    endElement();
  }
  
  /**
   * Create a reification in-line, since we are save that the statement props wont be used for anything else.
   */
  
  protected void renderReification( Resource r )
    throws SAXException
  {
    ReifiedStatement rs = r.as( ReifiedStatement.class );
    
    Statement         stat = rs.getStatement();
    Resource          subjectValue = stat.getSubject();
    Property          predicateProperty = stat.getPredicate();
    RDFNode           objectValue = stat.getObject();
    
    comment( "@note instantiated reification" ); 
    
    // Written inline as an rdf:Statement carrying rdf:about, followed by subject, predicate and
    // object properties.
    startElement( "http://www.w3.org/1999/02/22-rdf-syntax-ns#", "Statement" );                       // The reification itself.
    mayRenderAbout( r, true );
    renderPredicateObject( rdfSubjectProperty, subjectValue );
    renderPredicateObject( rdfPredicateProperty, predicateProperty );
    renderPredicateObject( rdfObjectProperty, objectValue );

    endElement();
  }
  
  /**
   * Render the given collection, with the given first, at the current level of indentation.
   */
  
  protected void renderCollection( Resource collectionHead )
    throws SAXException
  {
    // The attribute goes on the element currently open, so it must come before the first member is
    // written.
    addAttribute( "http://www.w3.org/1999/02/22-rdf-syntax-ns#", "parseType", "Collection" );
    
    for ( Resource r = collectionHead; r != null; )
    {
      RDFNode value = getObject( r, rdfFirstProperty );

      // Each list cell is marked inline, so the blank-node pass in go() skips it.
      blankNodeMap.put( r.getId().getLabelString(), ANON_ID );

      // A URI member becomes an empty rdf:Description with rdf:about. A blank member is linked
      // inside its own rdf:Description.
      if ( value.isURIResource() ) 
      {
        startElement( "http://www.w3.org/1999/02/22-rdf-syntax-ns#", "Description" );

        addRDFURIAttribute( "about", ((Resource) value).getURI() );

        endElement();
      }
      else
      {
        linkBlankResource( (Resource) value, false );
      }

      // The walk ends when rdf:rest is missing or is rdf:nil.
      r  = (Resource) getObject( r, rdfRestProperty );

      if ( r != null )
      {
        if ( r.equals( rdfNilResource ) )
        {
          r = null;
        }
      }
    }
  }
  
  /**
   * Render a resource. 
   */
  
  protected void renderResource( Resource r, boolean writeAbout, boolean rawBlank )
    throws SAXException
  {
    boolean omitType = false;

    // If there is a type property then use its first value as the node tag.
   
    StmtIterator si = r.listProperties( rdfTypeProperty );

    try
    {
      RDFNode  typeValue;
    
      if ( si.hasNext() && ! (typeValue = si.nextStatement().getObject()).equals( rdfListResource ) ) 
      {
        // There is a type value that is not <rdf:List>.
      
        if ( ! typeValue.isURIResource() )
        {
          // A type used as a tag must be a URI resource; otherwise this throws
          // IllegalStateException.
          throw new IllegalStateException();            // types must be URI resources.
        }
    
        split( ((Resource) typeValue).getURI() );

        startElement( splitterNS, splitterName );
    
        mayRenderAbout( r, writeAbout );              // Maybe requested via the about attribute.
     
        while ( si.hasNext() )
        {
          renderStatement( si.nextStatement() );
        }
        
        omitType = true;
      }
      else
      {
        startElement( "http://www.w3.org/1999/02/22-rdf-syntax-ns#", "Description" );
        
        mayRenderAbout( r, writeAbout );              // Maybe requested via the about attribute.
      }
    }
    finally
    {
      si.close();
    }
  
    // Render the property statements, except the types when one is used for the tag.
  
    si = r.listProperties();
  
    try
    {
      while ( si.hasNext() )
      {
        Statement stat = si.nextStatement();

        Property prop = stat.getPredicate();

        if ( omitType && prop.equals( rdfTypeProperty ) )
        {
          // skip it.
        }
        else
        {
          renderStatement( stat );
        }
      }
    }
    finally
    {
      si.close();
    }
    endElement();
  }
  
  // ===========================================================================
  // Public
  // ===========================================================================
  
  public void go() throws SAXException
  {
    startDocument();
    startElement( "http://www.w3.org/1999/02/22-rdf-syntax-ns#", "RDF" );
    
    // Survey to find resources having URIs, blank nodes, or reifications.

    StmtIterator si = model.listStatements();
    
    try
    {
      while ( si.hasNext() )
      {
        Statement stat = si.nextStatement();
        
        Resource subj = stat.getSubject();
        String   uri  = subj.getURI();
        
        if ( uri != null )
        {
          if ( subj.hasProperty( rdfTypeProperty, rdfStatementResource ) )
          {
            // A URI subject typed rdf:Statement is entered in both uriMap and reifiedMap.
            reifiedMap.put( uri, null );
          }
          
          uriMap.put( uri, null );
        }
        else
        {
          blankNodeMap.put( subj.getId().getLabelString(), null );
        }
      }
    }
    finally
    {
      si.close();
    }
    
    // Render URI-named resources.
    
    comment( "resources with uris" );
    
    for ( Iterator<Map.Entry<String,String>> i = uriMap.entrySet().iterator(); i.hasNext(); )
    {
      Map.Entry<String,String> e = i.next();
      
      String  uri   = e.getKey(),
              stage = e.getValue();
        
      if ( stage == null )
      {
        // Marked done before rendering, so references met during rendering see it as handled.
        e.setValue( "done" );
        
        renderResource( model.createResource(uri), true, false );
      }
    }
    
    // Render reifications.
    
    for ( Iterator<Map.Entry<String,String>> i = reifiedMap.entrySet().iterator(); i.hasNext(); )
    {
      Map.Entry<String,String> e = i.next();
      
      String  uri   = e.getKey(),
              stage = e.getValue();
        
      // Reifiers already written with rdf:ID are marked done and skipped here.
      if ( stage == null )
      {
        e.setValue( "done" );
        
        renderReification( model.createResource(uri) );
      }
    }
    
    // Blank-named resources.  Allow local names by which to reference the node.
    
    comment( "other blank-node resources" );
    
    // The loop runs over a copy because rendering can add new blank nodes to blankNodeMap, which
    // would otherwise change the set being iterated.
    for ( Iterator<Map.Entry<String,String>> i = new ArrayList<Map.Entry<String,String>>( blankNodeMap.entrySet() ).iterator(); i.hasNext(); )
    {
      Map.Entry<String,String>  e = i.next();
      
      String  nodeId = e.getKey();
      String  state  = e.getValue();
      
      if ( state == null )
      {
        // The label is set before rendering because mayRenderAbout reads it from blankNodeMap for
        // the nodeID.
        e.setValue( newBlankNodeLabel( nodeId ) );
        
        // The resource is rebuilt from its surveyed label, so it is the same blank node.
        renderResource( model.createResource( new AnonId(nodeId))             ,true, false );
      }
    }
    
    endElement( "http://www.w3.org/1999/02/22-rdf-syntax-ns#", "RDF" );
    endDocument();
  }
}
