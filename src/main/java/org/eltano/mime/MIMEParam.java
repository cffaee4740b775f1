/*
 * Models a header parameter as a name word plus a list of value words; Concrete stores both and
 * builds the value string from the words.
 */
package org.eltano.mime;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public interface MIMEParam
{
  public String getValue();
  public MIMEWord getNameWord();
  public List<MIMEWord> getValueWordList();

  public static class Concrete implements MIMEParam
  {
    public Concrete(MIMEWord nameWord, List<MIMEWord> valueWordList)
    {
      this.nameWord = nameWord;
      // The list is wrapped read-only, but changes made through the caller's own reference still
      // show.
      this.valueWordList = Collections.unmodifiableList(valueWordList);
    }

    public String getValue()
    {
      // Word values are joined with no separator, and an empty list gives "".
      StringBuffer value = new StringBuffer();
      for (Iterator<MIMEWord> ii = valueWordList.iterator(); ii.hasNext(); )
      {
        MIMEWord valueWord = ii.next();
        value.append(valueWord.getValue());
      }
      return value.toString();
    }

    public MIMEWord getNameWord()
    { return nameWord; }

    public List<MIMEWord> getValueWordList()
    { return valueWordList; }

    public String toString()
    { return "" + nameWord + " " + valueWordList; }

    private MIMEWord nameWord;
    private List<MIMEWord> valueWordList;
  }
}
