package org.eltano.config;

/**
   This interface hides various means of storing configuration data
   behind a simple interface that just maps strings to strings
   plus an <CODE>Map</CODE>-like treatment
   of objects implementing well-defined configuration interfaces.
   A configuration source may be composed from string and configuration maps,
   or from filtered views of other configuration sources.
 */

public interface ConfigSource
{
    /**
       Returns the <CODE>String</CODE> datum associated with the given <CODE>String</CODE> key.
     */
    String findString(String key);

    /**
     * Provides the given configuration instance for the given configuration interface.
     */
    public
    <T> void setConfigObject(Class<T> type, T object);

    /**
     * Returns the configuration instance for the given configuration interface,
     * if any; else <CODE>null</CODE>.
     */
    public
    <T> T findConfigObject(Class<T> type);

    /**
     * Returns the configuration instance for the given configuration interface.
     * Throws <CODE>NullPointerException</CODE> if none has been set.
     */
    public
    <T> T getConfigObject(Class<T> type);

    /**
     * Returns the configuration description of the given path,
     * useful for exception generation.
     */
    public
    ConfigDescription getConfigDescription(String path);

    /**
     * Logs the given warning.
     */
    public
    void log(java.util.logging.Level level, String message, Throwable t);
}
