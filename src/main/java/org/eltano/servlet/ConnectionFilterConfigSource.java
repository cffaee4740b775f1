/*
 * Filter configuration source that, as it is built, registers an IDSADIRDFConnection under that
 * class, created from a Config that reads this same source.
 */
package org.eltano.servlet;

import javax.servlet.FilterConfig;

import org.eltano.config.Config;
import org.eltano.rdf.connection.IDSADIRDFConnection;

public class ConnectionFilterConfigSource extends FilterConfigSource
{
	public ConnectionFilterConfigSource(FilterConfig config, String prefix)
	{
		super(config, prefix);

		setConfigObject(IDSADIRDFConnection.class,
			new IDSADIRDFConnection(new Config(this)));
	}
}
