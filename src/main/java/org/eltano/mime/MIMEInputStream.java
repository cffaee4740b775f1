/*
 * Reads a MIME entity from a byte stream in stages. The header block is parsed into MIMEHeaders
 * first. After that the body is either read raw through this stream or, for multipart content,
 * split into a prologue stream, one nested MIMEInputStream per part and an epilogue stream. The
 * Stage constants form a state machine: wind reaches a stage by winding to its predecessor and
 * skipping it, and each getter goes through windToStage so earlier segments are parsed or drained
 * on demand. All sub streams share one DelimitedInputStream, and only one may be open at a time,
 * tracked by currentSub.
 */
package org.eltano.mime;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eltano.io.BaseInputStream;
import org.eltano.io.IOSupport;
import org.eltano.io.Locator;

public class MIMEInputStream extends BaseInputStream
{
  //*************************************************************************
  // Constructors
  //*************************************************************************

  public MIMEInputStream(InputStream base, boolean closeBase)
  {
    super(base, closeBase);
    // The same locator object is later handed to DelimitedInputStream, which updates its byte
    // index as multipart data are read.
    locator = Locator.Concrete.buildLocator(base);
  }

  public MIMEInputStream(InputStream base)
  { this(base, true); }

  //*************************************************************************
  // Public Locator
  //*************************************************************************

  public Locator getLocator()
  { return locator; }

  //*************************************************************************
  // Public
  //*************************************************************************

  @Override
  protected int readBase(byte[] bite, int offset, int length)
   throws IOException
  {
    // Any read parses the headers first if needed, and from then on base bytes are the raw body.
    // Once a prologue or part stream has been opened, CONTENT is unreachable and the read throws.
    windToStage(Stage.CONTENT);
    return base.read(bite, offset, length);
  }

  // "Content-Type" value, unparsed

  public String getContentType()
   throws IOException
  { return getMIMEHeaders().getFirstHeaderString("Content-Type"); }

  //*************************************************************************
  // Protected
  //*************************************************************************

  protected Map<String, String> parseHeader(String header)
  {
    // Splits a value at ';' into the first word, stored under the empty key, and name=value
    // parameters. For example 'text/plain; charset="utf-8"' yields {""=text/plain, charset=utf-8}.
    // Keys compare case-insensitively, so a repeated name keeps its last value.
    Map<String, String> map = new TreeMap<String, String>(KEY_COMPARATOR);
    int c;
    if ((c = header.indexOf(';')) < 0)
    {
      map.put("", header);
    }
    else
    {
      map.put("", header.substring(0, c).trim());
      c++;
      int cc;
      while ((cc = header.indexOf('=', c)) >= 0)
      {
        String name = header.substring(c, cc).trim();
        cc++;
        c = header.indexOf(';', cc);
        if (c < 0) { c = header.length(); }
        String value = header.substring(cc, c).trim();
        if (value.startsWith("\"") && value.endsWith("\""))
        { value = value.substring(1, value.length() - 1); }
        if (c < header.length()) { c++; }
        map.put(name, value);
      }
      // Text after the last ';' with no '=' becomes a parameter with an empty value; 'x; a=1;
      // flag' gives flag="".
      if (c < header.length())
      { map.put(header.substring(c).trim(), ""); }
    }
    return Collections.unmodifiableMap(map);
  }

  // The MIME type, aka "Content-Type" header's first ;-delimited
  // word.  In leafs, this may be a specific MIME type.  In multipart
  // containers, this may be "multipart/...".

  public String getMIMEType()
   throws IOException
  {
    return getMIMEHeaders().getFirstHeaderWordValue("Content-Type");
  }

  // The MIME parameter "Content-Type"/charset value.

  public String getMIMECharSet()
   throws IOException
  {
    return getMIMEHeaders().getFirstHeaderParamString("Content-Type", "charset");
  }

  public String getBoundary()
   throws IOException
  {
    // Re-parses the raw Content-Type value rather than the stored header parameters. The result is
    // null when getContentType returns null or there is no boundary parameter.
    String contentType = getContentType();
    if (contentType != null)
    { contentType = parseHeader(contentType).get("boundary"); }
    return contentType;
  }

  public boolean isMultipart()
   throws IOException
  {
    String mimeType = getMIMEType();
    // The prefix test is case-sensitive, and a null type gives false.
    return (mimeType == null ? false : mimeType.startsWith("multipart/"));
  }

