/*
 * Offers XML namespace URIs, a UTC date-time formatter factory, and Namespaces. Namespaces keeps
 * prefix mappings on a linked stack of PrefixMapping nodes. A mark divides mappings already
 * reported to a SAX ContentHandler from newer ones, and a spool stack lets startPrefixMappings
 * replay the newer ones in the order they were added. Namespaces also sorts URIs against a base
 * namespace into id types that give a value URI and a local id.
 */
package org.eltano.xml;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public final class IDSADIXMLSupport
{
	private IDSADIXMLSupport()
	{
		// Throwing stops instantiation even through reflection.
		throw new Error();
	}

	public final static String XML_NS = "http://www.w3.org/XML/1998/namespace";

	/**
	 * Unlike the bare XML Schema namespace, this value ends with '#'.
	 */
	public final static String XSD_NS = "http://www.w3.org/2001/XMLSchema#";

	public final static String XMLNS_NS = "http://www.w3.org/2000/xmlns/";

	// A namespaces object is used to hold prefix-namespace mappings,
	// and work out which kind of id is associated with which
	// namespace.

	public final static class Namespaces
	{
		/**
		 * IdType is a non-static inner class, so the anonymous subclasses below can read the
		 * enclosing baseNSLength, and its private constructor limits it to those five.
		 */
		public abstract class IdType
		{
			private final String name;

			private IdType(String name)
			{
				this.name = name;
			}

			public abstract String getValueURI(String uri);

			public abstract String getLocalId(String uri);

			@Override
			public String toString()
			{
				return name;
			}
		}

		/**
		 * Used when the URI equals the base; both results are the empty string.
		 */
		private final IdType documentIdType = new IdType("document")
		{
			@Override
			public String getValueURI(String uri)
			{
				return "";
			}

			@Override
			public String getLocalId(String uri)
			{
				return "";
			}
		};

		private final IdType fragmentIdType = new IdType("fragment")
		{
			@Override
			public String getValueURI(String uri)
			{
				return uri.substring(baseNSLength);
			}

			@Override
			public String getLocalId(String uri)
			{
				return uri.substring(baseNSLength + 1);
			}
		};

		private final IdType extensionIdType = new IdType("extension")
		{
			@Override
			public String getValueURI(String uri)
			{
				return uri.substring(baseNSLength);
			}

			@Override
			public String getLocalId(String uri)
			{
				return uri.substring(baseNSLength);
			}
		};

		/**
		 * Used for URIs starting with '#'. The value is kept as given, and the local id drops the
		 * '#'.
		 */
		private final IdType localIdType = new IdType("local")
		{
			@Override
			public String getValueURI(String uri)
			{
				return uri;
			}

			@Override
			public String getLocalId(String uri)
			{
				return uri.substring(1);
			}
		};

		/**
		 * Used for URIs outside the base: the value is the whole URI, and there is no local id
		 * (null).
		 */
		private final IdType fullIdType = new IdType("full")
		{
			@Override
			public String getValueURI(String uri)
			{
				return uri;
			}

			@Override
			public String getLocalId(String uri)
			{
				return null;
			}
		};

		/**
		 * Top of the mapping stack, newest first. Nodes from here down to marked are the current
		 * ones.
		 */
		private PrefixMapping prefixes;

		/**
		 * A node inside the prefixes chain, or null. Mappings above it are current, meaning they
		 * were added since the last mark.
		 */
		private PrefixMapping marked;

		private String baseNS;

		private int baseNSLength;

		private boolean baseNSIsLocal;

		private boolean baseNSEndsDefinitively;

		/**
		 * Holds mappings taken off by prevMapping; the most recently moved node sits on top, so
		 * nextMapping restores them in reverse.
		 */
		private PrefixMapping spool;

		public boolean hasPrefixes()
		{
			return prefixes != null;
		}

		public void setMark()
		{
			marked = prefixes;
		}

		/**
		 * Walks down from the top until it reaches o. If o is null the mark becomes null. If o is
		 * not in the chain, the walk runs off the end and throws NullPointerException.
		 */
		public void setMark(Object o)
		{
			PrefixMapping current = prefixes;
			while (current != o)
				current = current.chain;
			marked = current;
		}

		public Object getMark()
		{
			return marked;
		}

		public boolean hasCurrentMapping()
		{
			return prefixes != marked;
		}

		public boolean hasNextMapping()
		{
			return spool != null;
		}

		public String getMappingPrefix()
		{
			return prefixes.getPrefix();
		}

		public String getMappingNamespaceURI()
		{
			return prefixes.getNamespaceURI();
		}

		/**
		 * Moves the top mapping onto the spool. It requires prefixes to be non-null, just as
		 * nextMapping requires a non-empty spool.
		 */
		public void prevMapping()
		{
			PrefixMapping prefix = prefixes;
			prefixes = prefix.chain;
			prefix.chain = spool;
			spool = prefix;
		}

		public void nextMapping()
		{
			PrefixMapping prefix = spool;
			spool = prefix.chain;
			prefix.chain = prefixes;
			prefixes = prefix;
		}

		/**
		 * Example: with C→B→A and the mark at A, two prevMapping calls leave the spool as B→C, so
		 * replaying pushes back B and then C.
		 */
		public void rewindMappings()
		{
			while (hasCurrentMapping())
				prevMapping();
		}

		public void resetMappings()
		{
			while (hasNextMapping())
				nextMapping();
		}

		public PrefixMapping getPrefixMapping()
		{
			return prefixes;
		}

		/**
		 * If the mark pointed at the removed node, it moves down with the top so that it stays
		 * inside the chain.
		 */
		public PrefixMapping removePrefixMapping()
		{
			PrefixMapping prefix = prefixes;
			prefixes = prefix.chain;
			if (marked == prefix)
				marked = prefixes;
			return prefix;
		}

		/**
		 * Removal must follow stack order; naming any prefix other than the top one throws
		 * IllegalStateException.
		 */
		public PrefixMapping removePrefixMapping(String prefix)
		{
			if (!prefixes.getPrefix().equals(prefix))
				throw new IllegalStateException(prefix + " is not " + prefixes.getPrefix()
					+ " which is next in " + this);

			else
				return removePrefixMapping();
		}

		public PrefixMapping addPrefixMapping(String prefix, String ns)
		{
			prefixes = new PrefixMapping(prefix, ns, prefixes);
			return prefixes;
		}

		/**
		 * The generated prefix depends on the stack size. An empty stack gives "p.0", one mapping
		 * gives "p.2", and two give "p.3".
		 */
		protected PrefixMapping internalPrefixMapping(String ns) throws SAXException
		{
			prefixes =
				new PrefixMapping("p." + ((prefixes == null) ? 0 : prefixes.depth() + 1),
					ns, prefixes);
			return prefixes;
		}

		/**
		 * The nearest mapping for ns wins. The XML namespace always gets "xml" without adding a
		 * mapping. Any other unknown namespace gets a generated mapping above the mark, which the
		 * next startPrefixMappings reports.
		 */
		public String getPrefix(String ns) throws SAXException
		{
			PrefixMapping prefix = prefixes;
			if (prefix != null)
				prefix = prefix.findNS(ns);

			String text;
			if (prefix == null)
			{
				if (ns.equals(IDSADIXMLSupport.XML_NS))
					text = "xml";

				else
					text = internalPrefixMapping(ns).getPrefix();
			}

			else
				text = prefix.getPrefix();

			return text;
		}

		public void setBaseNS(String ns)
		{
			if (ns == null || ns.equals(""))
			{
				baseNS = null;
				baseNSLength = -1;
				baseNSEndsDefinitively = false;
				if ("".equals(ns))
					baseNSIsLocal = true;

				else
					baseNSIsLocal = false;
			}

			else
			{
				if (ns.endsWith("#"))
				{
					ns = ns.substring(0, ns.length() - 1);
					baseNSEndsDefinitively = false;
				}

				else
					baseNSEndsDefinitively = ns.endsWith("/");
				baseNS = ns;
				baseNSLength = ns.length();
				baseNSIsLocal = false;
			}
		}

		public String getBaseNS()
		{
			return baseNS;
		}

		public IdType getIdType(String uri)
		{
			IdType idType;
			if (baseNS != null)
			{
				if (uri.equals(baseNS))
					idType = documentIdType;

				else if (uri.startsWith("#"))
					idType = localIdType;

				else if (!uri.startsWith(baseNS))
					idType = fullIdType;

				else if (uri.charAt(baseNSLength) == '#')
					idType = fragmentIdType;

				else if (baseNSEndsDefinitively == true)
					idType = extensionIdType;

				else
					idType = fullIdType;
			}

			else
			{
				// With no base, a "#id" URI throws IllegalArgumentException unless setBaseNS was
				// given "".
				if (baseNSIsLocal == false && uri.startsWith("#"))
					throw new IllegalArgumentException(uri);

				else if (!uri.startsWith("#"))
					idType = fullIdType;

				else
					idType = localIdType;
			}

			return idType;
		}

		/**
		 * Reports each current mapping to the handler in the order it was added, then moves the
		 * mark to the top. After this, hasCurrentMapping is false, so endPrefixMappings ends
		 * nothing until the mark is moved back, for example with setMark(Object) and a value saved
		 * from getMark.
		 */
		public void startPrefixMappings(ContentHandler handler) throws SAXException
		{
			rewindMappings();
			while (hasNextMapping())
			{
				nextMapping();
				handler.startPrefixMapping(getMappingPrefix(), getMappingNamespaceURI());
			}
			setMark();
		}

		/**
		 * Pops and reports the mappings above the mark, newest first, which is the reverse of the
		 * order startPrefixMappings used.
		 */
		public void endPrefixMappings(ContentHandler handler) throws SAXException
		{
			while (hasCurrentMapping())
				handler.endPrefixMapping(removePrefixMapping().getPrefix());
		}

		public String getValueURI(String uri)
		{
			return getIdType(uri).getValueURI(uri);
		}

		public String getLocalId(String uri)
		{
			return getIdType(uri).getLocalId(uri);
		}

		@Override
		public String toString()
		{
			return "prefixes=" + prefixes;
		}
	}

	/**
	 * The prefix and namespace are fixed, but the chain link changes so that nodes can move
	 * between the prefixes and spool stacks.
	 */
	private final static class PrefixMapping
	{
		private final String ns;

		private final String prefix;

		private PrefixMapping chain;

		private PrefixMapping(String prefix, String ns, PrefixMapping chain)
		{
			this.ns = ns;
			this.prefix = prefix;
			this.chain = chain;
		}

		/**
		 * Counts nodes recursively, so a node with no chain has depth 1.
		 */
		public int depth()
		{
			int depth;
			if (chain != null)
				depth = chain.depth() + 1;

			else
				depth = 1;

			return depth;
		}

		public String getPrefix()
		{
			return prefix;
		}

		public String getNamespaceURI()
		{
			return ns;
		}

		/**
		 * Searches recursively from this node downward and returns the nearest match. A null ns
		 * throws NullPointerException at equals.
		 */
		public PrefixMapping findNS(String ns)
		{
			PrefixMapping result;
			if (ns.equals(this.ns))
				result = this;

			else if (chain == null)
				result = null;

			else
				result = chain.findNS(ns);
			return result;
		}

		@Override
		public String toString()
		{
			// Lists the prefixes newest first, separated by ';', and ends in "null".
			return "" + prefix + ";" + chain;
		}
	}

	/**
	 * Each call returns a new formatter; SimpleDateFormat is not thread-safe. The epoch formats as
	 * "1970-01-01T00:00:00Z", and the 'Z' is a literal fixed by the UTC time zone.
	 */
	public static DateFormat newDateTimeFormatInstance()
	{
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;

	}
}
