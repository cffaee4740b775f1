/*
 * Keeps a copy of each byte read from the wrapped stream so that reset can replay it. readBase
 * drains a replay stream first, then readMore reads on and appends to a memory buffer, or to a
 * temp file once a temp directory is set and the count passes the threshold. forget ends
 * recording; close releases the replay stream, the sink and the temp file.
 */
package org.eltano.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RetainInputStream extends BaseInputStream {

    protected ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
    protected OutputStream out = byteArrayOut;
    protected InputStream surrogate;
    protected File tempDir = null;
    protected File file = null;
    /**
     * With the default of -1 and a temp directory set, the first read spills at once: at=0 and
     * status=10 give 10 > -1.
     */
    protected long threshold = -1;
    /**
     * -1 while recording; after forget, the value of at when recording stopped.
     */
    protected long forgotten = -1;
    protected long at = 0;

    public RetainInputStream(InputStream base) { super(base); }

    public void setTempDir(File tempDir) { this.tempDir = tempDir; }
    public void setThreshold(long threshold) { this.threshold = threshold; }
    public void setTempDirAndThreshold(File tempDir, long threshold) {
	setTempDir(tempDir);
	setThreshold(threshold);
    }

    protected int readMore(byte[] data, int offset, int length) throws IOException {
	int status = super.readBase(data, offset, length);
	if (status < 0) closeOutput();
	else {
	    // at still advances after forget, which is how reset detects bytes that were never kept.
	    if (forgotten < 0) {
		// move the retained bytes from memory to a temp file once past the threshold
		if (byteArrayOut != null &&
		    tempDir != null &&
		    at + status > threshold) {
		    file = File.createTempFile("retain", ".dat", tempDir);
		    out = new FileOutputStream(file);
		    out.write(byteArrayOut.toByteArray());
		    byteArrayOut.close();
		    byteArrayOut = null;
		}
		out.write(data, offset, status);
		// Flushing lets a FileInputStream opened by reset see every byte written so far.
		out.flush();
	    }
	    at += status;
	}
	return status;
    }

    @Override protected int readBase(byte[] data, int offset, int length) throws IOException {
	int status;
	if (surrogate != null) {
	    status = surrogate.read(data, offset, length);
	    // When the replay is used up, the same call continues from the wrapped stream, so the
	    // caller sees no gap where replay ends.
	    if (status <= 0) {
		closeSurrogate();
		status = readMore(data, offset, length);
	    }
	} else {
	    status = readMore(data, offset, length);
	}
	return status;
    }

    public void forget() throws IOException {
	if (forgotten < 0) forgotten = at;
    }

    @Override public void reset() throws IOException {
	// Bytes read after forget were not kept, so a replay would skip them.
	if (forgotten >= 0 && forgotten < at) throw new IllegalStateException();
	closeSurrogate();
	openSurrogate();
    }

    protected void closeOutput() throws IOException {
	if (out != null) out.close();
    }

    protected void openSurrogate() throws IOException {
	if (surrogate == null) {
	    if (byteArrayOut != null) {
		// toByteArray copies, so the replay is a snapshot; once it ends, reading goes on from the
		// wrapped stream and is recorded again.
		surrogate = new ByteArrayInputStream(byteArrayOut.toByteArray());
	    } else if (file != null) {
		surrogate = new FileInputStream(file);
	    } else throw new IllegalStateException();
	}
    }

    protected void closeSurrogate() throws IOException {
	if (surrogate != null) {
	    try {
		surrogate.close();
	    } finally {
		surrogate = null;
	    }
	}
    }

    @Override public void close() throws IOException {
	// Each step runs even if an earlier one fails; failures are gathered in tt and thrown after
	// the wrapped stream is closed.
	IOException tt=null;
	try { closeSurrogate(); } catch (Throwable t) { tt = DoubleIOException.asIOException(tt, t); }
	try { closeOutput(); } catch (Throwable t) { tt = DoubleIOException.asIOException(tt, t); }
	if (file != null) {
	    try { file.delete(); } catch (Throwable t) { tt = DoubleIOException.asIOException(tt, t); }
	}
	try { super.close(); } catch (Throwable t) { tt = DoubleIOException.asIOException(tt, t); }
	finally {
	    if (tt != null) throw tt;
	}
    }
}

/*
vim:et:ft=java:nowrap:sw=4:ts=8
*/
