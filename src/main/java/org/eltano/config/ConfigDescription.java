package org.eltano.config;

/**
 * Represents the logical location of a failed config resolution
 * so that a caller can reconstruct the whole set of sources tried
 * and give an informative error message to the end user
 * as to how to provide the necessary config data
 * to fix the problem at the correct place and level.
 */
public final class ConfigDescription
    implements java.io.Serializable
{
    //---------------------------------------------------------------
    //
    //  Instance Creation
    //
    //---------------------------------------------------------------
    
    /**
     * Creates a new <CODE>ConfigDescription</CODE> datum
     * for the given location and source name,
     * chained to an optional earlier description.
     */
    public ConfigDescription
    (
        final ConfigDescription chain,
        final String location,
        final String name
    )
    {
        // The chain links to the description of the next source searched, so the whole list of
        // places tried can be printed.
        this.chain = chain;
        
        this.location = location;
        this.name = name;
    }
    
    //------------------------------------------------------------------------
    //
    //  Access
    //
    //------------------------------------------------------------------------
    public ConfigDescription getChain()  { return chain; }
    public String getLocation()  { return location; }
    public String getName()  { return name; }
    
    //---------------------------------------------------------------
    //
    //  Operations
    //
    //---------------------------------------------------------------
    public String toString()
    {
        // Each link prints as "location in name", dropping a null location, and links are joined
        // by "; or ". For key "port" in a properties source chained to another, this gives "port
        // in properties; or port in properties".
        return
            ""+
            (location != null? location+" in ": "")+
            name+
            (chain != null? "; or "+chain: "");
    }
    
    //---------------------------------------------------------------
    //
    //  State
    //
    //---------------------------------------------------------------
    private final ConfigDescription chain;
    
    private final String location;
    private final String name;
} // ConfigDescription
