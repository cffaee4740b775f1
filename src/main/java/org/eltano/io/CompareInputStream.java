/*
 * Reads from base while checking each byte against the next byte of in, so reading fails at the
 * first byte where the two differ or where in ends first. The field n counts matched bytes for
 * messages, and error records a mismatch. On close, in must also be exhausted unless a mismatch
 * was seen. In is closed in a finally, while base stays open.
 */
package org.eltano.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CompareInputStream
    extends BaseInputStream
{
    public CompareInputStream(final InputStream base, final InputStream in)
        throws IOException
    {
        // With closeBase false, closing this stream leaves base open.
        super(base,false);
        this.in = in;
    }

    protected int readBase(byte[] buffer, int offset, int length)
        throws IOException
    {
        final int n = base.read(buffer,offset,length);
        // Only the bytes actually read are compared; at base's EOF the count is -1, so the loop is
        // skipped and -1 is returned.
        for (int i = 0; i < n; i += 1) {
            final int c = in.read();
            if (c < 0) {
                throw new EOFException("reached EOF at char "+this.n+": "+this);
            }
            // Masking turns the signed buffer byte into 0..255 to match in.read(); the message
            // prints the signed value.
            if (c != (buffer[offset+i] & 0xFF)) {
                error = true;
                throw new IllegalArgumentException
                (
                    "character "+c+" at offset "+this.n+
                    " does not equal "+buffer[offset+i]+
                    ": "+this
                );
            }
            this.n += 1;
        }
        return n;
    }

    public void close()
        throws IOException
    {
        super.close();
        try {
            // After a mismatch, in is left partway through, so the trailing check is skipped.
            if (!error) {
                final int status = in.read();
                if (status >= 0) {
                    throw new IllegalArgumentException
                        (
                            "character "+status+
                            " at offset "+n+
                            " is beyond EOF"+
                            ": "+this
                            );
                }
            }
        }
        finally {
            in.close();
        }
    }

    public String toString()
    {
        return super.toString()+" versus "+in;
    }

    private final InputStream in;
    private OutputStream out;
    private long n = 0;
    private boolean error;
}
