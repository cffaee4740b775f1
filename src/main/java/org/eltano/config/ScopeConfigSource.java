package org.eltano.config;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * An abstract <CODE>ConfigSource</CODE> adapter
 * that presents a whole set of config data
 * while allowing the sub-class
 * to focus on various means of storage.
 *
 * <P CLASS="text">
 *     This class is configured with an optional chained <CODE>ConfigSource</CODE>
 *     which will be searched if a key is not found locally.
 * </P>
 *
 * <P CLASS="text">
 *     This class is <B>not synchronized</B>;
 *     synchronization may be handled in a wrapper.
 * </P>
 */
public abstract class ScopeConfigSource
    implements ConfigSource
{
    private final Logger LOGGER = Logger.getLogger(ScopeConfigSource.class.getName());

    //----------------------------------------------------------------------
    //
    //  Instance Creation
    //
    //----------------------------------------------------------------------
    public ScopeConfigSource(ConfigSource chain){
        this.chain = chain;
        // Config's constructor only stores this reference, so no lookup runs before subclass
        // fields are assigned.
        this.config = new Config(this);
    }
    public ScopeConfigSource(){this((ConfigSource) null);}

    //----------------------------------------------------------------------
    //
    //  Operations
    //
    //----------------------------------------------------------------------

    /**
     * To be used by subclasses
     * to implement key lookup.
     */
    protected abstract String findLocalString(final String key);

    /** Returns a description of this config data source
     * for better exceptions.
     */
    protected abstract String getSourceDescription();

    public ConfigDescription getConfigDescription(String key)
    {
        ConfigDescription desc = null;
        // The chained description is built first and becomes the tail, so this source is listed
        // before the sources it falls back to.
        if (chain != null) {
            desc = chain.getConfigDescription(key);
        }
        return
            new ConfigDescription
            (
                desc,
                key, getSourceDescription()
            );
    }

    /**
     * Adds a configuration instance to the map.
     * Throws <CODE>IllegalStateException</CODE>
     * if an instance for the type has already been added.
     */
    protected <T> void addConfigInstance(Class<T> type, T instance)
    {
        // This tests containsKey, so even a null instance blocks a second add.
        if (instanceMap.containsKey(type)) {
            throw new IllegalStateException();
        }
        instanceMap.put(type,instance);
    }

    /*
     * ConfigSource implementation
     */

    public <T> T findConfigObject(Class<T> type)
    {
        // Only the local map is searched. Unlike strings, config objects are not looked up in the
        // chain.
        return (T) instanceMap.get(type);
    }
    public <T> void setConfigObject(Class<T> type, T instance)
    {
        // This tests through findConfigObject, so a type registered with a null instance can still
        // be set once more.
        if (findConfigObject(type) != null) {
            throw new IllegalStateException("cannot set type "+type+" twice");
        }
        instanceMap.put(type,instance);
    }
    public String findString(String key)
    {
        String value = findLocalString(key);
        // Only null means absent; an empty string found locally stops the search of the chain.
        if (value == null && chain != null) {
            value = chain.findString(key);
        }
        return value;
    }
    public <T> T getConfigObject(Class<T> type) {
        final T o = findConfigObject(type);
        if (o == null) {
            throw new NullPointerException("no instanceof type "+type+" has been set");
        }
        return o;
    }
    public void log(java.util.logging.Level level, String message, Throwable t)
    {
        // Log records travel up the chain and are written only by the root source's logger.
        if (chain == null) {
            LOGGER.log(level,message,t);
        } else {
            chain.log(level,message,t);
        }
    }

    //----------------------------------------------------------------------
    //
    //  State
    //
    //----------------------------------------------------------------------
    private final ConfigSource chain;

    // The map of type implementations.
    private final Map<Class,Object> instanceMap = new HashMap<Class,Object>();

    // A config instance backed by this configuration instance.
    private final Config config;
} // ScopeConfigSource
