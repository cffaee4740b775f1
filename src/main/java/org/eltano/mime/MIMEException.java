package org.eltano.mime;

import org.eltano.io.Locator;
import org.eltano.io.LocatorIOException;

/**
 * Indicates that an I/O error has occurred while processing MIME data. The locator indicates the context
 * in which the exception occurred.
 */
public class MIMEException extends LocatorIOException {

    /**
     * Constructs a <code>MIMEException</code> object with the specified cause and detail message.
     *
     * @param locator The locator object. It indicates the input context at the time of the exception.
     * @param message the detail message
     * @param cause the cause
     */
    public MIMEException(Locator locator, String message, Throwable cause) {
	// All constructors end here; message and cause may each be null.
	super(locator, message, cause);
    }

    /**
     * Constructs a <code>MIMEException</code> object with the specified detail message.
     *
     * @param locator The locator object. It indicates the input context at the time of the exception.
     * @param message the detail message
     */
    public MIMEException(Locator locator, String message) {
	// No cause; the cast selects the three-argument constructor.
	this(locator, message, (Throwable) null);
    }

    /**
     * Constructs a <code>MIMEException</code> object with no detail message.
     *
     * @param locator The locator object. It indicates the input context at the time of the exception.
     */
    public MIMEException(Locator locator) {
	// No message and no cause: goes through the two-argument constructor, which adds the null
	// cause.
	this(locator, (String) null);
    }
}

/*
vim:et:ft=java:nowrap:sw=4:ts=8
*/
