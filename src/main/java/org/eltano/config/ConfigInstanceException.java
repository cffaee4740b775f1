/*
 * A ConfigException for a class that could not be created; its message joins the class with the
 * description's toString.
 */
package org.eltano.config;

public class ConfigInstanceException
    extends ConfigException
{
    public ConfigInstanceException
    (
        final ConfigDescription source,
        final Class type,
        final Throwable t
    )
    {
        super(source, "class "+type+" could not be created from "+source, t);
        this.type = type;
    }
    public Class getType()  { return type; }
    private final Class type;
}