  public InputStream getPrologueStream()
   throws IOException
  {
    // No other sub stream may be open, and PROLOGUE must still be reachable, so this works once
    // and only before any part is read.
    ensureCurrentSub(null);
    windToStage(Stage.PROLOGUE);
    // Four markers are encoded as ISO-8859-1. The first boundary may start the body with no CRLF
    // before it, later ones must follow CRLF, CRLF ends a boundary line, and '--' plus CRLF ends
    // the multipart. For boundary 'xyz' the leaders are 5 and 7 bytes, so the required lookahead
    // is 7 + 4 = 11.
    delimitedStream =
      new DelimitedInputStream
        (locator,
         base,
         (BOUNDARY_AFFIX + getBoundary()).getBytes("ISO-8859-1"),
         (CRLF + BOUNDARY_AFFIX + getBoundary()).getBytes("ISO-8859-1"),
         CRLF.getBytes("ISO-8859-1"),
         (BOUNDARY_AFFIX + CRLF).getBytes("ISO-8859-1"));
    return (currentSub = new BoundaryInputStream("#prologue"));
  }

  public boolean hasNextPart()
   throws IOException
  {
    // From a fresh stream this parses the headers and drains the prologue. From BOUNDARY it lets
    // BOUNDARY.skip pick PART or TERMINATOR. After the terminator it returns false. An open part
    // still reports true, because the stage stays PART until that part is closed.
    return windToInternal(Stage.PART);
  }

  /**
   * Callers opening a sub stream pass null, and a closing sub stream passes itself, so closing the
   * same sub stream twice throws the sequencing error.
   */
  protected void ensureCurrentSub(InputStream sub)
   throws IOException
  {
    if (currentSub != sub)
    {
      if (sub == null)
      {
        throw new MIMEException
          (getLocator(),
           "must close existing sub streams before continuing to open new ones");
      }
      else
      {
        throw new MIMEException
          (getLocator(),
           "internal stream sequencing error");
      }
    }
  }

  public MIMEInputStream getPartStream()
   throws IOException
  {
    ensureCurrentSub(null);
    // If the next boundary is the terminator, the stage lands on TERMINATOR and this throws.
    windToStage(Stage.PART);
    // Steps over the boundary line, and from then on the leader is the CRLF-prefixed one.
    delimitedStream.next();
    ++partCount;
    // The nested stream parses the part's own headers from the bytes before the next boundary; the
    // second part's sub stream is named '#part2'.
    return new MIMEInputStream(currentSub = new BoundaryInputStream("#part" + partCount));
  }

  public InputStream getEpilogueStream()
   throws IOException
  {
    ensureCurrentSub(null);
    // This succeeds only when the next boundary found is the terminator. If another part follows,
    // the wind ends at PART and this throws, so later parts must be read or skipped first.
    windToStage(Stage.EPILOGUE);
    // Passing the terminator puts the delimited stream in trailing mode, so the epilogue runs to
    // end of input.
    delimitedStream.next();
    return (currentSub = new EndingInputStream("#epilogue"));
  }

  protected boolean windToInternal(Stage stage)
   throws IOException
  {
    // The target's wind runs once and may recursively wind and skip earlier stages; the return
    // value says whether the target was reached.
    if (this.stage != stage)
    { stage.wind(this); }
    return this.stage == stage;
  }

  protected void windToStage(Stage stage)
   throws IOException
  {
    // HEADERS, for instance, can never be re-entered, because its wind does nothing.
    if (this.stage != stage && !windToInternal(stage))
    {
      throw new MIMEException
        (getLocator(),
         "expected stage is " + stage + " but cannot reach it from " + this.stage);
    }
  }

  protected void setStage(Stage stage)
  { this.stage = stage; }

  public MIMEHeaders getMIMEHeaders()
   throws IOException
  {
    // Headers are parsed on first request; later calls return the stored headers without reading
    // the stream.
    if (stage == Stage.HEADERS) { windToStage(Stage.BODY); }
    return headers;
  }

