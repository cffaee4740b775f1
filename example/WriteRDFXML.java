/*
 * Reads the N3 file named by the first argument into an in-memory Jena model and prints it as
 * RDF/XML on standard output. The handler walks the model and emits SAX events, and the serializer
 * writes them as UTF-8 text.
 */
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;

import java.io.File;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.eltano.collection.CloseableMap;
import org.eltano.collection.CloseableTreeMap;
import org.eltano.rdf.writer.IDSADIRDFBaseHandler;
import org.eltano.type.InstanceFactory;
import org.eltano.xml.sax.IDSADISerializer;

/**
 * Example: reads the N3 file named on the command line
 * and prints it as RDF/XML.
 */
public class WriteRDFXML
{
  public static void main( String [] args )
    throws Exception
  {
    Model model = ModelFactory.createDefaultModel();
    // With no argument this throws ArrayIndexOutOfBoundsException; the path is turned into a file
    // URI because this read overload takes a URL.
    model.read( new File( args[0] ).toURI().toString(), "N3" );

    InstanceFactory <CloseableMap<String,String>> mapFactory =
      new InstanceFactory <CloseableMap<String,String>>()
      {
        public CloseableMap<String,String> newInstance()
        {
          return new CloseableTreeMap<String,String>();
        }
      };

    Writer out = new OutputStreamWriter( System.out, "UTF-8" );
    new IDSADIRDFBaseHandler( new IDSADISerializer( out ), model, mapFactory ).go();
    out.write( "\n" );
    // The encoder buffers its output, so without this flush the end of the document may never
    // reach standard output.
    out.flush();
  }
}
