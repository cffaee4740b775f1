/*
 * Read-only collection of parsed headers in list order. Its lookups take only the first header of
 * a given name and chain through its word or parameter, returning null or false at the first
 * missing step. Names are compared with MIMEInputStream.KEY_COMPARATOR throughout, both in the
 * filtering iterator and in asSimpleMap.
 */
package org.eltano.mime;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public interface MIMEHeaders {
    List<MIMEHeader> getHeaderList();
    Iterator<MIMEHeader> getHeaderIterator();
    Iterator<MIMEHeader> getHeaderIterator(String name);
    MIMEHeader getFirstHeader(String name);
    String getFirstHeaderString(String name);
    MIMEWord getFirstHeaderWord(String name);
    String getFirstHeaderWordValue(String name);
    boolean hasFirstHeaderWord(String name, String string);
    boolean hasFirstHeaderWordIgnoreCase(String name, String value);
    boolean hasFirstHeaderParam(String name, String paramName, String value);
    boolean hasFirstHeaderParamIgnoreCase(String name, String paramName, String value);
    MIMEParam getFirstHeaderParam(String name, String paramName);
    String getFirstHeaderParamString(String name, String paramName);

    Map<String, String> asSimpleMap();

    class Concrete implements MIMEHeaders {

	private List<MIMEHeader> headers;

	public Concrete(List<MIMEHeader> headers) {
	    // The list is wrapped, not copied, and the iterators below read it live.
	    this.headers = Collections.unmodifiableList(headers);
	}

	@Override public List<MIMEHeader> getHeaderList() { return headers; }
	@Override public Iterator<MIMEHeader> getHeaderIterator() { return getHeaderList().iterator(); }
	/**
	 * Lazy filter: hasNext pulls from the full iterator until a header matches and caches it, so
	 * repeated hasNext calls never skip one. next hands out the cached header and clears it.
	 */
	@Override public Iterator<MIMEHeader> getHeaderIterator(final String name) {
	    final Iterator<MIMEHeader> it = getHeaderIterator();
	    return new Iterator<MIMEHeader>() {
		    MIMEHeader header = null;
		    public boolean hasNext() {
			while (header == null && it.hasNext()) {
			    header = it.next();
			    if (MIMEInputStream.KEY_COMPARATOR.compare(header.getName(), name) != 0) header = null;
			}
			return header!=null;
		    }
		    public MIMEHeader next() {
			// Signals exhaustion with IllegalStateException rather than NoSuchElementException.
			if (!hasNext()) throw new IllegalStateException();
			final MIMEHeader tmp = header;
			header = null;
			return tmp;
		    }
		    public void remove() { throw new UnsupportedOperationException(); }
		};
	}
	/**
	 * Uses the filtered iterator, so scanning stops at the first match.
	 */
	@Override public MIMEHeader getFirstHeader(String name) {
	    Iterator<MIMEHeader> it;
	    MIMEHeader header;
	    if (!(it = getHeaderIterator(name)).hasNext()) header = null;
	    else header = it.next();
	    return header;
	}

	@Override public String getFirstHeaderString(String name) {
	    MIMEHeader header;
	    String result;
	    if ((header = getFirstHeader(name)) == null) result = null;
	    else result = header.getValue();
	    return result;
	}

	@Override public MIMEWord getFirstHeaderWord(String name) {
	    MIMEHeader header;
	    MIMEWord word;
	    if ((header = getFirstHeader(name)) == null) word = null;
	    else word = header.getWord();
	    return word;
	}

	@Override public String getFirstHeaderWordValue(String name) {
	    MIMEWord word;
	    String result;
	    if ((word = getFirstHeaderWord(name)) == null) result = null;
	    else result = word.getValue();
	    return result;
	}

	/**
	 * value must be non-null: a null word value gives false, but a null argument throws.
	 */
	@Override public boolean hasFirstHeaderWord(String name, String value) {
	    MIMEWord word;
	    boolean result;
	    if ((word = getFirstHeaderWord(name)) == null) result = false;
	    else result = value.equals(word.getValue());
	    return result;
	}

	@Override public boolean hasFirstHeaderWordIgnoreCase(String name, String value) {
	    MIMEWord word;
	    boolean result;
	    if ((word = getFirstHeaderWord(name)) == null) result = false;
	    else result = value.equalsIgnoreCase(word.getValue());
	    return result;
	}

	@Override public MIMEParam getFirstHeaderParam(String name, String paramName) {
	    MIMEHeader header;
	    MIMEParam param;
	    if ((header = getFirstHeader(name)) == null) param = null;
	    else param = header.getParam(paramName);
	    return param;
	}

	@Override public String getFirstHeaderParamString(String name, String paramName) {
	    MIMEParam param;
	    String result;
	    if ((param = getFirstHeaderParam(name, paramName)) == null) result = null;
	    else result = param.getValue();
	    return result;
	}

	@Override public boolean hasFirstHeaderParam(String name, String paramName, String value) {
	    MIMEParam param;
	    boolean result;
	    if ((param = getFirstHeaderParam(name, paramName)) == null) result = false;
	    else result = param.getValue().equals(value);
	    return result;
	}

	@Override public boolean hasFirstHeaderParamIgnoreCase(String name, String paramName, String value) {
	    MIMEParam param;
	    boolean result;
	    if ((param = getFirstHeaderParam(name, paramName)) == null) result = false;
	    else result = param.getValue().equalsIgnoreCase(value);
	    return result;
	}

	@Override public Map<String, String> asSimpleMap() {
	    // Sorted by KEY_COMPARATOR; names it treats as equal share one entry.
	    Map<String, String> map = new TreeMap<String, String>(MIMEInputStream.KEY_COMPARATOR);
	    MIMEHeader header;
	    // Later headers overwrite earlier ones of the same name. Unlike the getFirst methods, the
	    // map keeps the last value: two Received headers leave only the second.
	    for (Iterator<MIMEHeader> it = getHeaderIterator(); it.hasNext(); map.put((header = it.next()).getName(), header.getValue()));
	    return map;
	}

	@Override public String toString() { return "" + headers; }
    }
}

/*
vim:et:ft=java:nowrap:sw=4:ts=8
*/
