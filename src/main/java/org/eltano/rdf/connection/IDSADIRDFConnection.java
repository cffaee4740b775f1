/*
 * Holds the database connection settings read from an N3 configuration, and lazily creates one
 * Jena database connection and one model maker, shared under a lock. An "admin" model records the
 * pool of temporary models: free names ready for reuse, names in use, and a counter for making new
 * names. Callers pair acquireTempModel with releaseTempModel, and acquireAdminModel with
 * releaseAdminModel. A separate JDBC path rebuilds MySQL indexes on the statement table of one
 * stored model.
 */
package org.eltano.rdf.connection;

import com.hp.hpl.jena.db.IDBConnection;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.ModelMaker;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.rdf.model.impl.StmtIteratorImpl;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Comparator;
import java.util.TreeMap;
import java.util.logging.Level;

import org.eltano.config.Config;
import org.eltano.rdf.IDSADIRDFSupport;

public final class IDSADIRDFConnection
{
   /**
    * Created on first use in getIDBConnection, and kept for the life of this object.
    */
   private IDBConnection connection;
   private ModelMaker maker;

   final String dbType;
   final String dbURL;
   final String dbUser;
   final String dbPassword;
   final String dbClassName;
   final String userHeaderName;

   /**
    * Guards the lazy fields, the temporaryModels map, and the steps that pick a temporary name, so
    * threads sharing this object do not take the same name.
    */
   private final Object lock = new Object();

   /**
    * Maps each model handed out by acquireTempModel to its name. The comparator orders by hashCode
    * and never reports two distinct objects as equal, so a second model with the same hash is
    * stored as its own entry instead of replacing the first.
    */
   private final TreeMap temporaryModels =
      new TreeMap
      (
         new Comparator()
         {
            public int compare(Object object1, Object object2)
            {
               int result;

               if (object1 == object2)
               {
                  result = 0;
               }
               else if (object1 == null)
               {
                  result = -1;
               }
               else if (object2 == null)
               {
                  result = 1;
               }
               else
               {
                  result = Integer.compare(object1.hashCode(), object2.hashCode());

                  if (result == 0)
                  {
                     result = 1;
                  }
               }

               return result;
            }
         }
      );

   private int tempModelCount;
   private final Config config;

   /**
    * Reads "config-uri" from the config, loads that document as N3, and treats the resource with
    * the same URI as the system node. getRequiredProperty throws when a setting is missing, so the
    * object is never built with part of its settings absent. The parsed model is closed whether or
    * not parsing succeeds.
    */
   public IDSADIRDFConnection(Config idsadiConfig)
   {
      String configURI = idsadiConfig.getString("config-uri");
      Model model = ModelFactory.createDefaultModel();

      try
      {
         model.read(configURI, "N3");

         Resource system = model.createResource(configURI);
         Resource connection =
            system
               .getRequiredProperty(model.getProperty(CONFIG_NS + "connection"))
               .getResource();

         dbType = connection
            .getRequiredProperty(model.getProperty(IDSADIRDFSupport.JA_NS + "dbType"))
            .getString();
         dbURL = connection
            .getRequiredProperty(model.getProperty(IDSADIRDFSupport.JA_NS + "dbURL"))
            .getString();
         dbUser = connection
            .getRequiredProperty(model.getProperty(IDSADIRDFSupport.JA_NS + "dbUser"))
            .getString();
         dbPassword = connection
            .getRequiredProperty(model.getProperty(IDSADIRDFSupport.JA_NS + "dbPassword"))
            .getString();
         dbClassName = connection
            .getRequiredProperty(model.getProperty(IDSADIRDFSupport.JA_NS + "dbClass"))
            .getString();

         userHeaderName = system
            .getRequiredProperty(model.getProperty(CONFIG_NS + "user-header-name"))
            .getString();
      }
      finally
      {
         model.close();
      }

      this.config = idsadiConfig;
   }

   public String getUserHeaderName()
   {
      return userHeaderName;
   }

   /**
    * Returns the maker's "admin" model, creating it when the maker returns null. Callers must hand
    * it back through releaseAdminModel.
    */
   public Model acquireAdminModel()
   {
      Model model = getModelMaker().getModel("admin");

      if (model == null)
      {
         model = getModelMaker().createModel("admin");
      }

      return model;
   }

