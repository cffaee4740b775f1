/*
 * Writes to base and checks each written byte against the next byte of in, so output can be
 * compared with expected data as it is produced. Because the write reaches base before the check,
 * a differing byte is already written when the exception is thrown. On close, in must also be
 * exhausted unless a mismatch was seen. In is closed in a finally, while base stays open.
 */
package org.eltano.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CompareOutputStream
    extends BaseOutputStream
{
    public CompareOutputStream(final OutputStream base, final InputStream in)
        throws IOException
    {
        super(base,false);
        this.in = in;
    }
    
    protected void writeBase(byte[] buffer, int offset, int length)
	throws IOException
    {
        super.writeBase(buffer,offset,length);
        for (int i = 0; i < length; i += 1) {
            final int c = in.read();
            if (c < 0) {
                throw new EOFException("reached EOF at char "+n+": "+this);
            }
            // Masking brings the signed byte into 0..255; n is the count of bytes matched across
            // all writes.
            if (c != (buffer[offset+i] & 0xFF)) {
                error = true;
                throw new IllegalArgumentException
                (
                    "character "+c+" at offset "+n+
                    " does not equal "+buffer[offset+i]+
                    ": "+this
                );
            }   
            n += 1;
        }
    }

    public void close()
        throws IOException
    {
        super.close();
        try {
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
