/*
 * Map over a model property whose keys are subject URIs.
 */
package org.eltano.rdf;

import com.hp.hpl.jena.datatypes.RDFDatatype;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;

public class ModelAsURIMap<V>
   extends ModelAsMap<String, V>
{
   public ModelAsURIMap(Model model, Property property, RDFDatatype datatype, String language)
   {
      super(model, property, datatype, language);
   }

   protected String createKeyFromResource(Resource resource)
   {
      return resource.getURI();
   }

   protected Resource createResourceFromKey(String key)
   {
      // Getting the resource for a key adds no statement, so lookups of missing keys leave the
      // model unchanged.
      return model.createResource(key);
   }
}