   public void releaseAdminModel(Model model)
   {
      model.close();
   }

   /**
    * Masks the password, then adds a statement to a temporary model as a check that temp models
    * work; release wipes that model again. Finally it dumps the admin model, which shows the free,
    * used and last records for temporary models.
    */
   public void info(PrintWriter out)
   {
      out.println("Connection");
      out.println("  dbType=" + dbType);
      out.println("  dbURL=" + dbURL);
      out.println("  dbUser=" + dbUser);
      out.println("  dbPassword=" + (dbPassword == null ? null : "********"));

      Model temp = acquireTempModel();
      try
      {
         temp.add(
            temp.createStatement(
               temp.createResource("http://www.example.org/temp#subject"),
               temp.createProperty("http://www.example.org/temp#property"),
               temp.createLiteral("Whatever")));
      }
      finally
      {
         releaseTempModel(temp);
      }

      Model admin = acquireAdminModel();
      try
      {
         admin.write(out, "N3");
      }
      finally
      {
         releaseAdminModel(admin);
      }
   }

   public IDBConnection getIDBConnection()
   {
      synchronized (lock)
      {
         if (connection == null)
         {
            // Created at most once, under the lock. Later calls get the same connection.
            connection = ModelFactory.createSimpleRDBConnection(dbURL, dbUser, dbPassword, dbType);
         }
      }

      return connection;
   }

   /**
    * Only MySQL is handled. It uses its own JDBC connection from DriverManager instead of the Jena
    * connection. Once the graph ID is found, each table change runs separately: a failure is
    * logged as a warning and the next change still runs. Only a failed connection, a failed lookup
    * or an unknown model ends the call with an exception.
    */
   public void reindexByModelName(String modelName)
   {
      if (!dbType.equalsIgnoreCase("mysql"))
      {
         throw new RuntimeException("bad db type " + dbType);
      }

      // The pattern also keeps the name safe to splice into the SQL below.
      if (!modelName.matches("^[a-zA-Z][-a-zA-Z0-9]*$"))
      {
         throw new RuntimeException("bad model name " + modelName);
      }

      try
      {
         Connection connection = DriverManager.getConnection(dbURL, dbUser, dbPassword);

         try
         {
            Statement statement = connection.createStatement();

            try
            {
               int modelId;

               ResultSet rs =
                  statement.executeQuery(
                     "SELECT ID FROM jena_graph WHERE Name = '" + modelName + "'");

               try
               {
                  // No row in jena_graph means the maker has no model of that name.
                  if (!rs.next())
                  {
                     throw new RuntimeException("no such model " + modelName);
                  }

                  modelId = rs.getInt(1);
               }
               finally
               {
                  rs.close();
               }

               // For a graph ID of 7 this gives the table "jena_g7t1_stmt". The index names also
               // start with the table name, for example "jena_g7t1_stmtXP".
               String table = "jena_g" + modelId + "t1_stmt";

               try
               {
                  // Runs first, so the index changes that follow are made on the MyISAM table.
                  statement.execute("ALTER TABLE " + table + " ENGINE MyISAM");
               }
               catch (SQLException e)
               {
                  config.log(Level.WARNING, "could not make isam: " + e.getMessage());
               }

               try
               {
                  statement.execute(
                     "ALTER TABLE " + table +
                        " ADD KEY " + table + "XP USING BTREE " +
                        " ( Prop )");
               }
               catch (SQLException e)
               {
                  config.log(Level.WARNING, "could not add pred index: " + e.getMessage());
               }

               try
               {
                  statement.execute(
                     "ALTER TABLE " + table +
                        " ADD KEY " + table + "XS USING BTREE " +
                        " ( Subj )");
               }
               catch (SQLException e)
               {
                  config.log(Level.WARNING, "could not add subj index: " + e.getMessage());
               }

               try
               {
                  statement.execute(
                     "ALTER TABLE " + table +
                        " DROP KEY " + table + "XSP");
               }
               catch (SQLException e)
               {
                  config.log(Level.WARNING, "could not drop SP: " + e.getMessage());
               }

                try
                {
                  statement.execute(
                     "ALTER TABLE " + table +
                        " ADD FULLTEXT KEY " + table + "XFTO ( Obj )");
                }
                catch (SQLException e)
                {
                   config.log(Level.WARNING, "could not add full text O: " + e.getMessage());
                }
            }
            finally
            {
               statement.close();
            }
         }
         finally
         {
            connection.close();
         }
      }
      catch (java.sql.SQLException e)
      {
         throw new RuntimeException(e);
      }
   }

