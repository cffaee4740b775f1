/*
 * Presents the statements of a Jena model that share one property as a Map. Each subject becomes a
 * key through the subclass's key conversion, and each object becomes the value. A null value is
 * stored as the RDF nil resource, and any other value as a literal that is typed when a datatype
 * is given, or plain with the language tag otherwise. Reads and writes go straight to the model
 * with no cached copy, so changes made to the model from elsewhere show up in the map at once.
 */
package org.eltano.rdf;

import com.hp.hpl.jena.datatypes.RDFDatatype;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eltano.collection.CloseableMap;

public abstract class ModelAsMap<K, V>
   extends AbstractMap<K, V>
   implements CloseableMap<K, V>
{
   protected final Model model;
   protected final Property property;
   /**
    * Stands in for null values, because a statement cannot have a null object.
    */
   protected final Resource nullResource;
   protected final RDFDatatype datatype;
   protected final String language;

   /**
    * This view holds no data of its own: every call to iterator() starts a new listing of the
    * model's statements for the property.
    */
   private final Set<Map.Entry<K, V>> entrySet =
      new AbstractSet<Map.Entry<K, V>>()
      {
         public Iterator<Map.Entry<K, V>> iterator()
         {
            final StmtIterator it = model.listStatements(null, property, (RDFNode) null);
            return new Iterator<Map.Entry<K, V>>()
            {
               private Statement statement;

               // This one mutable entry reads whatever statement is current. next() copies its key
               // and value into an immutable entry, so the entries a caller holds do not change as
               // the iterator moves on.
               private final Map.Entry<K, V> entry =
                  new Map.Entry<K, V>()
                  {
                     public K getKey()
                     {
                        return createKeyFromResource(statement.getSubject());
                     }

                     public V getValue()
                     {
                        return createValueFromRDFNode(statement.getSubject(), statement.getObject());
                     }

                     public V setValue(V v)
                     {
                        throw new UnsupportedOperationException();
                     }
                  };

               public boolean hasNext()
               {
                  return it.hasNext();
               }

               public Map.Entry<K, V> next()
               {
                  statement = it.nextStatement();
                  return new AbstractMap.SimpleImmutableEntry<K, V>(entry);
               }

               public void remove()
               {
                  // Deletes the current statement from the model, which takes that key out of the
                  // map.
                  it.remove();
               }

               // If a caller stops iterating early, the underlying statement iterator is closed
               // only when this object is finalized.
               protected void finalize()
                  throws Throwable
               {
                  try
                  {
                     it.close();
                  }
                  finally
                  {
                     super.finalize();
                  }
               }
            };
         }

         // Walks a whole fresh iteration, so the cost grows with the number of statements and does
         // not come from a stored count.
         public int size()
         {
            int size = 0;

            Iterator it = iterator();
            while (it.hasNext())
            {
               it.next();
               size++;
            }

            return size;
         }
      };

   public ModelAsMap(Model model, Property property, RDFDatatype datatype, String language)
   {
      this.model = model;
      this.property = property;
      this.datatype = datatype;
      this.language = language;
      nullResource = model.createResource("http://www.w3.org/1999/02/22-rdf-syntax-ns#nil");
   }

   protected abstract K createKeyFromResource(Resource resource);

   protected abstract Resource createResourceFromKey(K key);

   public Set<Map.Entry<K, V>> entrySet()
   {
      return entrySet;
   }

   /**
    * Finds one statement for the key's resource and property, keeps its converted object as the
    * previous value, and then deletes it. A missing key returns null, the same as a stored null
    * value.
    */
   public V remove(Object key)
   {
      Resource resource = createResourceFromKey((K) key);
      Statement statement = resource.getProperty(property);
      V result;

      if (statement == null)
      {
         result = null;
      }
      else
      {
         result = createValueFromRDFNode(resource, statement.getObject());
         statement.remove();
      }

      return result;
   }

   /**
    * Replaces one existing statement, if there is one, with a new one whose object comes from
    * createRDFNodeFromValue. It returns the old value, or null when the key was absent.
    */
   public V put(K key, V value)
   {
      Resource resource = createResourceFromKey(key);
      Statement statement = resource.getProperty(property);
      V result;

      if (statement == null)
      {
         result = null;
      }
      else
      {
         result = createValueFromRDFNode(resource, statement.getObject());
         statement.remove();
      }

      resource.addProperty(property, createRDFNodeFromValue(key, value));

      return result;
   }

   public V get(Object key)
   {
      Resource resource = createResourceFromKey((K) key);
      Statement statement = resource.getProperty(property);
      V result;

      if (statement == null)
      {
         result = null;
      }
      else
      {
         result = createValueFromRDFNode(resource, statement.getObject());
      }

      return result;
   }

   public boolean containsKey(Object key)
   {
      // A key that maps to a stored null still counts as present, because the nil resource is a
      // real statement object.
      return createResourceFromKey((K) key).hasProperty(property);
   }

   public void close()
      throws IOException
   {
   }

   /**
    * Any object other than the nil resource is cast to Literal, so statements whose objects are
    * resources cannot be read through this map. The value comes from the literal's Java value, for
    * example a String for a plain literal.
    */
   protected V createValueFromRDFNode(Resource subject, RDFNode object)
   {
      V result;

      if (object.equals(nullResource))
      {
         result = null;
      }
      else
      {
         result = (V) ((Literal) object).getValue();
      }

      return result;
   }

   protected RDFNode createRDFNodeFromValue(K key, V value)
   {
      RDFNode object;

      if (value == null)
      {
         object = nullResource;
      }
      else if (datatype != null)
      {
         // With a datatype set, the value is kept in its typed form. Without one, toString() is
         // stored, so on reading it comes back as a String.
         object = model.createTypedLiteral(value, datatype);
      }
      else
      {
         object = model.createLiteral(value.toString(), language);
      }

      return object;
   }
}
