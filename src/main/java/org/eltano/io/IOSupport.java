package org.eltano.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * This final class contains static methods of general use in I/O.
 */
final
public class IOSupport
{
    private IOSupport()
    {
        // Throws even when reached by reflection, so no instance ever exists.
        throw new Error("do not instantiate");
    }

    public final static long consume(final InputStream in)
        throws IOException
    {
        final byte[] buffer = new byte[8192];
        int n;
        long tn = 0;

        // read returns -1 at end of stream. The total is a long, so streams beyond 2 GB count
        // correctly. The stream is left open.
        while ((n = in.read(buffer,0,buffer.length)) > 0) {
            tn += n;
        }
        return tn;
    }

    public final static long consumeAndClose(final InputStream in)
        throws IOException
    {
        IOException tt = null;
        long tn = 0;

        // A consume failure is kept rather than thrown, so close is still attempted.
        try {
            tn = consume(in);
        }        
        catch(final Throwable t) { tt = DoubleIOException.asIOException(tt,t); }

        // If both steps fail, a DoubleIOException carries the consume failure first and the close
        // failure second. Any Throwable, even an Error, ends up wrapped in an IOException.
        try  {
            in.close();
        }
        catch(final Throwable t) { tt = DoubleIOException.asIOException(tt,t); }
        finally  {
            if (tt != null) {
                throw tt;
            }
        }

        return tn;
    }

    /*
     * channel-level I/O
     */

    /**
     * Reads in-bound data from the given <CODE>InputStream</CODE>
     * and writes the data to the given <CODE>OutputStream</CODE>.
     * No synchronization is performed.
     * The receiver should do this if necessary.
     *
     * @param   in
     *     An open <CODE>InputStream</CODE>.
     * @param out
     *     An open <CODE>OutputStream</CODE>.
     * @return
     *     The number of bytes sent from receiver to the output stream.
     * @exception IOException
     *     If some low-level exception occurs.
     * @see #consume
     */
    public final static long funnel
	(
	 final InputStream in,
	 final OutputStream out
	)
	throws IOException
    {
	final byte[] data = new byte[8192];
	int n;
	long tn = 0;

	// Exactly the n bytes just read are written each round. Neither stream is flushed or closed.
	while ((n = in.read(data,0,data.length)) > 0) {
	    out.write(data,0,n);
	    tn += n;
	}
	return tn;
    }

    /**
     * Reads in-bound data from the given <CODE>Reader</CODE>
     * and writes the data to the given <CODE>Writer</CODE>.
     * No synchronization is performed.
     * The receiver should do this if necessary.
     *
     * @param   in
     *     An open <CODE>Reader</CODE>.
     * @param out
     *     An open <CODE>Writer</CODE>.
     * @return
     *     The number of characters sent from receiver to the writer.
     * @exception IOException
     *     If some low-level exception occurs.
     * @see #consume
     */
    public final static long funnel
	(
	 final Reader in,
	 final Writer out
	)
	throws IOException
    {
	final char[] data = new char[8192];
	int n;
	long tn = 0;

	// The same loop for characters; the count is in chars, not bytes.
	while ((n = in.read(data,0,data.length)) > 0) {
	    out.write(data,0,n);
	    tn += n;
	}
	return tn;
    }
}
