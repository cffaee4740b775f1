/*
 * Tests the RDF writer and the SPARQL results driver by round trips through Jena. A model with
 * typed and language literals, nested and shared blank nodes, a list and reified statements is
 * written as RDF/XML and must read back isomorphic. The same handler's SAX events also feed Jena's
 * SAX2Model directly, SELECT results driven as XML must parse back with the same variables and
 * values, and the support helpers find a URI's namespace and count referers.
 */
package org.eltano.rdf;

import static org.junit.Assert.*;

import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.query.ResultSetFactory;
import com.hp.hpl.jena.rdf.arp.SAX2Model;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eltano.collection.CloseableMap;
import org.eltano.collection.CloseableTreeMap;
import org.eltano.rdf.sparql.sax.ResultSetContentHandlerDriver;
import org.eltano.rdf.writer.IDSADIRDFBaseHandler;
import org.eltano.type.InstanceFactory;
import org.eltano.xml.sax.IDSADISerializer;
import org.junit.Test;

public class RDFWritingTest
{
   private static final String EX = "http://example.org/ns#";

   /**
    * Gives the writer a new CloseableTreeMap each time it asks for a map.
    */
   private static final InstanceFactory<CloseableMap<String, String>> TREE_MAPS =
      new InstanceFactory<CloseableMap<String, String>>()
      {
         public CloseableMap<String, String> newInstance()
         {
            return new CloseableTreeMap<String, String>();
         }
      };

   @Test
   public void writesRDFXMLThatJenaReadsBackIsomorphic()
      throws Exception
   {
      Model model = ModelFactory.createDefaultModel();
      // The data mixes a blank node shared by two subjects, one used once, one unreferenced and
      // two anonymous pairs, so the writer must choose between nesting and nodeID for each.
      model.read(new StringReader(
         "@prefix ex: <" + EX + "> .\n"
            + "@prefix xsd: <http://www.w3.org/2001/XMLSchema#> .\n"
            + "ex:alice a ex:Person ; ex:name \"Alice\"@en ; ex:age \"42\"^^xsd:int ;\n"
            + "  ex:address [ ex:city \"Oslo\" ] ; ex:knows ex:bob ; ex:likes _:shared .\n"
            + "ex:bob ex:list ( ex:a ex:b ) ; ex:likes _:shared .\n"
            + "_:shared ex:name \"shared\" .\n"
            + "_:alone ex:name \"alone\" .\n"
            + "[] ex:knows [] .\n"
            + "[] ex:knows [] .\n"), null, "N3");
      Statement says =
         model.createStatement(model.createResource(EX + "bob"), model.createProperty(EX + "says"), "hi");
      model.add(says);
      // The same statement is reified twice, once under the URI claim and once anonymously, and a
      // statement that was never asserted is reified as rumour.
      model.createReifiedStatement(EX + "claim", says);
      model.createReifiedStatement(says);
      model.createReifiedStatement(EX + "rumour", model.createStatement(says.getSubject(), says.getPredicate(), "ho"));

      StringWriter text = new StringWriter();
      IDSADIRDFBaseHandler writer = new IDSADIRDFBaseHandler(new IDSADISerializer(text), model, TREE_MAPS);
      // With this base, URIs in the ex namespace can be written relative, which is why the output
      // holds ID="claim" rather than the full URI.
      writer.getNamespaces().setBaseNS("http://example.org/ns");
      writer.go();

      assertTrue(text.toString(), text.toString().contains("p.0:ID=\"claim\""));
      assertTrue(text.toString(), text.toString().contains("p.0:nodeID="));
      Model read = ModelFactory.createDefaultModel();
      read.read(new StringReader(text.toString()), null, "RDF/XML");
      assertTrue(text.toString(), read.isIsomorphicWith(model));
   }

   @Test
   public void jenaReadsTheSAXEventsWithLanguageAndBase()
      throws Exception
   {
      Model model = ModelFactory.createDefaultModel();
      model.createResource(EX + "alice").addProperty(model.createProperty(EX + "name"), "Alice", "en");

      Model read = ModelFactory.createDefaultModel();
      // The base given to SAX2Model differs from the writer's base, so the round trip holds only
      // if the events carry their own base.
      SAX2Model events = SAX2Model.create("http://elsewhere.org/", read);
      IDSADIRDFBaseHandler writer = new IDSADIRDFBaseHandler(events, model, TREE_MAPS);
      writer.getNamespaces().setBaseNS("http://example.org/ns");
      writer.go();
      // Closing SAX2Model finishes the parse, so the statements are in read before the comparison.
      events.close();
      assertTrue(read.isIsomorphicWith(model));
   }

   @Test
   public void drivesSPARQLResultsAsXML()
      throws Exception
   {
      Model model = ModelFactory.createDefaultModel();
      Resource alice = model.createResource(EX + "alice");
      Property p = model.createProperty(EX + "p");
      alice.addProperty(p, model.createTypedLiteral(42));
      alice.addProperty(p, "hello", "en");
      // The objects cover a typed literal, a language literal, a blank node and a URI; the
      // OPTIONAL variable never binds because no q triples exist.
      alice.addProperty(p, model.createResource());
      alice.addProperty(p, model.createResource(EX + "bob"));

      StringWriter text = new StringWriter();
      new ResultSetContentHandlerDriver().drive(QueryExecutionFactory.create(
         "SELECT ?s ?o ?none WHERE { ?s <" + EX + "p> ?o OPTIONAL { ?o <" + EX + "q> ?none } }",
         model).execSelect(), new IDSADISerializer(text));

      ResultSet back = ResultSetFactory.fromXML(text.toString());
      assertEquals(Arrays.asList("s", "o", "none"), back.getResultVars());
      Set<String> objects = new HashSet<String>();
      while (back.hasNext())
      {
         QuerySolution row = back.nextSolution();
         assertEquals(EX + "alice", row.getResource("s").getURI());
         // An unbound variable must be left out of each result row rather than written empty.
         assertFalse(row.contains("none"));
         objects.add(row.get("o").isAnon() ? "bnode" : row.get("o").toString());
      }
      assertEquals(new HashSet<String>(Arrays.asList(EX + "bob", "bnode", "hello@en",
         "42^^http://www.w3.org/2001/XMLSchema#int")), objects);
   }

   @Test
   public void supportFindsNamespacesAndReferers()
   {
      assertEquals(EX, IDSADIRDFSupport.getNamespaceOfURI(EX + "alice"));
      // Here the URI without # gives null, while the # form gives everything up to and including
      // #.
      assertNull(IDSADIRDFSupport.getNamespaceOfURI("http://example.org/alice"));

      Model model = ModelFactory.createDefaultModel();
      Resource bob = model.createResource(EX + "bob");
      Property p = model.createProperty(EX + "knows");
      model.createResource(EX + "alice").addProperty(p, bob);
      // With one referring statement, bob does not reach a count of two; a second subject
      // referring to it does.
      assertFalse(IDSADIRDFSupport.hasAtLeastReferers(bob, 2));
      model.createResource(EX + "carol").addProperty(p, bob);
      assertTrue(IDSADIRDFSupport.hasAtLeastReferers(bob, 2));
   }
}
