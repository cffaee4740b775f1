/*
 * Read-only model of one parsed header: its name, raw value, a main word and its parameters.
 * Concrete is a plain immutable holder whose getParam searches the parameter list.
 */
package org.eltano.mime;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public interface MIMEHeader {
    String getName();
    String getValue();
    MIMEWord getWord();
    List<MIMEParam> getParamList();
    Iterator<MIMEParam> getParamIterator();
    MIMEParam getParam(String name);

    class Concrete implements MIMEHeader {

	private String name, value;
	private MIMEWord word;
	private List<MIMEParam> paramList;

	public Concrete(String name, String value, MIMEWord word, List<MIMEParam> paramList) {
	    this.name = name;
	    this.value = value;
	    this.word = word;
	    // The wrapper is a view, not a copy: it blocks changes through this object, but later
	    // changes to the passed list still show.
	    this.paramList = Collections.unmodifiableList(paramList);
	}

	@Override public String getName() { return name; }
	@Override public String getValue() { return value; }
	@Override public MIMEWord getWord() { return word; }
	@Override public List<MIMEParam> getParamList() { return paramList; }
	@Override public Iterator<MIMEParam> getParamIterator() { return getParamList().iterator(); }
	@Override public MIMEParam getParam(String name) {
	    Iterator<MIMEParam> it;
	    MIMEParam p;
	    // Stops at the first parameter whose name word matches ignoring case, so with charset and
	    // CHARSET a lookup of Charset returns the first. A nonmatch resets p to null, giving null
	    // when none match.
	    for (it = getParamIterator(), p=null;
		 p == null && it.hasNext();
		 p=it.next(), p = (p.getNameWord().getValue().equalsIgnoreCase(name)?(p):(null)));
	    return p;
	}

	@Override public String toString() { return "{" + name + "}: " + word + " " + paramList; }
    }
}

/*
vim:et:ft=java:nowrap:sw=4:ts=8
*/
