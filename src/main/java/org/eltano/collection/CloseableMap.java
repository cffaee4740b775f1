package org.eltano.collection;

import java.io.Closeable;

/**
 * A <CODE>Map</CODE> that can be closed and possibly discarded after close.
 */
public interface CloseableMap<K,V>
    extends java.util.Map<K,V>, Closeable
{
}
