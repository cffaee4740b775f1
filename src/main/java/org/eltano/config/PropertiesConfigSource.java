/*
 * Serves config strings from a Properties table as one ScopeConfigSource scope. A key missing here
 * falls through to the optional chained source, and config descriptions name this scope as
 * properties.
 */
package org.eltano.config;

import java.util.Properties;

/**
 * A <CODE>ConfigSource</CODE> that presents the given <CODE>Properties</CODE> data
 * for lookup of configuration strings.
 */
public class PropertiesConfigSource
    extends ScopeConfigSource
{
    //-------------------------------------------------------------------------
    //
    //  Instance Creation and Operations
    //
    //-------------------------------------------------------------------------
    public PropertiesConfigSource(final ConfigSource chain, final Properties properties)
    {
        super(chain);
        this.properties = properties;
    }

    public PropertiesConfigSource(final Properties properties)
    {
        // The cast selects the chain constructor; with no chain, a missed key ends at this scope
        // and findString returns null.
        this((ConfigSource) null,properties);
    }

    public String findLocalString(final String key)
    {
        // Uses get rather than getProperty, so Properties defaults are not consulted, and a
        // non-String value makes the cast throw ClassCastException.
        return (String) properties.get(key);
    }

    public String getSourceDescription() { return "properties"; }

    //-------------------------------------------------------------------------
    //
    //  State
    //
    //-------------------------------------------------------------------------
    private final Properties properties;
}
