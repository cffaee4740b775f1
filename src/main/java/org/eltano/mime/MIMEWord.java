package org.eltano.mime;

public interface MIMEWord
{
  public String getValue();

  /**
   * Keeps only the text; toString and getValue return the same string.
   */
  public static class Concrete implements MIMEWord
  {
    // charSet names the encoding of an RFC 2047 encoded word; plain words have none.
    public Concrete(String value, String charSet)
    {
      this.value = value;
    }

    public String getValue()
    { return value; }

    public String toString()
    { return value; }

    private String value;
  }
}
