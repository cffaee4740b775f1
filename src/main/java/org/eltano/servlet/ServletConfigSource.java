/*
 * Answers configuration lookups from a servlet's init parameters and names itself by the servlet's
 * name. The prefix constructor chains to the servlet context's init parameters, wrapped in a
 * PrefixConfigSource with the given prefix.
 */
package org.eltano.servlet;

import javax.servlet.ServletConfig;

import org.eltano.config.ConfigSource;
import org.eltano.config.PrefixConfigSource;
import org.eltano.config.ScopeConfigSource;

public class ServletConfigSource extends ScopeConfigSource
{
	private final ServletConfig config;

	public ServletConfigSource(ConfigSource chain, ServletConfig config)
	{
		super(chain);
		this.config = config;
	}

	public ServletConfigSource(ServletConfig config, String prefix)
	{
		this(new PrefixConfigSource(new ServletContextSource(
			config.getServletContext()), prefix), config);
	}

	@Override
	protected String findLocalString(String key)
	{
		return config.getInitParameter(key);
	}

	@Override
	protected String getSourceDescription()
	{
		return config.getServletName();
	}
}
