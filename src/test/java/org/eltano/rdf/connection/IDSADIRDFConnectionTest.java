/*
 * Tests IDSADIRDFConnection against the database described by the shipped system N3 file. After
 * each test, the named test models are removed and the database connection is closed. It covers
 * adding and finding models by trimmed name; acquiring, releasing and freeing temp models; and the
 * info dump with the password masked. It also covers reindexing, checked by reading index names
 * straight from the database and by the refusals for bad names, unknown models and another
 * database type.
 */
package org.eltano.rdf.connection;

import static org.junit.Assert.*;

import com.hp.hpl.jena.rdf.model.Model;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.eltano.config.Config;
import org.eltano.config.PropertiesConfigSource;
import org.junit.After;
import org.junit.Test;

public class IDSADIRDFConnectionTest
{
   /** The system N3 file that ships with the filter, as an absolute file:/// URL. */
   public static final String SYSTEM =
      "file://" + new File("src/main/webapp/WEB-INF/system.n3").getAbsolutePath();

   /**
    * JUnit creates a new instance for each test, so each test opens its own connection.
    */
   private final IDSADIRDFConnection connection = connect(SYSTEM);

   public static IDSADIRDFConnection connect(String configURI)
   {
      Properties properties = new Properties();
      properties.setProperty("config-uri", configURI);
      return new IDSADIRDFConnection(new Config(new PropertiesConfigSource(properties)));
   }

   @After
   public void removeTestModels()
      throws Exception
   {
      // Removal runs only for models that exist, so tests that never created one still tear down.
      for (String name : new String[] { "eltano-test", "eltano-index" })
      {
         if (connection.getModelMaker().hasModel(name))
         {
            connection.getModelMaker().removeModel(name);
         }
      }
      connection.getIDBConnection().close();
   }

   @Test
   public void addsAndGetsModelsByTrimmedExternalName()
   {
      assertEquals("eltano-test", connection.addModelByExternalName("  eltano-test "));
      Model model = connection.getModelByExternalName(" eltano-test");
      model.add(model.createResource("http://example.org/s"), model.createProperty("http://example.org/p"), "o");
      assertEquals(1, connection.getModelByExternalName("eltano-test").size());
      assertNull(connection.getModelByExternalName("eltano-none"));
      // A blank name trims to nothing and comes back as null.
      assertNull(connection.fixModelName("   "));
      assertEquals("X-User", connection.getUserHeaderName());
   }

   @Test
   public void tempModelsAreAcquiredReleasedAndFreed()
   {
      connection.freeAllTempModels();
      Model first = connection.acquireTempModel();
      connection.acquireTempModel();
      first.add(first.createResource("http://example.org/s"), first.createProperty("http://example.org/p"), "o");
      connection.releaseTempModel(first);
      // Of the two models acquired, only the released one is counted, and a second call then
      // returns 0.
      assertEquals(1, connection.freeAllTempModels());
      assertEquals(0, connection.freeAllTempModels());
      // A reacquired temp model starts empty, even though a freed one held a statement.
      assertTrue(connection.acquireTempModel().isEmpty());
      connection.freeAllTempModels();

      StringWriter info = new StringWriter();
      connection.info(new PrintWriter(info, true));
      assertTrue(info.toString(), info.toString().contains("dbPassword=********"));
      assertTrue(info.toString(), info.toString().contains("model.rdf#"));
   }

   @Test
   public void reindexAddsKeysToTheModelsTable()
      throws Exception
   {
      connection.addModelByExternalName("eltano-index");
      connection.reindexByModelName("eltano-index");

      Set<String> keys = new HashSet<String>();
      Connection sql = DriverManager.getConnection(connection.dbURL, connection.dbUser, connection.dbPassword);
      try
      {
         ResultSet rs = sql.createStatement().executeQuery("SELECT ID FROM jena_graph WHERE Name = 'eltano-index'");
         assertTrue(rs.next());
         // The statement table name is built from the graph's ID in jena_graph; each index name
         // starts with that table name, which is cut off to leave the key suffix.
         String table = "jena_g" + rs.getInt(1) + "t1_stmt";
         rs = sql.createStatement().executeQuery("SHOW INDEX FROM " + table);
         while (rs.next())
         {
            keys.add(rs.getString("Key_name").substring(table.length()));
         }
      }
      finally
      {
         sql.close();
      }
      // Only these three suffixes are required; other indexes may also be present.
      assertTrue(keys.toString(), keys.containsAll(java.util.Arrays.asList("XP", "XS", "XFTO")));
   }

   @Test
   public void reindexRefusesOtherDatabasesBadNamesAndUnknownModels()
      throws Exception
   {
      assertRefused(connection, "1bad", "bad model name");
      assertRefused(connection, "eltano-none", "no such model");

      File other = File.createTempFile("system", ".n3");
      other.deleteOnExit();
      FileWriter writer = new FileWriter(other);
      writer.write("@prefix cfg: <http://ns.ids-adi.org/config/schema#> .\n"
         + "@prefix ja: <http://jena.hpl.hp.com/2005/11/Assembler#> .\n"
         + "<> cfg:user-header-name \"X-User\" ; cfg:connection [ ja:dbType \"PostgreSQL\" ;"
         + " ja:dbURL \"jdbc:postgresql://localhost/test\" ; ja:dbUser \"root\" ; ja:dbPassword \"\" ;"
         + " ja:dbClass \"org.postgresql.Driver\" ] .\n");
      writer.close();
      // A connection configured for a different database type refuses reindexing even for a model
      // name that passes the other checks.
      assertRefused(connect("file://" + other.getAbsolutePath()), "eltano-index", "bad db type");
   }

   /**
    * Each refusal is a RuntimeException whose message starts with the given reason.
    */
   private static void assertRefused(IDSADIRDFConnection connection, String modelName, String reason)
   {
      try
      {
         connection.reindexByModelName(modelName);
         fail(modelName);
      }
      catch (RuntimeException e)
      {
         assertTrue(e.getMessage(), e.getMessage().startsWith(reason));
      }
   }
}
