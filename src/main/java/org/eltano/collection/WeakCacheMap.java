package org.eltano.collection;

import java.util.Map;

/**
 * A <CODE>WeakCacheMap</CODE> implements a <I>write-through cache</I>,
 * where puts go to both map to the caching map and to the base map,
 * while gets prefer the caching map and only consult the base map when
 * a key is not found.
 *
 * <P CLASS="text">
 *     This class is not synchronized,
 *     and it is therefore possible
 *     for multiple <CODE>get</CODE> requests with the same key
 *     to fetch and cache duplicate separate values.
 *     A synchronized base may be be appropriate for multi-threaded uses.
 * </P>
 *
 * @see java.lang.ref.WeakReference
 */
public class WeakCacheMap<K,V>
    extends java.util.WeakHashMap<K,V>
{
    //--------------------------------------------------------------------------
    //
    //  Instance Creation
    //
    //--------------------------------------------------------------------------
    public WeakCacheMap(Map<K,V> sub)
    {
        // This map is itself the cache. Its keys are held weakly, so cached entries vanish once a
        // key is no longer referenced elsewhere, while the base map keeps them.
        super();
        this.sub = sub;
    }

    //--------------------------------------------------------------------------
    //
    //  Operations
    //
    //--------------------------------------------------------------------------
    public boolean containsKey(Object k)
    {
        return
            super.containsKey(k)?
                true:
                sub.containsKey(k);
    }

    public V put(K key, V value)
    {
        // The base is written first and its previous value is returned. If the base put throws,
        // the cache is left unchanged.
        V ret = sub.put(key,value);
        super.put(key,value);
        return ret;
    }

    public V get(Object k)
    {
        final V v;
        // This uses containsKey rather than a null test, so a cached null value counts as a hit
        // and is not fetched again.
        if (super.containsKey(k)) {
            v = super.get(k);
        } else if (sub.containsKey(k)) {
            v = sub.get(k);
            // cache the value found in the base map
            super.put((K) k,v);
        } else {
            v = null;
        }
        return v;
    }

    public V remove(Object k)
    {
        // The key is removed from both maps, but only the base map's previous value is reported.
        super.remove(k);
        return sub.remove(k);
    }

    //--------------------------------------------------------------------------
    //
    //  State
    //
    //--------------------------------------------------------------------------
    private final Map<K,V> sub;
}
