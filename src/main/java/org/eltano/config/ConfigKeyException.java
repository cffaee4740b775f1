/*
 * Signals that a required configuration key has no value, keeping the key and a message naming
 * where it can be set.
 */
package org.eltano.config;

public class ConfigKeyException
    extends ConfigException
{
    public ConfigKeyException
    (
        final ConfigDescription source,
        final String key,
        final String message,
        final Throwable t
    )
    {
        super(source, "key "+key+" not found; set it as "+source+(message != null? ": "+message: ""), t);
        this.key = key;
    }
    public String getKey()  { return key; }
    private final String key;
}
