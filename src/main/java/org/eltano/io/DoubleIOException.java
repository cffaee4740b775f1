package org.eltano.io;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * The <CODE>DoubleIOException</CODE> suffices to convey
 * two throwables as outgoing.
 * This is because both an open and a close can induce throws,
 * and function may absorb one but not both.
 */
public final class DoubleIOException
    extends IOException
{
    private DoubleIOException(Throwable a, Throwable b)
    {
        // The first throwable is the cause. The second is kept apart and is never null, because
        // only asIOException builds this type, and only with both arguments set.
        super(a);
        this.secondary = b;
    }

    public Throwable getSecondaryCause()
    {
        return secondary;
    }

    /**
     * Applies {@link Throwable#printStackTrace(PrintWriter)}
     * recursively through the secondary cause.
     */
    @Override public void printStackTrace(PrintWriter out)
    {
        // This PrintWriter overload appends the secondary trace after the primary one.
        super.printStackTrace(out);
        out.print("Secondary (may be an onflow cause): ");
        secondary.printStackTrace(out);
    }

    /**
     * Produces a <CODE>DoubleIOException</CODE> only
     * if both arguments are non-null.
     */
    public static IOException asIOException(Throwable a, Throwable b)
    {
        final IOException t;

        if (a != null) {
            if (b != null) {
                t = new DoubleIOException(a,b);
            } else {
                // A single throwable is returned as is if it is already an IOException, and
                // wrapped otherwise. With neither, the result is null.
                t = (a instanceof IOException ? (IOException) a: new IOException(a));
            }
        } else {
            if (b != null) {
                t = (b instanceof IOException ? (IOException) b: new IOException(b));
            } else {
                t = null;
            }
        }
        return t;
    }

    private final Throwable secondary;
}
