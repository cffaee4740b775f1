/*
 * Tests Config lookups through a chain of sources: a Properties source in front of an anonymous
 * defaults scope, with every key read under the prefix app. It covers typed getters with and
 * without fallbacks, the exception for a missing required key, set-once config objects, and
 * logging that reaches the end of the chain.
 */
package org.eltano.config;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import org.junit.Test;

public class ConfigTest
{
    private final List<String> logged = new ArrayList<String>();

    /**
     * The innermost source answers only app.name and records every log message, so tests can see
     * what reached it.
     */
    private final ScopeConfigSource defaults = new ScopeConfigSource()
    {
        protected String findLocalString(String key)
        {
            return key.equals("app.name")? "from defaults": null;
        }
        protected String getSourceDescription() { return "defaults"; }
        public void log(Level level, String message, Throwable t) { logged.add(message); }
    };

    private Config newConfig()
    {
        Properties properties = new Properties();
        properties.setProperty("app.flag", "true");
        properties.setProperty("app.count", "42");
        properties.setProperty("app.big", "12345678901");
        // Stored without the prefix, so it is never seen: flag resolves to app.flag, which is
        // true.
        properties.setProperty("flag", "unprefixed");
        return new Config(new PropertiesConfigSource(defaults, properties), "app.");
    }

    @Test
    public void looksUpTypedValuesThroughTheChainUnderThePrefix()
    {
        Config config = newConfig();
        assertEquals("from defaults", config.getString("name"));
        assertEquals("fallback", config.getString("missing", "fallback"));
        assertTrue(config.getBoolean("flag"));
        assertFalse(config.getBoolean("missing", false));
        assertEquals(42, config.getInt("count"));
        assertEquals(7, config.getInt("missing", 7));
        // 12345678901 is above 2147483647, the int maximum, so this key is read with getLong.
        assertEquals(12345678901L, config.getLong("big"));
        assertEquals(3L, config.getLong("missing", 3));
    }

    @Test
    public void missingRequiredKeyNamesEveryPlaceLooked()
    {
        try {
            newConfig().getInt("missing");
            fail();
        }
        catch (ConfigKeyException e) {
            assertEquals("missing", e.getKey());
            // The source description lists each source in chain order, nearest first, joined by ";
            // or ".
            assertEquals("app.missing in properties; or app.missing in defaults", e.getSource().toString());
            assertTrue(e.getMessage(), e.getMessage().contains("app.missing in properties; or app.missing in defaults"));
        }
    }

    @Test
    public void configObjectsAreSetOnceAndLogGoesDownTheChain()
    {
        Config config = newConfig();
        // findConfigObject returns null when nothing is set, while getConfigObject throws
        // NullPointerException instead.
        assertNull(config.findConfigObject(String.class));
        try {
            config.getConfigObject(String.class);
            fail();
        }
        catch (NullPointerException e) {
        }
        config.setConfigObject(String.class, "object");
        assertEquals("object", config.getConfigObject(String.class));
        try {
            config.setConfigObject(String.class, "again");
            fail();
        }
        catch (IllegalStateException e) {
        }
        config.log(Level.INFO, "hello");
        assertEquals("[hello]", logged.toString());
    }
}