   /**
    * Trims spaces and turns a blank name into null. For example " foo " becomes "foo", and "   "
    * becomes null.
    */
   public String fixModelName(String userModelName)
   {
      if (userModelName != null)
      {
         userModelName = userModelName.trim();

         if (userModelName.equals(""))
         {
            userModelName = null;
         }
      }

      return userModelName;
   }

   /**
    * Built on first use from getIDBConnection. That method takes the same lock again while this
    * one holds it, which works because Java monitors are reentrant.
    */
   public ModelMaker getModelMaker()
   {
      ModelMaker modelMaker;

      synchronized (lock)
      {
         if ((modelMaker = this.maker) == null)
         {
            this.maker = modelMaker =
               ModelFactory.createModelRDBMaker(getIDBConnection());
         }
      }

      return modelMaker;
   }

   public Model getModelByExternalName(String userModelName)
   {
      return getModelMaker().getModel(fixModelName(userModelName));
   }

   // Returns the actual model name added.

   public String addModelByExternalName(String userModelName)
   {
      ModelMaker modelMaker = getModelMaker();

      // The name is cleaned up before the model is created, so the name returned is the one that
      // was stored. The new model is closed at once, because this call only registers it.
      userModelName = fixModelName(userModelName);
      modelMaker.createModel(userModelName).close();

      return userModelName;
   }

   /**
    * Uses the admin model's temp resource as the record of the pool: "free" literals are names
    * ready for reuse, "used" literals are names handed out, and "last" holds the highest number
    * given so far. A free name is reused when one exists. Otherwise the counter is raised and
    * "temp" plus the counter becomes the new name. The loop always finishes in one pass, because
    * the second branch always sets a name.
    */
   public Model acquireTempModel()
   {
      Model admin = acquireAdminModel();
      Model model;

      try
      {
         Resource tempRoot = admin.createResource("http://ns.ids-adi.org/admin/model.rdf#temp");
         Property freeProperty = admin.createProperty("http://ns.ids-adi.org/admin/model.rdf#free");
         Property usedProperty = admin.createProperty("http://ns.ids-adi.org/admin/model.rdf#used");
         Property lastProperty = admin.createProperty("http://ns.ids-adi.org/admin/model.rdf#last");

         String modelName = null;

         do
         {
            // Taking a free name and raising the counter both happen under the lock, so two
            // callers never get the same name.
            synchronized (lock)
            {
               if (modelName == null)
               {
                  StmtIterator it = admin.listStatements(tempRoot, freeProperty, (RDFNode) null);

                  try
                  {
                     while (it.hasNext() && modelName == null)
                     {
                        com.hp.hpl.jena.rdf.model.Statement statement = it.nextStatement();
                        RDFNode object = statement.getObject();

                        if (object instanceof Literal)
                        {
                           Literal literal = (Literal) object;
                           modelName = literal.getString();
                           // Deletes the free record as the name is taken, so no one else can take
                           // it.
                           it.remove();
                        }
                     }
                  }
                  finally
                  {
                     it.close();
                  }
               }

               if (modelName == null)
               {
                  StmtIterator it = admin.listStatements(tempRoot, lastProperty, (RDFNode) null);
                  int last = -1;

                  try
                  {
                     while (it.hasNext())
                     {
                        com.hp.hpl.jena.rdf.model.Statement statement = it.nextStatement();
                        RDFNode object = statement.getObject();

                        if (object instanceof Literal)
                        {
                           Literal literal = (Literal) object;
                           last = literal.getInt();
                           // Deletes every "last" record so that only the new one written below
                           // remains. If there are several, the last one read wins.
                           it.remove();
                        }
                     }
                  }
                  finally
                  {
                     it.close();
                  }

                  // With no counter, or a counter of 0 or less, numbering starts at 1. Otherwise
                  // it moves up by one, so last 3 gives "temp4".
                  if (last <= 0)
                  {
                     last = 1;
                  }
                  else
                  {
                     last++;
                  }

                  admin.add(
                     admin.createStatement(tempRoot, lastProperty, admin.createTypedLiteral(last)));

                  modelName = "temp" + last;
               }
            }
         }
         while (modelName == null);

         admin.add(
            admin.createStatement(tempRoot, usedProperty, admin.createLiteral(modelName)));

         if ((model = getModelMaker().getModel(modelName)) == null)
         {
            model = getModelMaker().createModel(modelName);
         }
         else
         {
            // A reused name may still hold data from an earlier user, so the model is cleared
            // before it is handed out.
            model.removeAll();
         }

         synchronized (lock)
         {
            // Recording the model here is what lets releaseTempModel recognise it later.
            temporaryModels.put(model, modelName);
         }
      }
      finally
      {
         releaseAdminModel(admin);
      }

      return model;
   }

