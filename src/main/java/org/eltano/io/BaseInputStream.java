/*
 * Wraps an InputStream with a Locator naming its origin and sends every read through readBase, so
 * a subclass can inspect or alter all input by overriding that one method. The read overloads are
 * final to keep that single path. Closing reaches the base stream only while closeBase is set.
 */
package org.eltano.io;

import java.io.IOException;
import java.io.InputStream;

public class BaseInputStream
    extends java.io.InputStream
    implements Locator.Has
{
    //-------------------------------------------------------------------------
    //
    //  Instance Creation
    //
    //-------------------------------------------------------------------------
    public BaseInputStream(Locator locator, final InputStream base, final boolean closeBase)
    {
        this.locator = locator;
        this.base = base;
        this.closeBase = closeBase;
    }

    public BaseInputStream(String name, final InputStream base, final boolean closeBase)
    {
        // A name becomes the locator's system id.
        this(Locator.Concrete.buildLocator(name),base,closeBase);
    }

    public BaseInputStream(String name, final InputStream base)
    {
        this(name,base,true);
    }

    public BaseInputStream(final InputStream base, final boolean closeBase)
    {
        // If base is itself a Locator or Locator.Has, its location becomes the from locator;
        // otherwise the locator is empty.
        this(Locator.Concrete.buildLocator(base),base,closeBase);
    }

    public BaseInputStream(final InputStream base)
    {
        this(base, true);
    }

    public void setCloseBase(final boolean closeBase)
    {
        this.closeBase = closeBase;
    }

    public Locator getLocator() { return locator; }

    //-------------------------------------------------------------------------
    //
    //  Operations
    //
    //-------------------------------------------------------------------------
    
    protected int readBase(byte[] b, int off, int len)
        throws IOException
    {
        return base.read(b,off,len);
    }

    public final int read(byte[] b, int off, int len)
        throws IOException
    {
        return readBase(b,off,len);
    }
    
    public final int read(byte[] b, int off)
        throws IOException
    {
        // Reads from off to the end of the array; for example, a 10-byte array with off 4 asks for
        // 6 bytes.
        return readBase(b,off,b.length-off);
    }
    
    public final int read(byte[] b)
        throws IOException
    {
        return readBase(b,0,b.length);
    }
    
    public final int read()
        throws IOException
    {
        // Any count other than 1 (-1 at EOF, or 0) becomes -1, and masking keeps the byte in
        // 0..255 so a stored -1 byte returns 255 rather than looking like EOF.
        final int n = readBase(bb,0,1);
        return n != 1? -1: (bb[0] & 0xFF);
    }
    
    public void close()
        throws IOException
    {
        if (closeBase) {
            // Cleared before the base is closed, so a repeated close, even after base.close
            // throws, does not close it again unless setCloseBase sets it back.
            closeBase = false;
            base.close();
        }
    }

    public String toString()
    {
        // A null locator, which the first constructor accepts, falls back to Object's form.
        return locator != null? Locator.Concrete.toString(locator): super.toString();
    }
    
    //-------------------------------------------------------------------------
    //
    //  State
    //
    //-------------------------------------------------------------------------
    private final byte[] bb = new byte[1];
    protected final InputStream base;
    protected boolean closeBase = true;
    protected Locator locator;
} // BaseInputStream
