/*
 * Tests two map implementations: maps backed by temporary Jena models from a model maker, and a
 * write-through cache over a plain map. The first test checks put, get, null values, removal, size
 * and entry iteration, and that closing one map drops only its own model. The second checks that
 * writes reach the base and reads fill from it.
 */
package org.eltano.collection;

import static org.junit.Assert.*;

import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.ModelMaker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eltano.rdf.ModelMakerMapFactory;
import org.junit.Test;

public class MapsTest
{
    @Test
    public void modelMapsKeepEntriesInTheirOwnModels()
        throws Exception
    {
        ModelMaker maker = ModelFactory.createMemModelMaker();
        // Each newInstance call creates a fresh named model, so the two maps below get models
        // temp0 and temp1.
        ModelMakerMapFactory<String> factory = new ModelMakerMapFactory<String>(maker, null, null);
        CloseableMap<String, String> map = factory.newInstance();
        CloseableMap<String, String> other = factory.newInstance();
        assertTrue(maker.hasModel("temp0"));
        assertTrue(maker.hasModel("temp1"));

        assertNull(map.put("http://example.org/a", "one"));
        assertEquals("one", map.put("http://example.org/a", "uno"));
        // A null value is stored as a real entry: get gives null, but containsKey stays true,
        // unlike for a key never put.
        map.put("http://example.org/b", null);
        map.put("http://example.org/c", "three");
        assertEquals("uno", map.get("http://example.org/a"));
        assertNull(map.get("http://example.org/b"));
        assertTrue(map.containsKey("http://example.org/b"));
        assertFalse(map.containsKey("http://example.org/z"));
        assertEquals("three", map.remove("http://example.org/c"));
        assertNull(map.remove("http://example.org/c"));
        assertEquals(2, map.size());
        Map<String, String> copy = new TreeMap<String, String>();
        for (Map.Entry<String, String> e : map.entrySet()) {
            copy.put(e.getKey(), e.getValue());
        }
        assertEquals("{http://example.org/a=uno, http://example.org/b=null}", copy.toString());
        List<Map.Entry<String, String>> kept = new ArrayList<Map.Entry<String, String>>(map.entrySet());
        // Entries copied into a list must keep two distinct keys, which would fail if iteration
        // reused one entry object.
        assertNotEquals(kept.get(0).getKey(), kept.get(1).getKey());
        assertTrue(other.isEmpty());

        // Closing removes only this map's backing model; the other map's model stays in the maker.
        map.close();
        assertFalse(maker.hasModel("temp0"));
        assertTrue(maker.hasModel("temp1"));
    }

    @Test
    public void weakCacheMapWritesThroughAndFillsFromTheBase()
    {
        Map<String, String> base = new HashMap<String, String>();
        WeakCacheMap<String, String> cache = new WeakCacheMap<String, String>(base);
        cache.put("a", "1");
        assertEquals("1", base.get("a"));
        base.put("b", "2");
        assertTrue(cache.containsKey("b"));
        assertEquals("2", cache.get("b"));
        base.clear();
        // The entry for b survives the clear because the earlier get already copied it into the
        // cache.
        assertEquals("2", cache.get("b"));
        assertNull(cache.get("c"));
        cache.put("d", "4");
        cache.remove("d");
        assertFalse(cache.containsKey("d"));
        assertNull(cache.get("d"));
    }
}