  public void putHeaders(Map<String, String> map)
   throws IOException
  {
    // Supplied headers replace parsing, so the base stream's first byte is taken as the body.
    windToStage(Stage.HEADERS);
    List<MIMEHeader> list = new ArrayList<MIMEHeader>();
    for (Iterator<Map.Entry<String, String>> ii = map.entrySet().iterator(); ii.hasNext(); )
    {
      Map.Entry<String, String> entry = ii.next();
      String key = entry.getKey(), value = entry.getValue();
      // Each entry goes through the same parsing as a read header line, and map iteration order
      // sets header order.
      MIMEHeader header = buildHeader(key + ": " + value);
      list.add(header);
    }
    headers = new MIMEHeaders.Concrete(list);
    setStage(Stage.BODY);
  }

  protected MIMEHeader buildHeader(String header)
   throws IOException
  {
    int b;
    // The name before the first ':' is not trimmed; the trimmed value always yields the empty key
    // used for the main word.
    if ((b = header.indexOf(':')) < 0)
    {
      throw new MIMEException
        (getLocator(),
         "header is malformed '" + header + "'");
    }
    String name = header.substring(0, b), value = header.substring(b + 1).trim();
    Map<String, String> params = parseHeader(value);
    MIMEWord word = new MIMEWord.Concrete(params.get(""), null);
    List<MIMEParam> paramList = new ArrayList<MIMEParam>();
    // Parameters come out in the map's case-insensitive key order, not input order, each with one
    // value word.
    for (Iterator<Map.Entry<String, String>> ii = params.entrySet().iterator(); ii.hasNext(); )
    {
      Map.Entry<String, String> entry = ii.next();
      String paramName = entry.getKey();
      if (paramName.equals("")) { continue; }
      String paramValue = entry.getValue();
      paramList.add
        (new MIMEParam.Concrete
          (new MIMEWord.Concrete(paramName, null),
           Arrays.asList
             (new MIMEWord []
              { new MIMEWord.Concrete(paramValue, null) })));
    }
    MIMEHeader mimeHeader = new MIMEHeader.Concrete(name, value, word, paramList);
    return mimeHeader;
  }

  public void parseHeaders()
   throws IOException
  {
    // Bytes are read one at a time, each taken as one char. header holds the header being built,
    // and wo marks where the current line began within it.
    windToStage(Stage.HEADERS);
    List<MIMEHeader> list = new ArrayList<MIMEHeader>();
    StringBuffer header = new StringBuffer();
    int wo;
    // The loop stops when a line adds nothing, meaning a blank line or end of input. For example
    // the lines 'A: 1', ' 2' and '' build one header with name 'A' and value '1 2'.
    do
    {
      wo = header.length();
      for (int c; (c = base.read()) >= 0; )
      {
        // CR bytes are dropped, so both CRLF and a bare LF end a line.
        if (c == '\r') { continue; }
        if (c == '\n')
        {
          break;
        }
        int len = header.length();
        if (len == wo && (c == '\t' || c == ' '))
        {
          // continuation lines are supposed to be
          // replaced by a single space, but we
          // don't do this unnecessarily (we
          // won't, however, expect any
          // significance to the differences)
          wo = 0;
        }
        else if (len == wo && len > 0)
        {
          // A non-whitespace line start means the pending header has no more continuations, so it
          // is built now.
          MIMEHeader mimeHeader = buildHeader(header.toString());
          list.add(mimeHeader);
          header.setLength(0);
          // Resetting wo keeps later bytes of this line from matching len == wo at the old offset.
          wo = 0;
        }
        if (c >= 0) { header.append((char)c); }
      }
    }
    while (header.length() != wo);
    // wo equals the buffer length here, so zero means no header lines were read.
    if (wo > 0)
    {
      MIMEHeader mimeHeader = buildHeader(header.toString());
      list.add(mimeHeader);
    }
    headers = new MIMEHeaders.Concrete(list);
    setStage(Stage.BODY);
  }

  //*************************************************************************
  // Public static stage classes
  //*************************************************************************

  public static abstract class Stage
  {
    private Stage(String name, Stage [] priors)
    {
      this.name = name;
      this.priors = priors;
    }

    private Stage(String name, Stage prior)
    { this(name, (prior != null ? new Stage [] { prior } : new Stage [] { })); }

    private Stage(String name)
    { this(name, new Stage [] { }); }

    /**
     * Leaves the stream at the following stage; for PROLOGUE, PART and EPILOGUE this opens and
     * drains the matching sub stream.
     */
    protected abstract void skip(MIMEInputStream in)
     throws IOException;

