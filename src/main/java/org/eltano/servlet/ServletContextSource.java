/*
 * Answers configuration lookups from a servlet context's init parameters, names itself by the
 * context name, and sends log output to the context log.
 */
package org.eltano.servlet;

import java.util.logging.Level;

import javax.servlet.ServletContext;

import org.eltano.config.ConfigSource;
import org.eltano.config.ScopeConfigSource;

public class ServletContextSource extends ScopeConfigSource
{
	private final ServletContext context;

	public ServletContextSource(ConfigSource chain, ServletContext context)
	{
		super(chain);
		this.context = context;
	}

	public ServletContextSource(ServletContext context)
	{
		// The cast picks the chained constructor, and passing null gives this source no chain.
		this((ConfigSource) null, context);
	}

	@Override
	public String findLocalString(String key)
	{
		return context.getInitParameter(key);
	}

	@Override
	public String getSourceDescription()
	{
		return context.getServletContextName();
	}

	@Override
	public void log(Level level, String message, Throwable t)
	{
		// The context log takes no level, so the level is written as a text prefix on the message.
		context.log(level + ": " + message, t);
	}
}
