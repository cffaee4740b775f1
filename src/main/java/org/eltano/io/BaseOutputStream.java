/*
 * Wraps an OutputStream with a Locator naming its destination and sends every write through
 * writeBase, so a subclass can inspect, copy or check all output by overriding that one method.
 * The write overloads are final to keep that single path. Closing reaches the base stream only
 * while closeBase is set, and the flag is cleared first.
 */
package org.eltano.io;

import java.io.IOException;
import java.io.OutputStream;

public class BaseOutputStream
    extends java.io.OutputStream
    implements Locator.Has
{
    //-------------------------------------------------------------------------
    //
    //  Instance Creation
    //
    //-------------------------------------------------------------------------
    public BaseOutputStream(final Locator locator, final OutputStream base, final boolean closeBase)
    {
        this.locator = locator;
        this.base = base;
        this.closeBase = closeBase;
    }
    public BaseOutputStream(final String name, final OutputStream base, final boolean closeBase)
    {
        // The name becomes the locator's system id.
        this(Locator.Concrete.buildLocator(name),base,closeBase);
    }
    public BaseOutputStream(final OutputStream base, final boolean closeBase)
    {
        // If base is a Locator or Locator.Has, its location becomes the from locator; otherwise
        // the locator is empty.
        this(Locator.Concrete.buildLocator(base),base,closeBase);
    }

    public BaseOutputStream(final String name, final OutputStream base)
    {
        this(name,base,true);
    }

    public BaseOutputStream(final OutputStream base)
    {
        this(base, true);
    }

    //-------------------------------------------------------------------------
    //
    //  Access
    //
    //-------------------------------------------------------------------------
    public Locator getLocator() { return locator; }

    //-------------------------------------------------------------------------
    //
    //  Operations
    //
    //-------------------------------------------------------------------------

    protected void writeBase(byte[] b, int off, int len)
	throws IOException
    {
        base.write(b,off,len);
    }

    public final void write(byte[] b, int off, int len)
        throws IOException
    {
        writeBase(b,off,len);
    }

    public final void write(byte[] b, int off)
        throws IOException
    {
        // Writes from off to the end of the array; for example, a 10-byte array with off 4 writes
        // 6 bytes.
        writeBase(b,off,b.length-off);
    }
    
    public final void write(byte[] b)
        throws IOException
    {
        writeBase(b,0,b.length);
    }

    public final void write(int b)
        throws IOException
    {
        // Keeps only the low 8 bits of b, so 0x1FF writes 0xFF, and then goes through
        // write(byte[]) so the byte still ends in writeBase.
        bb[0] = (byte) b;
        write(bb);
    }
    
    public void close()
        throws IOException
    {
        if (closeBase) {
            // Cleared before the base is closed, so a second close, even after base.close throws,
            // does nothing.
            closeBase = false;
            base.close();
        }
    }

    public String toString() { return locator.toString(); }
    
    //-------------------------------------------------------------------------
    //
    //  State
    //
    //-------------------------------------------------------------------------
    private final byte[] bb = new byte[1];
    protected final OutputStream base;
    protected boolean closeBase;
    protected final Locator locator;
} // BaseOutputStream