    /**
     * Called only when the stream is not at this stage. It usually winds to the predecessor and,
     * if that is reached, skips it.
     */
    protected abstract void wind(MIMEInputStream in)
     throws IOException;

    public String toString()
    { return name; }

    private final Stage [] priors;
    private final String name;

    public static final Stage HEADERS =
      new Stage("HEADERS")
      {
        protected void skip(MIMEInputStream in)
         throws IOException
        { in.parseHeaders(); }

        // HEADERS is the initial stage only, so nothing can lead back to it.
        protected void wind(MIMEInputStream in)
         throws IOException
        {
        }
      };

    public static final Stage BODY =
      new Stage("BODY")
      {
        protected void skip(MIMEInputStream in)
         throws IOException
        { throw new MIMEException(in.getLocator(), "illegal state"); }

        // windToInternal(HEADERS) is true only while still at HEADERS.
        protected void wind(MIMEInputStream in)
         throws IOException
        { if (in.windToInternal(HEADERS)) { HEADERS.skip(in); } }
      };

    public static final Stage CONTENT =
      new Stage("CONTENT")
      {
        protected void skip(MIMEInputStream in)
         throws IOException
        { IOSupport.consumeAndClose(in); }

        protected void wind(MIMEInputStream in)
         throws IOException
        { if (in.windToInternal(BODY)) { in.setStage(CONTENT); } }
      };

    public static final Stage BOUNDARY =
      new Stage("BOUNDARY")
      {
        // The choice rests on the terminated flag that update() set while scanning the boundary
        // that ended the last segment.
        protected void skip(MIMEInputStream in)
         throws IOException
        {
          // test for whether or not next boundary is a terminator
          if (in.delimitedStream.hasNext()) { in.setStage(PART); }
          else { in.setStage(TERMINATOR); }
        }

        protected void wind(MIMEInputStream in)
         throws IOException
        {
          // skip from prologue to beginning of boundary for first part
          if (in.stage == BODY || in.stage == HEADERS || in.stage == PROLOGUE)
          {
            if (in.windToInternal(PROLOGUE)) { PROLOGUE.skip(in); }
          }

          else
          // each part's beginning boundary is scanned as
          // part of the part (unless the part was skipped
          // wholesale by skip())
          if (in.stage == PART) { PART.skip(in); }
        }
      };

    public static final Stage TERMINATOR =
      new Stage("TERMINATOR")
      {
        protected void skip(MIMEInputStream in)
         throws IOException
        { in.setStage(EPILOGUE); }

        // If the boundary is not the closing one, BOUNDARY.skip sets PART and this wind fails.
        protected void wind(MIMEInputStream in)
         throws IOException
        { if (in.windToInternal(BOUNDARY)) { BOUNDARY.skip(in); } }
      };

    public static final Stage PART =
      new Stage("PART")
      {
        protected void skip(MIMEInputStream in)
         throws IOException
        { IOSupport.consumeAndClose(in.getPartStream()); }

        protected void wind(MIMEInputStream in)
         throws IOException
        { if (in.windToInternal(BOUNDARY)) { BOUNDARY.skip(in); } }
      };

    public static final Stage PROLOGUE =
      new Stage("PROLOGUE")
      {
        protected void skip(MIMEInputStream in)
         throws IOException
        { IOSupport.consumeAndClose(in.getPrologueStream()); }

        // Entering PROLOGUE reads nothing; the delimited stream is only built by
        // getPrologueStream.
        protected void wind(MIMEInputStream in)
         throws IOException
        { if (in.windToInternal(BODY)) { in.setStage(PROLOGUE); } }
      };

    public static final Stage EPILOGUE =
      new Stage("EPILOGUE")
      {
        protected void skip(MIMEInputStream in)
         throws IOException
        { IOSupport.consumeAndClose(in.getEpilogueStream()); }

        protected void wind(MIMEInputStream in)
         throws IOException
        { if (in.windToInternal(TERMINATOR)) { TERMINATOR.skip(in); } }
      };

    public static final Stage DONE =
      new Stage("DONE")
      {
        protected void skip(MIMEInputStream in)
         throws IOException
        { }

        // The epilogue stream's close sets DONE only once the delimited stream reports its end.
        protected void wind(MIMEInputStream in)
         throws IOException
        { if (in.windToInternal(EPILOGUE)) { EPILOGUE.skip(in); } }
      };
  }

