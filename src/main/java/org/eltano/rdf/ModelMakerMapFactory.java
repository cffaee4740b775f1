/*
 * Hands out URI-keyed maps, each backed by a fresh model from the maker under an unused name.
 * Closing the map closes the model and removes it from the maker.
 */
package org.eltano.rdf;

import com.hp.hpl.jena.datatypes.RDFDatatype;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelMaker;
import com.hp.hpl.jena.rdf.model.Property;

import java.io.IOException;

import org.eltano.collection.CloseableMap;
import org.eltano.type.InstanceFactory;

public class ModelMakerMapFactory<V>
   implements InstanceFactory<CloseableMap<String, V>>
{
   private final ModelMaker modelMaker;
   private final String base = "temp";
   private final RDFDatatype datatype;
   private final String language;
   /**
    * Kept between calls, so each search resumes from the last name found and never goes back to
    * lower numbers.
    */
   private int index = 0;

   public ModelMakerMapFactory(
      ModelMaker modelMaker,
      RDFDatatype datatype,
      String language)
   {
      this.modelMaker = modelMaker;
      this.datatype = datatype;
      this.language = language;
   }

   public CloseableMap<String, V> newInstance()
   {
      String name;

      // Tries "temp0", "temp1" and so on until the maker has no model of that name. Because index
      // is not advanced after a name is taken, the next call checks that same name first and then
      // moves past it.
      while (modelMaker.hasModel(name = (base + index)))
      {
         index++;
      }

      final String modelName = name;
      final Model model = modelMaker.createModel(modelName);
      final Property property = model.createProperty("http://ns.ids-adi.org/temp#");

      return new ModelAsURIMap<V>(model, property, datatype, language)
      {
         public void close()
            throws IOException
         {
            try
            {
               // The model is removed in the finally block, so it leaves the maker even if closing
               // fails.
               this.model.close();
            }
            finally
            {
               modelMaker.removeModel(modelName);
            }
         }
      };
   }
}
