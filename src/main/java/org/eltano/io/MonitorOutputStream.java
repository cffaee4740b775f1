package org.eltano.io;

import java.io.OutputStream;

/**
 * A <CODE>MonitorOutputStream</CODE> allows a monitoring stream
 * to be stacked on top of stream,
 * so that two separate streams are written on the basis of the same inputs.
 * Output sent to the monitor usually reports some aspect of what has been sent to the base stream.
 *
 * <P CLASS="text">
 *     <STRONG>Aside:</STRONG>
 *     All the <CODE>write</CODE> methods of <CODE>BaseOutputStream</CODE>
 *     are final and pass through
 *     <CODE>writeBase(byte[] buffer, int offset, int length)</CODE>,
 *     so only that method is redefined here.
 * </P>
 */
public class MonitorOutputStream
    extends BaseOutputStream
{
    //-------------------------------------------------------------------------
    //
    //  Instance Creation
    //
    //-------------------------------------------------------------------------
    
    // The constructor just assigns the two output streams,
	// forwarding the first to the super's constructor as usual.

    public MonitorOutputStream(final OutputStream writable,final OutputStream monitor)
	{
        // The one-argument super constructor makes close also close the writable stream. The
        // monitor is never closed here.
        super(writable);
        this.monitor = monitor;
    }

    //-------------------------------------------------------------------------
    //
    //  Operations
    //
    //-------------------------------------------------------------------------

    // The writeBase method forwards output to the monitor before
	// calling super.writeBase, where the external surface of the base stream
	// is invoked on output.

    protected void writeBase(byte[] buffer, int offset, int length)
	throws java.io.IOException
    {
        // If the monitor write throws, the base never receives this chunk.
        monitor.write(buffer,offset,length);
        super.writeBase(buffer,offset,length); // forward to this one too
    }

    //-------------------------------------------------------------------------
    //
    //  State
    //
    //-------------------------------------------------------------------------
    protected final OutputStream monitor;
}