  //*************************************************************************
  // Private sub-InputStream
  //*************************************************************************

  private class BoundaryInputStream extends BaseInputStream
  {
    /**
     * Gets its own locator, copied from the delimited stream's current position, with the name as
     * system id.
     */
    public BoundaryInputStream(String name)
    {
      super
        (new Locator.Concrete().
         setFromLocator(delimitedStream.getLocator()).
         setSystemId(name),
         delimitedStream, false);
    }

    protected int readBase(byte[] bite, int offset, int length)
     throws IOException
    { return base.read(bite, offset, length); }

    public void close()
     throws IOException
    {
      // Draining leaves the delimited stream at the boundary and frees the slot for the next sub
      // stream. BOUNDARY is set only when that boundary is confirmed.
      ensureCurrentSub(this);
      IOSupport.consume(this);
      currentSub = null;
      if (delimitedStream.atEnd())
      { setStage(Stage.BOUNDARY); }
      super.close();
    }
  }

  //*************************************************************************
  // Private sub-InputStream
  //*************************************************************************

  private class EndingInputStream extends BaseInputStream
  {
    public EndingInputStream(String name)
    {
      super
       (new Locator.Concrete().
         setFromLocator(delimitedStream.getLocator()).
         setSystemId(name),
        delimitedStream, false);
    }

    protected int readBase(byte[] bite, int offset, int length)
     throws IOException
    { return base.read(bite, offset, length); }

    public void close()
     throws IOException
    {
      // Unlike a part, the epilogue is not drained here; DONE is set only if it was already read
      // to end of input.
      ensureCurrentSub(this);
      currentSub = null;
      if (delimitedStream.atEnd())
      { setStage(Stage.DONE); }
      super.close();
    }
  }

  //*************************************************************************
  // Private static sub-InputStream
  //*************************************************************************

