/*
 * Static RDF helpers for the rest of the package: namespace prefix constants, two datatypes looked
 * up once when the class loads, a test of how many statements point at a resource, and a way to
 * cut a namespace from a URI.
 */
package org.eltano.rdf;

import com.hp.hpl.jena.datatypes.RDFDatatype;
import com.hp.hpl.jena.datatypes.TypeMapper;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.StmtIterator;

public final class IDSADIRDFSupport
{
   /**
    * Resolved once in the static block. Because the XML literal type goes through
    * getSafeTypeByName, that lookup gets a datatype even when the mapper has no entry for it.
    */
   static public RDFDatatype rdfXMLLiteralDatatype;
   static public RDFDatatype xsdDateTimeDatatype;

   static
   {
      TypeMapper typeMapper = TypeMapper.getInstance();
      rdfXMLLiteralDatatype = typeMapper.getSafeTypeByName(IDSADIRDFSupport.RDF_NS + "XMLLiteral");
      xsdDateTimeDatatype = typeMapper.getTypeByName("http://www.w3.org/2001/XMLSchema#dateTime");
   }

   private IDSADIRDFSupport()
   {
      // Throwing here stops the class from being built even through reflection, so only its static
      // members are used.
      throw new java.lang.Error();
   }

   /**
    * Counts down from size over the statements whose object is this resource, and stops as soon as
    * the count hits zero. For size 2 it reads at most two statements. A size of 0 or less returns
    * true only when it is exactly 0.
    */
   public static boolean hasAtLeastReferers(
      Resource resource, int size)
   {
      Model model = resource.getModel();
      StmtIterator it = model.listStatements(null, null, resource);

      try
      {
         while (size > 0 && it.hasNext())
         {
            size--;
            it.next();
         }
      }
      finally
      {
         it.close();
      }

      return (size == 0);
   }

   public static String getNamespaceOfURI(String uri)
   {
      String ns;
      int index;

      if (
         uri == null ||
            (index = uri.indexOf('#')) < 0)
      {
         ns = null;
      }
      else
      {
         // Keeps everything up to and including the first '#'. For "abc#def" index is 3, so the
         // result is "abc#". Without a '#', or for a null URI, the result is null.
         ns = uri.substring(0, index + 1);
      }

      return ns;
   }

   public static final String RDF_NS = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
   public static final String RDFS_NS = "http://www.w3.org/2000/01/rdf-schema#";
   public static final String OWL_NS = "http://www.w3.org/2002/07/owl#";
   public static final String JA_NS = "http://jena.hpl.hp.com/2005/11/Assembler#";
}
