/*
 * Intercepts multipart/form-data POST requests that carry no SOAPAction header and scans their
 * form parts in order. If a part named "update" comes before any part named "query" and before any
 * part that is not form-data, its text is run as a SPARQL Update against the configured model.
 * Otherwise the retained body is reset and a wrapped request is passed down the chain. The request
 * body is read through a RetainInputStream so it can be replayed, and every failure is gathered
 * into one IOException that is thrown only after the streams are closed.
 */
package org.eltano.servlet.update;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.update.GraphStoreFactory;
import com.hp.hpl.jena.update.UpdateFactory;
import com.hp.hpl.jena.update.UpdateRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.eltano.io.DoubleIOException;
import org.eltano.io.IOSupport;
import org.eltano.io.RetainInputStream;
import org.eltano.mime.MIMEInputStream;
import org.eltano.rdf.connection.IDSADIRDFConnection;
import org.eltano.servlet.BaseServletInputStream;
import org.eltano.servlet.ConnectionFilterConfigSource;

public class UpdateFilter implements Filter
{
	private FilterConfig config;

	private File tempDir;

	private String modelName;

	private IDSADIRDFConnection connection;

	public FilterConfig getFilterConfig()
	{
		return config;
	}

	@Override
	public void init(FilterConfig config) throws ServletException
	{
		this.config = config;
		// The temporary directory comes from the standard servlet context attribute
		// javax.servlet.context.tmpdir and is later handed to each RetainInputStream.
		this.tempDir = (File) config.getServletContext().getAttribute(
			"javax.servlet.context.tmpdir");

		this.modelName = config.getInitParameter("model-name");

		// This fetches the connection that the ConnectionFilterConfigSource constructor registers
		// under IDSADIRDFConnection.class, with settings read under the "org.ids-adi." prefix.
		this.connection =
			new ConnectionFilterConfigSource(config, "org.ids-adi.")
					.getConfigObject(IDSADIRDFConnection.class);
	}

	@Override
	public void destroy()
	{
		config = null;
	}

	protected void chainRetainedRequest(final RetainInputStream retained,
		HttpServletRequest original, HttpServletResponse response, FilterChain chain)
		throws IOException, ServletException
	{
		// The retained stream is reset before wrapping, so downstream reads start from its reset
		// point and not from where the MIME parsing stopped.
		retained.reset();

		chain.doFilter(new HttpServletRequestWrapper(original)
		{
			@Override
			public ServletInputStream getInputStream() throws IOException
			{
				// Each call returns a new buffered wrapper over the same retained stream.
				return new BaseServletInputStream(retained);
			}

			@Override
			public BufferedReader getReader() throws IOException
			{
				// InputStreamReader without a charset decodes with the platform default charset.
				return new BufferedReader(new InputStreamReader(getInputStream()));
			}
		}, response);
	}

	protected void performUpdateRequest(MIMEInputStream selected,
		HttpServletResponse response, Model model) throws IOException,
		ServletException
	{
		// A part that declares no charset is decoded as UTF-8.
		String charSet = selected.getMIMECharSet();
		if (charSet == null)
			charSet = "UTF-8";

		Reader reader = new InputStreamReader(selected, charSet);
		StringWriter writer = new StringWriter();
		// The whole part is read into memory as one string, parsed into an UpdateRequest, and
		// executed against a graph store built over the model.
		IOSupport.funnel(reader, writer);
		UpdateRequest update = UpdateFactory.create(writer.toString());
		UpdateFactory.create(update, GraphStoreFactory.create(model)).execute();
	}

