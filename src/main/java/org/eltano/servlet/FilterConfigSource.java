/*
 * Answers configuration lookups from a filter's init parameters and names itself by the filter's
 * name. The prefix constructor builds its chain from the servlet context's init parameters,
 * wrapped in a PrefixConfigSource with the given prefix.
 */
package org.eltano.servlet;

import javax.servlet.FilterConfig;

import org.eltano.config.ConfigSource;
import org.eltano.config.PrefixConfigSource;
import org.eltano.config.ScopeConfigSource;

public class FilterConfigSource extends ScopeConfigSource
{
	private final FilterConfig config;

	public FilterConfigSource(ConfigSource chain, FilterConfig config)
	{
		super(chain);
		this.config = config;
	}

	public FilterConfigSource(FilterConfig config, String prefix)
	{
		this(new PrefixConfigSource(new ServletContextSource(config.getServletContext()),
			prefix), config);
	}

	@Override
	protected String findLocalString(String key)
	{
		return config.getInitParameter(key);
	}

	@Override
	protected String getSourceDescription()
	{
		return config.getFilterName();
	}
}
