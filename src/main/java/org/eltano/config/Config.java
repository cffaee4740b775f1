package org.eltano.config;

import java.util.logging.Level;

/**
 * A <CODE>Config</CODE> wraps a <CODE>ConfigSource</CODE>
 * and can require a requested config string to be present,
 * raising an exception otherwise,
 * or fall back to a given default value.
 */
public final class Config
    extends PrefixConfigSource
{
    //-------------------------------------------------------------------------
    //
    //  Instance Creation
    //
    //-------------------------------------------------------------------------

    /**
     * Creates a new <CODE>Config</CODE> datum
     * which looks up keys in the given source
     * under the given optional prefix.
     */
    public Config(ConfigSource chain, String prefix)
    {
        // A null prefix leaves keys unchanged; otherwise the superclass prefixes every lookup and
        // description.
        super(chain,prefix);
    }

    public Config(ConfigSource chain)
    {
        this(chain,null);
    }

    //-------------------------------------------------------------------------
    //
    //  Operations
    //
    //-------------------------------------------------------------------------

    /**
     * Returns the <CODE>String</CODE>
     * referred to by the given <CODE>String</CODE> field reference.
     * Throws a <CODE>ConfigKeyException</CODE>
     * if no value can be found for the given key.
     */
    public String getString
    (
        final String key
    )
    {
        // Only an absent key throws; an empty string is a present value and is returned as is.
        final String value = findString(key);
        if (value == null)  {
            throw new ConfigKeyException
            (
                getConfigDescription(key), key, null,null
            );
        }
        return value;
    }

    /**
     * Returns the <CODE>String</CODE>
     * referred to by the given <CODE>String</CODE> field reference.
     * Returns a given <CODE>String</CODE> if no value can be found for the
     * given key.
     */
    public String getString
    (
        final String stringKey,
        final String defaultValue
    )
    {
        String value = findString(stringKey);
        if (value == null) {
            value = defaultValue;
        }
        return value;
    }

    /**
     * Returns the <CODE>boolean</CODE> value
     * referred to by the given <CODE>String</CODE> field reference,
     * parsed as in {@link Boolean#parseBoolean}.
     * Throws a <CODE>ConfigKeyException</CODE>
     * if no value can be found for the given key.
     */
    public boolean getBoolean
    (
        final String stringKey
    )
    {
        // parseBoolean yields true only for "true" in any letter case. "yes", "1" or an empty
        // value give false.
        return Boolean.parseBoolean(getString(stringKey));
    }

    /**
     * Returns the <CODE>boolean</CODE> value
     * referred to by the given <CODE>String</CODE> field reference,
     * parsed as in {@link Boolean#parseBoolean}.
     * Returns a given <CODE>boolean</CODE> if no value can be found for the
     * given key.
     */
    public boolean getBoolean
    (
        final String stringKey,
        final boolean defaultValue
    )
    {
        final Boolean b;
        {
            final String v = findString(stringKey);
            // The default applies only when the key is absent. A present value such as "yes" gives
            // false, not the default.
            b =
                v == null?
                    defaultValue:
                    Boolean.parseBoolean(v)
                    ;
        }
        return b.booleanValue();
    }

    /**
     * Returns the <CODE>int</CODE> value
     * referred to by the given <CODE>String</CODE> field reference,
     * parsed as in {@link Integer#parseInt(String)}.
     * Throws a <CODE>ConfigKeyException</CODE>
     * if no value can be found for the given key.
     */
    public int getInt
    (
        final String stringKey
    )
    {
        // A present but non-numeric value, such as "" or "0x10", throws NumberFormatException
        // rather than ConfigKeyException.
        return Integer.parseInt(getString(stringKey));
    }

    /**
     * Returns the <CODE>int</CODE> value
     * referred to by the given <CODE>String</CODE> field reference,
     * parsed as in {@link Integer#parseInt(String)}.
     * Returns a given <CODE>int</CODE> if no value can be found for the
     * given key.
     */
    public int getInt
    (
        final String stringKey,
        final int defaultValue
    )
    {
        final Integer b;
        {
            final String v = findString(stringKey);
            // An absent key gives the default, but a malformed present value still throws
            // NumberFormatException.
            b =
                v == null?
                    defaultValue:
                    Integer.parseInt(v)
                    ;
        }
        return b.intValue();
    }

    /**
     * Returns the <CODE>long</CODE> value
     * referred to by the given <CODE>String</CODE> field reference,
     * parsed as in {@link Long#parseLong(String)}.
     */
    public long getLong
    (
        final String stringKey
    )
    {
        return Long.parseLong(getString(stringKey));
    }

    /**
     * Returns the <CODE>long</CODE> value
     * referred to by the given <CODE>String</CODE> field reference,
     * parsed as in {@link Long#parseLong(String)}.
     * Returns a given <CODE>int</CODE> if no value can be found for the
     * given key.
     */
    public long getLong
    (
        final String stringKey,
        final int defaultValue
    )
    {
        final Long b;
        {
            final String v = findString(stringKey);
            // The int default is widened to long. A malformed present value still throws
            // NumberFormatException.
            b =
                v == null?
                    defaultValue:
                    Long.parseLong(v)
                    ;
        }
        return b.longValue();
    }

    public void log
    (
        final Level level,
        final String message
    )
    {
        // Logs with no throwable, passing the message up the source chain.
        log(level,message,null);
    }
}
