package org.eltano.io;

/**
 * Provides a description of a location in some data or source.
 * This is useful in tools that read textual data,
 * whose contents may support location
 * (as in a SAX <CODE>LexicalHandler</CODE>)
 * or as in a generic system.
 * A token read
 * may thus be annotated with where it came from.
 *
 * <P CLASS="text">
 * 	Different indices of location may be useful
 * 	depending on how a source is organized or how a user chooses to view a problem.
 * 	The following values are provided:
 * 	<UL>
 * 		<LI><B>line</B>: a line number</LI>
 * 		<LI><B>column</B>: a column number</LI>
 * 		<LI><B>index</B>: an absolute byte index</LI>
 * 		<LI><B>system</B>: the system's identifier of the entity or resource referred to</LI>
 * 		<LI><B>public</B>: the public identifier of the entity or resource referred to</LI>
 * 		<LI><B>from</B>: a (nested) <CODE>Locator</CODE></LI>
 * 		<LI><B>code</B>: a (nested) <CODE>Locator</CODE></LI>
 * 	</UL>
 * </P>
 *
 * <P CLASS="text">
 * 	More than one <CODE>Locator</CODE> may be given
 * 	under different scenarios.
 * 	For example, both the XML locator and the logical document grammar location may be shown.
 * </P>
 *
 * <P CLASS="text">
 * 	Note that not all scenarios may support <EM>nested</EM> locators,
 * 	i.e., Locators showing that each location in a data source is the <EM>result</EM> of a previous stage.
 * 	Hence, these may be optional.
 * </P>
 *
 * @see org.xml.sax.Locator
 */
public interface Locator
{
    /**
     * Returns a line number, as in earlier systems,
     * or -1 if not supported.
     */
    int   getLineNumber();
    /**
     * Returns a column number, as in earlier systems,
     * or -1 if not supported.
     */
    int     getColumnNumber();
    /**
     * Returns a byte index,
     * or -1 if not supported.
     */
    long   getByteIndex();
    /**
     * Returns the system ID as shown in a margin,
     * or null if not supported.
     */
    String  getSystemId();
    /**
     * Returns the public ID as given
     * by a <CODE>javax.xml.transform.SourceLocator</CODE>,
     * or null if not supported.
     */
    String  getPublicId();
    /**
     * Return a <CODE>Locator</CODE> in some <CODE>xx-previous</CODE> file,
     * if supported; else <CODE>null</CODE>.
     */
    Locator getFromLocator();
    /**
     * Return a <CODE>Locator</CODE> in some <CODE>xx-code</CODE> file,
     * if supported; else <CODE>null</CODE>.
     */
    Locator getCodeLocator();

    /**
     * A mutable Locator whose fields start unset: -1 for numbers, and null for ids and nested
     * locators.
     */
    static class Concrete
    implements Locator,java.io.Serializable
    {
        protected int         lineNumber      = -1;
        protected int         columnNumber    = -1;
        protected long       byteIndex   = -1;
        protected String      systemId        = null;
        protected String      publicId        = null;
        protected Locator     fromLocator     = null;
        protected Locator     codeLocator     = null;
    
        /**
         * Setters return this, so calls can be chained.
         */
        public Concrete()
        {
        }
    
        //////////
        // Locator
        //////////
    
        public int   getLineNumber()      { return lineNumber; }
        public int   getColumnNumber()    { return columnNumber; }
        public long  getByteIndex()  { return byteIndex; }
        public String getSystemId()       { return systemId; }
        public String getPublicId()       { return publicId; }
        public Locator getFromLocator()   { return fromLocator; }
        public Locator getCodeLocator()   { return codeLocator; }
    
        /**
         * Copies every field of pos, taking nested locators by reference. pos must not be null.
         */
        protected void setLocator(Locator pos)
        {
            setLineNumber(pos.getLineNumber());
            setColumnNumber(pos.getColumnNumber());
            setByteIndex(pos.getByteIndex());
            setSystemId(pos.getSystemId());
            setPublicId(pos.getPublicId());
            setFromLocator(pos.getFromLocator());
            setCodeLocator(pos.getCodeLocator());
        }
    
        //////////
        // Operations
        //////////
    
        public Concrete setLineNumber(final int i)
        {
            this.lineNumber = i;
            return this;
        }
        
        public Concrete setColumnNumber(final int i)
        {
            this.columnNumber = i;
            return this;
        }
        
        public Concrete setByteIndex(final long i)
        {
            this.byteIndex = i;
            return this;
        }
    
        public Concrete setSystemId(final String i)
        {
            this.systemId = i;
            return this;
        }
        
        public Concrete setPublicId(final String i)
        {
            this.publicId = i;
            return this;
        }
    
        public Concrete setFromLocator(final Locator p)
        {
            this.fromLocator = p;
            return this;
        }
        
        public Concrete setCodeLocator(final Locator p)
        {
            this.codeLocator = p;
            return this;
        }
        
        public String toString()
        {
            return toString(this);
        }
    
        //////////
        // Static method
        //////////
    
        static
        public String toString(final Locator locator)
        {
            final StringBuffer status = new StringBuffer();
            // A null locator yields an empty string; a locator with nothing set yields "(no
            // location)".
            if (locator != null) {
                if (locator.getLineNumber() >= 0) {
                    // Each part starts with a space that is trimmed at the end. Zero counts as
                    // set; only negative numbers are omitted.
                    status.append(" line="+locator.getLineNumber());
                }
                if (locator.getColumnNumber() >= 0) {
                    status.append(" column="+locator.getColumnNumber());
                }
                if (locator.getByteIndex() >= 0) {
                    status.append(" index="+locator.getByteIndex());
                }
                if (locator.getSystemId() != null) {
                    status.append(" system="+locator.getSystemId());
                }
                if (locator.getPublicId() != null) {
                    status.append(" public="+locator.getPublicId());
                }
                if (locator.getFromLocator() != null) {
                    // Nested locators print through their own toString, in brackets.
                    status.append(" from=["+locator.getFromLocator()+"]");
                }
                if (locator.getCodeLocator() != null) {
                    status.append(" code=["+locator.getCodeLocator()+"]");
                }
                if (status.length() == 0) {
                    status.append("(no location)");
                }
            }
            return status.toString().trim();
        }
    
        static
        public Concrete buildLocator(final Object object)
        {
            final Concrete locator = new Concrete();
                if (object != null) {
                // A Locator is wrapped as the from-locator, not copied, so later changes to it
                // show through.
                if (object instanceof Locator) {
                    locator.setFromLocator((Locator) object);
                } else if (object instanceof Locator.Has) {
                    // A holder such as a BaseInputStream contributes its own locator as the
                    // from-locator. Wrapping one named "in.txt" prints "from=[system=in.txt]".
                    locator.setFromLocator(((Has) object).getLocator());
                } else if (object instanceof String) {
                    // A string becomes the system id. Any other object, or null, gives an empty
                    // locator.
                    locator.setSystemId((String) object);
                }
            }
            return locator;
        }
    }
    
    /**
     * Implemented by streams and exceptions that can report where their data comes from.
     */
    static
    interface Has
    {
        public Locator getLocator();
    }
}
