/*
 * Starts an embedded Jetty server on a free port with UpdateFilter in front of an echo servlet,
 * then sends real HTTP requests and checks both the response text and the named RDF model. A
 * multipart form with an "update" field and no "query" field is expected to run against the model
 * and return an empty body, and a malformed update is expected to return 500. The other requests
 * sent here are expected to reach the servlet with their bodies unchanged. The servlet also
 * reports how many files sit in the temp directory, so a test can see a large upload stored on
 * disk and later removed. All shared state lives in static fields set in startServer and cleared
 * in stopServer.
 */
package org.eltano.servlet.update;

import static org.junit.Assert.*;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelMaker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eltano.io.IOSupport;
import org.eltano.rdf.connection.IDSADIRDFConnectionTest;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class UpdateFilterTest
{
	/**
	 * Passed to the filter as "model-name"; stopServer removes this model so each run starts
	 * without it.
	 */
	private static final String MODEL = "eltano-filter-test";

	private static File tempDir;

	private static Server server;

	private static String url;

	/**
	 * Set by each send call and read by the test straight after it, so sends must not overlap.
	 */
	private static int status;

	// Behind the filter: answers the method, the files in the temp dir, then the body it receives.
	public static class EchoServlet extends HttpServlet
	{
		@Override
		protected void service(HttpServletRequest request, HttpServletResponse response)
			throws IOException
		{
			// The file count is taken before the body is copied, so a file that exists while the
			// servlet runs still shows in the first line.
			response.getOutputStream().write(
				(request.getMethod() + " " + tempDir.list().length + "\n").getBytes("UTF-8"));
			IOSupport.funnel(request.getInputStream(), response.getOutputStream());
		}
	}

	@BeforeClass
	public static void startServer() throws Exception
	{
		// Jena's old slf4j is on the class path: Jetty logs to stderr instead
		System.setProperty("org.eclipse.jetty.util.log.class", "org.eclipse.jetty.util.log.StdErrLog");
		// Registered below as the context's servlet temp directory, which is the directory
		// EchoServlet and the last test count.
		tempDir = Files.createTempDirectory("eltano").toFile();
		ServletContextHandler context = new ServletContextHandler();
		context.setInitParameter("org.ids-adi.config-uri", IDSADIRDFConnectionTest.SYSTEM);
		context.setAttribute("javax.servlet.context.tmpdir", tempDir);
		FilterHolder filter =
			context.addFilter(UpdateFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		filter.setInitParameter("model-name", MODEL);
		context.addServlet(EchoServlet.class, "/*");
		// Port 0 lets Jetty choose a free port; the real port is read back from the connector
		// after start.
		server = new Server(0);
		server.setHandler(context);
		server.start();
		url = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/x";
	}

	@AfterClass
	public static void stopServer() throws Exception
	{
		server.stop();
		ModelMaker maker = IDSADIRDFConnectionTest.connect(IDSADIRDFConnectionTest.SYSTEM).getModelMaker();
		if (maker.hasModel(MODEL))
			maker.removeModel(MODEL);
		// File.delete removes only an empty directory, which the last test asserts it is.
		tempDir.delete();
	}

	/**
	 * Reconnects and looks the model up on each call; it returns false while the model does not
	 * exist yet.
	 */
	private static boolean modelHas(String object)
	{
		Model model = IDSADIRDFConnectionTest.connect(IDSADIRDFConnectionTest.SYSTEM).getModelByExternalName(MODEL);
		return model != null && model.contains(model.createResource("http://example.org/s"),
			model.createProperty("http://example.org/p"), object);
	}

	private static String insert(String object)
	{
		return "INSERT DATA { <http://example.org/s> <http://example.org/p> \"" + object + "\" }";
	}

	// multipart/form-data with the given name, value pairs
	private static String form(String... fields)
	{
		// Fields are read in name, value pairs, so an odd count throws on the last name. For
		// example, form("a", "1") yields "--BB", the Content-Disposition header for "a", a blank
		// line, "1", then "--BB--". The boundary BB must match the one in the Content-Type.
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2)
			body.append("--BB\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n"
				+ fields[i + 1] + "\r\n");
		return body.append("--BB--\r\n").toString();
	}

	private static String send(String method, String contentType, String body) throws IOException
	{
		HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
		http.setRequestMethod(method);
		if (body != null)
		{
			http.setDoOutput(true);
			http.setRequestProperty("Content-Type", contentType);
			http.getOutputStream().write(body.getBytes("UTF-8"));
		}
		status = http.getResponseCode();
		// HttpURLConnection throws from getInputStream on 4xx and 5xx, so error bodies are read
		// from the error stream.
		InputStream in = status < 400 ? http.getInputStream() : http.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		IOSupport.funnel(in, out);
		return out.toString("UTF-8");
	}

	@Test
	public void updateFieldRunsOnTheModel() throws IOException
	{
		assertEquals("", send("POST", "multipart/form-data; boundary=BB",
			form("comment", "first", "update", insert("hello"))));
		assertEquals(200, status);
		assertTrue(modelHas("hello"));

		// Only the status matters here; the unterminated update must fail with a server error.
		send("POST", "multipart/form-data; boundary=BB", form("update", "INSERT DATA { bad"));
		assertEquals(500, status);
	}

	@Test
	public void otherRequestsGoDownTheChainWithTheBodyIntact() throws IOException
	{
		assertEquals("GET 0\n", send("GET", null, null));

		// The query field beside the update is expected to keep the filter from running it, so the
		// body comes back whole and the model gains nothing.
		String body = form("query", "SELECT * WHERE { ?s ?p ?o }", "update", insert("skipped"));
		assertEquals("POST 0\n" + body, send("POST", "multipart/form-data; boundary=BB", body));
		assertFalse(modelHas("skipped"));

		// A urlencoded body with an "update" field is also passed through untouched.
		assertEquals("POST 0\nupdate=x", send("POST", "application/x-www-form-urlencoded", "update=x"));

		// This upload is large enough that one file exists in the temp directory while the servlet
		// runs, and none is left once the request completes.
		char[] large = new char[40000];
		Arrays.fill(large, 'a');
		body = form("other", new String(large));
		assertEquals("POST 1\n" + body, send("POST", "multipart/form-data; boundary=BB", body));
		assertEquals(0, tempDir.list().length);
	}
}
