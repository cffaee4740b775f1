/*
 * Tests the servlet config sources by faking FilterConfig, ServletConfig and ServletContext with
 * dynamic proxies backed by maps. Lookups try the filter's or servlet's own init parameter under
 * the bare key first, then the context parameter under the prefix, and logging goes to the
 * context. The connection source is checked to provide a connection and a registry built from the
 * shipped system file.
 */
package org.eltano.servlet;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.servlet.FilterConfig;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.eltano.config.Config;
import org.eltano.rdf.connection.IDSADIRDFConnection;
import org.eltano.rdf.connection.IDSADIRDFConnectionTest;
import org.eltano.rdf.registry.IDSADIRDFRegistry;
import org.junit.Test;

public class ServletConfigSourcesTest
{
	private final Map<String, String> contextParams = new HashMap<String, String>();

	private final Map<String, String> initParams = new HashMap<String, String>();

	private final List<String> logged = new ArrayList<String>();

	private final ServletContext context = fake(ServletContext.class, "context", contextParams);

	// A container's config object: its init params, its name and its context.
	private <T> T fake(Class<T> type, final String name, final Map<String, String> params)
	{
		// The proxy answers init parameters from the given map, returns the shared context,
		// records log messages and returns the name for any other call, such as getFilterName or
		// getServletName.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
			(proxy, method, args) -> {
				switch (method.getName())
				{
					case "getInitParameter":
						return params.get(args[0]);
					case "getServletContext":
						return context;
					case "log":
						logged.add((String) args[0]);
						return null;
					default:
						return name;
				}
			}));
	}

	@Test
	public void initParamsComeFirstThenContextParamsUnderThePrefix()
	{
		initParams.put("name", "init");
		contextParams.put("org.ids-adi.name", "context");
		contextParams.put("org.ids-adi.other", "context other");
		contextParams.put("other", "unprefixed");

		Config filter = new Config(new FilterConfigSource(
			fake(FilterConfig.class, "filter", initParams), "org.ids-adi."));
		assertEquals("init", filter.getString("name"));
		// other has no init parameter, so it falls back to the prefixed context parameter; the
		// unprefixed context value is never used.
		assertEquals("context other", filter.getString("other"));
		assertNull(filter.getString("missing", null));
		assertEquals("missing in filter; or org.ids-adi.missing in context",
			filter.getConfigDescription("missing").toString());

		Config servlet = new Config(new ServletConfigSource(
			fake(ServletConfig.class, "servlet", initParams), "org.ids-adi."));
		assertEquals("init", servlet.getString("name"));
		assertEquals("context other", servlet.getString("other"));
		assertEquals("missing in servlet; or org.ids-adi.missing in context",
			servlet.getConfigDescription("missing").toString());

		servlet.log(Level.WARNING, "careful");
		// The context log receives the level name prefixed to the message.
		assertEquals("[WARNING: careful]", logged.toString());
	}

	@Test
	public void connectionSourcesOfferTheConnectionAndRegistry()
	{
		// The config URI is read from the context under the prefix, since no init parameter gives
		// it.
		contextParams.put("org.ids-adi.config-uri", IDSADIRDFConnectionTest.SYSTEM);
		ConnectionRegistryFilterConfigSource source = new ConnectionRegistryFilterConfigSource(
			fake(FilterConfig.class, "filter", initParams), "org.ids-adi.");
		assertEquals("X-User", source.getConfigObject(IDSADIRDFConnection.class).getUserHeaderName());
		assertNotNull(source.getConfigObject(IDSADIRDFRegistry.class));
	}
}