   /**
    * Models not found in temporaryModels are ignored, so releasing the same model twice, or
    * releasing some other model, does nothing. A known model is emptied and closed, and its name
    * moves from used to free for the next acquireTempModel.
    */
   public void releaseTempModel(Model model)
   {
      String modelName;

      synchronized (lock)
      {
         modelName = (String) temporaryModels.remove(model);
      }

      if (modelName != null)
      {
         model.removeAll();
         model.close();

         Model admin = acquireAdminModel();
         try
         {
            Resource tempRoot = admin.createResource("http://ns.ids-adi.org/admin/model.rdf#temp");
            Property freeProperty = admin.createProperty("http://ns.ids-adi.org/admin/model.rdf#free");
            Property usedProperty = admin.createProperty("http://ns.ids-adi.org/admin/model.rdf#used");

            admin.remove(
               admin.createStatement(tempRoot, usedProperty, admin.createLiteral(modelName)));
            admin.add(
               admin.createStatement(tempRoot, freeProperty, admin.createLiteral(modelName)));
         }
         finally
         {
            releaseAdminModel(admin);
         }
      }
   }

   /**
    * Moves every used name back to free, and empties and closes each matching model the maker
    * still has. The count returned is the number of models emptied. Models that callers still hold
    * are wiped and closed too, and their temporaryModels entries are left in place.
    */
   public int freeAllTempModels()
   {
      Model admin = acquireAdminModel();
      int count = 0;

      try
      {
         Resource tempRoot = admin.createResource("http://ns.ids-adi.org/admin/model.rdf#temp");
         Property freeProperty = admin.createProperty("http://ns.ids-adi.org/admin/model.rdf#free");
         Property usedProperty = admin.createProperty("http://ns.ids-adi.org/admin/model.rdf#used");

         synchronized (lock)
         {
            // A copy of the list, as the loop changes the admin model.
            StmtIterator it =
               new StmtIteratorImpl(admin.listStatements(tempRoot, usedProperty, (RDFNode) null).toList().iterator());

            try
            {
               while (it.hasNext())
               {
                  com.hp.hpl.jena.rdf.model.Statement statement = it.nextStatement();
                  RDFNode object = statement.getObject();

                  if (object instanceof Literal)
                  {
                     Literal literal = (Literal) object;
                     String modelName = literal.getString();
                     it.remove();

                     // The same literal is stored again under "free", so acquireTempModel can
                     // reuse the name.
                     admin.add(
                        admin.createStatement(statement.getSubject(), freeProperty, literal));

                     Model model = getModelMaker().getModel(modelName);

                     if (model != null)
                     {
                        model.removeAll();
                        model.close();
                        count++;
                     }
                  }
               }
            }
            finally
            {
               it.close();
            }
         }
      }
      finally
      {
         releaseAdminModel(admin);
      }

      return count;
   }

   final static public String CONFIG_NS = "http://ns.ids-adi.org/config/schema#";
}