	protected void doFilter(HttpServletRequest request, HttpServletResponse response,
		FilterChain chain) throws IOException, ServletException
	{
		// Anything other than a multipart/form-data POST without a SOAPAction header goes down the
		// chain untouched, before the body is read at all.
		if (!request.getMethod().equalsIgnoreCase("POST"))
			chain.doFilter(request, response);

		else if (request.getHeader("SOAPAction") != null)
			chain.doFilter(request, response);

		else if (request.getContentType() == null
			|| !request.getContentType().startsWith("multipart/form-data"))
			chain.doFilter(request, response);

		else
		{
			RetainInputStream retained = new RetainInputStream(request.getInputStream());
			// tt holds the failures gathered so far; each catch folds a new Throwable into it with
			// DoubleIOException.asIOException, and it is thrown only after retained is closed.
			IOException tt = null;
			retained.setTempDirAndThreshold(tempDir, 32768);
			try
			{
				try
				{
					MIMEInputStream mime = new MIMEInputStream(retained);
					try
					{
						// First, read all the headers from the request
						Map<String, String> headers = new HashMap<String, String>();
						// Header names are put into a map, so each name keeps one value: the first
						// one, as returned by getHeader.
						Enumeration en = request.getHeaderNames();
						while (en.hasMoreElements())
						{
							String name = (String) en.nextElement();
							headers.put(name, request.getHeader(name));
						}
						mime.putHeaders(headers);

						// Then, parse the request. If it's not multi-part or
						// not form-data, simply pass it on.
						// Then, check the parts of the form-data

						if (!mime.isMultipart())
							chainRetainedRequest(retained, request, response, chain);

						else if (!mime.getMIMEType().equals("multipart/form-data"))
							chainRetainedRequest(retained, request, response, chain);

						else
						{
							// The prologue before the first boundary is read and discarded so that
							// the next call returns the first part.
							IOSupport.consumeAndClose(mime.getPrologueStream());

							boolean decided = false;
							MIMEInputStream selected = null;
							// The loop stops at the first decisive part. With parts "graph" then
							// "update", "graph" is consumed and "update" is selected. With "query"
							// then "update", it stops at "query", selected stays null, and the
							// request is replayed.
							while (tt == null && !decided && mime.hasNextPart())
							{
								MIMEInputStream part = mime.getPartStream();
								try
								{
									if (!part.getMIMEHeaders().hasFirstHeaderWordIgnoreCase(
										"Content-Disposition", "form-data"))
										decided = true;

									else if (part.getMIMEHeaders().hasFirstHeaderParam(
										"Content-Disposition", "name", "query"))
										decided = true;

									else if (part.getMIMEHeaders().hasFirstHeaderParam(
										"Content-Disposition", "name", "update"))
									{
										selected = part;
										decided = true;
									}

									else
										IOSupport.consumeAndClose(part);
								}

								catch (Throwable t)
								{
									// Recording the failure also ends the loop, because the loop
									// condition requires tt to be null.
									tt = DoubleIOException.asIOException(tt, t);
								}

								finally
								{
									// Every part is closed except the selected one, which must
									// stay open so performUpdateRequest can read it.
									if (part != selected)
										part.close();
								}
							}
							// Finally, execute the SPARQL update if one was found
							// in-stream, otherwise pass the request on

							if (tt == null)
							{
								// If no update part came first, the request is replayed from the
								// retained stream.
								if (selected == null)
									chainRetainedRequest(retained, request, response, chain);

								else
								{
									// The model is opened under the "model-name" init parameter,
									// using the model maker of the connection set up in init.
									Model model = connection.getModelMaker().openModel(modelName);
									try
									{
										performUpdateRequest(selected, response, model);
									}

									finally
									{
										// The selected part is closed even when the update fails.
										selected.close();
									}
								}
							}
						}
					}

					catch (Throwable t)
					{
						tt = DoubleIOException.asIOException(tt, t);
					}

					finally
					{
						mime.close();
					}
				}

				catch (Throwable t)
				{
					tt = DoubleIOException.asIOException(tt, t);
				}
			}

			finally
			{
				try
				{
					retained.close();
				}

				catch (Throwable t)
				{
					tt = DoubleIOException.asIOException(tt, t);
				}

				finally
				{
					// This throw sits in the innermost finally, so it happens only after the close
					// of retained has been tried.
					if (tt != null)
						throw tt;
				}
			}
		}
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
		FilterChain chain) throws IOException, ServletException
	{
		// The casts make the filter usable only for HTTP requests; any other request type fails
		// with ClassCastException.
		doFilter((HttpServletRequest) request, (HttpServletResponse) response, chain);
	}
}
