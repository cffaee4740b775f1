/*
 * Tests the stream helpers. RetainInputStream keeps what was read so that reset can replay it, and
 * spills to a temp file past a threshold. consume and funnel are counting copies.
 * CompareInputStream and CompareOutputStream check data against an expected stream.
 * MonitorOutputStream copies writes to a second stream, and DoubleIOException joins two throwables
 * into one IOException.
 */
package org.eltano.io;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;

import org.eltano.servlet.BaseServletInputStream;
import org.junit.Test;

public class StreamsTest
{
    /**
     * Every string given here is ASCII, so the default charset yields one byte per character.
     */
    private static InputStream bytes(String s)
    {
        return new ByteArrayInputStream(s.getBytes());
    }

    /**
     * Makes a single read call, so it may return fewer than n bytes; the string is built from the
     * count actually read, and a -1 at end of stream would throw.
     */
    private static String read(InputStream in, int n)
        throws IOException
    {
        byte[] data = new byte[n];
        int got = in.read(data, 0, n);
        return new String(data, 0, got);
    }

    @Test
    public void retainReplaysWhatWasReadThenGoesOn()
        throws IOException
    {
        RetainInputStream in = new RetainInputStream(bytes("hello world"));
        assertEquals("hello", read(in, 5));
        // Reset replays the five retained bytes, so funnel counts all 11 bytes rather than only
        // the 6 still unread.
        in.reset();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(11, IOSupport.funnel(in, out));
        assertEquals("hello world", out.toString());
        in.close();
    }

    @Test
    public void retainPastTheThresholdUsesATempFileThatCloseDeletes()
        throws IOException
    {
        File dir = Files.createTempDirectory("retain").toFile();
        RetainInputStream in = new RetainInputStream(bytes("fewer bytes than the threshold"));
        in.setTempDirAndThreshold(dir, 64);
        // The 30 bytes stay under the 64-byte threshold, so no temp file appears in the directory.
        assertEquals(30, IOSupport.consume(in));
        assertEquals(0, dir.list().length);
        in.close();

        in = new RetainInputStream(bytes("0123456789abcdef"));
        in.setTempDirAndThreshold(dir, 4);
        assertEquals("01234567", read(in, 8));
        // Reading 8 bytes passes the 4-byte threshold, so the retained data moves into exactly one
        // temp file.
        assertEquals(1, dir.list().length);
        in.reset();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        IOSupport.funnel(in, out);
        assertEquals("0123456789abcdef", out.toString());
        in.close();
        // Close deletes the temp file, leaving the directory empty so that it can be removed.
        assertEquals(0, dir.list().length);
        dir.delete();
    }

    @Test
    public void retainCannotResetAfterForgetAndMoreReading()
        throws IOException
    {
        RetainInputStream in = new RetainInputStream(bytes("hello world"));
        read(in, 2);
        // After forget, reset still replays the two bytes already held, and that read returns only
        // those two even though four were asked for; reading beyond them makes a later reset throw
        // IllegalStateException.
        in.forget();
        in.reset();
        assertEquals("he", read(in, 4));
        assertEquals("llo ", read(in, 4));
        try {
            in.reset();
            fail();
        }
        catch (IllegalStateException e) {
        }
    }

    @Test
    public void consumeAndFunnelCount()
        throws IOException
    {
        assertEquals(20000, IOSupport.consume(new ByteArrayInputStream(new byte[20000])));
        StringWriter out = new StringWriter();
        assertEquals(5, IOSupport.funnel(new StringReader("chars"), out));
        assertEquals("chars", out.toString());
        // consumeAndClose counts a BaseServletInputStream over a plain stream the same way as
        // consume, and closes it as well.
        assertEquals(20000, IOSupport.consumeAndClose(new BaseServletInputStream(new ByteArrayInputStream(new byte[20000]))));
    }

    @Test
    public void compareStreamsFailAtTheFirstDifferenceOrLengthMismatch()
        throws IOException
    {
        CompareInputStream same = new CompareInputStream(bytes("abc"), bytes("abc"));
        assertEquals(3, IOSupport.consume(same));
        same.close();
        try {
            // The mismatch is at the third byte, index 2, and the message reports it as offset 2.
            IOSupport.consume(new CompareInputStream(bytes("abX"), bytes("abc")));
            fail();
        }
        catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("offset 2"));
        }
        try {
            // The stream being read has a fourth byte that the expected stream lacks, so the
            // expected side hits EOF.
            IOSupport.consume(new CompareInputStream(bytes("abcd"), bytes("abc")));
            fail();
        }
        catch (EOFException e) {
        }
        CompareInputStream shorter = new CompareInputStream(bytes("ab"), bytes("abc"));
        IOSupport.consume(shorter);
        try {
            // Running out early is not caught while reading; close finds the expected stream still
            // has data and fails with a message mentioning beyond EOF.
            shorter.close();
            fail();
        }
        catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("beyond EOF"));
        }

        ByteArrayOutputStream base = new ByteArrayOutputStream();
        CompareOutputStream out = new CompareOutputStream(base, bytes("abc"));
        out.write("abc".getBytes());
        out.close();
        assertEquals("abc", base.toString());
        try {
            new CompareOutputStream(new ByteArrayOutputStream(), bytes("abc")).write("aX".getBytes());
            fail();
        }
        catch (IllegalArgumentException e) {
        }
        try {
            new CompareOutputStream(new ByteArrayOutputStream(), bytes("ab")).write("abc".getBytes());
            fail();
        }
        catch (EOFException e) {
        }
        out = new CompareOutputStream(new ByteArrayOutputStream(), bytes("abc"));
        // Writing only two of the three expected bytes passes, and the shortfall surfaces at
        // close.
        out.write("ab".getBytes());
        try {
            out.close();
            fail();
        }
        catch (IllegalArgumentException e) {
        }
    }

    @Test
    public void monitorGetsTheSameBytes()
        throws IOException
    {
        ByteArrayOutputStream base = new ByteArrayOutputStream(), monitor = new ByteArrayOutputStream();
        MonitorOutputStream out = new MonitorOutputStream(base, monitor);
        out.write("abc".getBytes());
        out.write('d');
        out.close();
        assertEquals("abcd", base.toString());
        assertEquals("abcd", monitor.toString());
    }

    @Test
    public void doubleIOExceptionJoinsThrowables()
    {
        IOException io = new IOException("io");
        RuntimeException other = new RuntimeException("other");
        assertNull(DoubleIOException.asIOException(null, null));
        assertSame(io, DoubleIOException.asIOException(io, null));
        assertSame(other, DoubleIOException.asIOException(null, other).getCause());
        IOException both = DoubleIOException.asIOException(io, other);
        assertSame(io, both.getCause());
        assertSame(other, ((DoubleIOException) both).getSecondaryCause());
    }
}
