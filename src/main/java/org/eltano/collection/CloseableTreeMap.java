/*
 * A TreeMap whose close empties it; it stays usable afterwards.
 */
package org.eltano.collection;

public class CloseableTreeMap<K,V>
    extends java.util.TreeMap<K,V>
    implements CloseableMap<K,V>
{
    public void close()
        throws java.io.IOException
    {
        clear();
    }
}
