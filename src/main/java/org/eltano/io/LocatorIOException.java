/*
 * An IOException tagged with a Locator, whose message starts with the locator's text.
 */
package org.eltano.io;

import java.io.IOException;

public class LocatorIOException
    extends IOException
    implements Locator.Has
{
    public LocatorIOException
    (
        final Locator locator,
        final String message,
        final Throwable cause
    )
    {
        // A null locator prints as the text null; a null message leaves only the locator text,
        // with no colon.
        super
        (
            ""+locator+(message == null? "": ": "+message),cause
        );
        this.locator = locator;
    }
    public LocatorIOException(final Locator locator, final String message)
    {
        this(locator,message,null);
    }
    public Locator getLocator()  { return locator; }
    public final Locator locator;
}
