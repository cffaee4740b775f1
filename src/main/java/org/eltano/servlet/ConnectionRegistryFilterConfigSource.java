/*
 * Extends the connection source by also registering an IDSADIRDFRegistry under that class. It is
 * built from a Config over this source after the superclass has registered the connection.
 */
package org.eltano.servlet;

import javax.servlet.FilterConfig;

import org.eltano.config.Config;
import org.eltano.rdf.registry.IDSADIRDFRegistry;

public class ConnectionRegistryFilterConfigSource
	extends ConnectionFilterConfigSource
{
	public ConnectionRegistryFilterConfigSource(FilterConfig config, String prefix)
	{
		super(config, prefix);

		setConfigObject(IDSADIRDFRegistry.class,
			new IDSADIRDFRegistry(new Config(this)));
	}
}
