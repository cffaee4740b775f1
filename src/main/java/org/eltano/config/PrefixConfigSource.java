package org.eltano.config;

/**
 * A <CODE>PrefixConfigSource</CODE> presents the configuration sub-tree
 * defined by a given prefix as a ConfigSource of its own.
 * This is useful for code factored into components that need to look up their own config data,
 * since each component can present the contained config data under an optional prefix determined from its surroundings.
 */
public class PrefixConfigSource
    implements ConfigSource
{
    public PrefixConfigSource(final ConfigSource chain, final String prefix)
    {
        this.chain = chain;
        this.prefix = prefix;
    }
    public PrefixConfigSource(final ConfigSource chain) { this(chain,null); }

    public String findString(String key)
    {
        // The prefix is joined without a separator: prefix "db." and key "url" look up "db.url".
        // The prefix must therefore carry its own dot.
        if (prefix != null)  {
            key = prefix+key;
        }
        return chain.findString(key);
    }

    public
    ConfigDescription getConfigDescription(String key)
    {
        // Prefixed the same way, so error descriptions name the full key.
        if (prefix != null) {
            key = prefix+key;
        }
        return chain.getConfigDescription(key);
    }

    public <T> T findConfigObject(final Class<T> type)
    {
        // Config objects are keyed by type only and are shared with the chain, unprefixed.
        return chain.findConfigObject(type);
    }

    public <T> T getConfigObject(final Class<T> type)
    {
        return chain.getConfigObject(type);
    }

    public <T> void setConfigObject(final Class<T> type, final T object)
    {
        chain.setConfigObject(type,object);
    }

    public void log(java.util.logging.Level level, String message, Throwable t)
    {
        chain.log(level,message,t);
    }

    private final ConfigSource chain;
    private final String prefix;
}
