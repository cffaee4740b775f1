/*
 * An unchecked exception that carries, besides its message and cause, the ConfigDescription of
 * where a config lookup failed.
 */
package org.eltano.config;

public class ConfigException
    extends RuntimeException
{
    public ConfigException
    (
        final ConfigDescription source,
        final String message,
        final Throwable t
    )
    {
        super(message,t);
        this.source = source;
    }
    public ConfigDescription getSource()  { return source; }
    private final ConfigDescription source;
}