  static private class DelimitedInputStream
   extends BaseInputStream
  {
    /**
     * Hands out only the bytes before the next boundary. The indices keep offset <= available <=
     * length: below offset has been returned, up to available is known to precede the boundary,
     * and up to length is read but not yet cleared.
     */
    public DelimitedInputStream
     (Locator.Concrete locator, InputStream in,
      byte [] foleader, byte [] mileader, byte [] separator, byte [] terminator)
    {
      super(in);
      this.locator = locator;
      this.foleader = foleader;
      this.mileader = mileader;
      this.separator = separator;
      this.terminator = terminator;
      leader = foleader;
      // required is the lookahead needed to decide a boundary: the later leader plus the longer of
      // separator and terminator.
      required = mileader.length + Math.max(separator.length, terminator.length);
      // bufferIndex is the absolute position of buffer[0], clamped to 0 when the locator reports a
      // negative index.
      bufferIndex = locator.getByteIndex();
      if (bufferIndex < 0L) { bufferIndex = 0L; }
    }

    public Locator getLocator()
    {
      locator.setByteIndex(bufferIndex + offset);
      return locator;
    }

    // advances available through the buffer (which is not
    // necessarily all read yet) up to the separator or
    // terminator (also setting the terminated flag if it is
    // the terminator that's found).

    protected void update()
     throws IOException
    {
      boolean incr = true;
      do
      {
        int lmnt = 0, lmnts = length - available;
        if (lmnts > leader.length) { lmnts = leader.length; }
        while (lmnt < lmnts && leader[lmnt] == buffer[available + lmnt]) { ++lmnt; }
        // A mismatch means no boundary starts at available, so that byte belongs to the segment;
        // with one byte left there is nothing more to scan.
        if (lmnt < lmnts)
        {
          ++available;
          if (lmnts == 1) { incr = false; }
        }
        else if (length - available < required)
        {
          // The leader matched as far as the data go, but the bytes after it are not buffered yet,
          // so scanning pauses until fill reads more.
          incr = false;
          // at the end of the input, a leader followed by "--" alone is the terminator
          if (eof && length - available == leader.length + 2
              && buffer[length - 2] == terminator[0] && buffer[length - 1] == terminator[1])
          { terminated = true; }
        }
        else
        {
          // Leader plus terminator is tested before leader plus separator. A leader followed by
          // anything else is ordinary data, and scanning moves on one byte.
          lmnts = leader.length + terminator.length;
          while (lmnt < lmnts && terminator[lmnt - leader.length] == buffer[available + lmnt])
          { ++lmnt; }
          if (lmnt == lmnts)
          {
            terminated = true;
            incr = false;
          }
          else
          {
            lmnt = leader.length;
            lmnts = leader.length + separator.length;
            while (lmnt < lmnts && separator[lmnt - leader.length] == buffer[available + lmnt])
            { ++lmnt; }
            if (lmnt == lmnts)
            { incr = false; }
            else
            { ++available; }
          }
        }
      }
      while (incr);
    }

    // returns the number of buffered bytes readable before the next boundary

    protected int fill()
     throws IOException
    {
      // Reads into free space, or compacts a full buffer, until bytes before the boundary are
      // ready or the segment has ended.
      while (available == offset && !atEnd())
      {
        if (length < buffer.length)
        {
          int status = base.read(buffer, length, buffer.length - length);
          if (status < 0)
          { eof = true; }
          else
          { length += status; }
          // In trailing mode every byte read belongs to the epilogue, so no scan is done.
          if (trailing)
          { available = length; }
          else
          { update(); }
        }
        else
        {
          if (offset == 0)
          { throw new MIMEException(getLocator(), "illegal state"); }
          System.arraycopy(buffer, offset, buffer, 0, length - offset);
          // Every index shifts down by offset; offset 100, available 300 and length 8192 become 0,
          // 200 and 8092.
          bufferIndex += offset;
          available -= offset;
          length -= offset;
          offset = 0;
        }
      }
      return available - offset;
    }

    protected int readBase(byte[] bite, int position, int length)
     throws IOException
    {
      int status, total = 0;
      while
        ((status = fill()) > 0
         && length > 0)
      {
        if (status > length) { status = length; }
        System.arraycopy(buffer, offset, bite, position, status);
        offset += status;
        position += status;
        length -= status;
        total += status;
      }
      // -1 means a positive request got nothing, so the segment is exhausted.
      if (total == 0 && length > 0) { total = -1; }
      return total;
    }

    /**
     * Besides end of input, at least required bytes after available prove that update stopped at a
     * real boundary and not for want of data.
     */
    public boolean atEnd()
     throws IOException
    { return available == offset && (eof || available + required <= length); }

    public boolean hasNext()
     throws IOException
    { return !terminated; }

    public void next()
     throws IOException
    {
      // The segment must be fully returned and, unless input ended, the whole boundary must be
      // buffered.
      if (available != offset)
      { throw new MIMEException(getLocator(), "have not exhausted input " + this); }
      if (!eof && available + required > length)
      { throw new MIMEException(getLocator(), "have not exhausted boundary " + this); }
      trailing = terminated;
      if (terminated)
      { available += leader.length + terminator.length; }
      else
      { available += leader.length + separator.length; }
      leader = mileader;
      offset = available;
      update();
    }

    public String toString()
    {
      return
        "DelimitedInputStream "
        + " offset=" + offset
        + " available=" + available
        + " length=" + length
        + " required=" + required
        + " terminated=" + terminated
        + " eof=" + eof
        + " locator=[" + getLocator() + "]";
    }

    protected final byte [] buffer = new byte [8192], separator, terminator, foleader, mileader;
    protected byte [] leader;
    protected final Locator.Concrete locator;
    protected final int required;
    protected int offset = 0, available = 0, length = 0;
    protected boolean eof = false, terminated = false, trailing = false;
    protected long bufferIndex;
  }

  //*************************************************************************
  // Private data
  //*************************************************************************

  private final Locator.Concrete locator;
  private Stage stage = Stage.HEADERS;
  /**
   * Created by getPrologueStream and read by every later sub stream.
   */
  private DelimitedInputStream delimitedStream;
  /**
   * Either null or the one open sub stream; a new one can be opened only while this is null.
   */
  private InputStream currentSub;
  private int partCount;
  private MIMEHeaders headers;

  /**
   * Names compare case-insensitively, and null sorts before any string.
   */
  static final Comparator<String> KEY_COMPARATOR =
    new Comparator<String>()
    {
      public int compare(String a, String b)
      {
        return
          (a == b
           ? 0
           : (a == null
              ? -1
              : (b == null
                 ? 1
                 : a.compareToIgnoreCase(b))));
      }
    };

  private static final String BOUNDARY_AFFIX = "--", CRLF = "\r\n";
}
