/*
 * Wraps any InputStream as a ServletInputStream, reading it through an 8192-byte buffer. Each
 * read() hands out the next buffered byte and calls fill() for more once the buffer is used up.
 */
package org.eltano.servlet;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletInputStream;

/**
 * basic ServletInputStream constructed from a simple input stream.
 */

public class BaseServletInputStream extends ServletInputStream
{
	private final byte buffer[] = new byte[8192];

	private final int size = buffer.length;

	private final InputStream in;

	private int offset = 0;

	private int length = 0;

	public BaseServletInputStream(InputStream in)
	{
		this.in = in;
	}

	/**
	 * Refills only when every buffered byte has been handed out. At end of stream the underlying
	 * read returns -1, so offset and length stay equal and read() reports -1.
	 */
	protected void fill() throws IOException
	{
		if (offset >= length)
		{
			int status = in.read(buffer, 0, size);
			if (status >= 0)
			{
				offset = 0;
				length = status;
			}
		}
	}

	@Override
	public int read() throws IOException
	{
		int status;
		if (length == offset)
		{
			fill();
			if (length == offset)
				status = -1;

			else
				status = (buffer[offset++] & 0xff);
		}

		else
			status = (buffer[offset++] & 0xff);

		return status;
	}
}
