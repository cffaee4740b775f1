/*
 * Tests MIMEInputStream parsing of headers and multipart bodies from Latin-1 text. The top-level
 * stream exposes headers, MIME type, boundary and charset. A multipart message is read as a
 * prologue, then each part as its own stream taken after hasNextPart, then the epilogue, in that
 * order. Closing a sub-stream unread skips its data, headers can be supplied instead of parsed,
 * and a malformed header line raises MIMEException with a locator.
 */
package org.eltano.mime;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eltano.io.IOSupport;
import org.junit.Test;

public class MIMEInputStreamTest
{
  /**
   * ISO-8859-1 maps each char to one byte, so the test text and the parsed bytes match exactly.
   */
  private static MIMEInputStream open(String text)
    throws IOException
  { return new MIMEInputStream(new ByteArrayInputStream(text.getBytes("ISO-8859-1"))); }

  private static String readAndClose(InputStream in)
    throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    IOSupport.funnel(in, out);
    in.close();
    return out.toString("ISO-8859-1");
  }

  @Test
  public void parsesMultipartMessage()
    throws IOException
  {
    MIMEInputStream mime = open
      ("Content-Type: multipart/mixed; boundary=\"XX\"\r\n"
       + "Subject: two\r\n  lines\r\n"
       + "\r\n"
       + "prologue\r\n"
       + "--XX\r\n"
       + "Content-Type: text/plain; charset=ISO-8859-1\r\n"
       + "Content-Disposition: form-data; name=\"first\"\r\n"
       + "\r\n"
       + "one\r\n"
       + "--XX\r\n"
       + "Content-Type: text/plain; Charset=UTF-8\r\n"
       + "\r\n"
       + "two\r\n"
       + "--XX--\r\n"
       + "epilogue");
    assertTrue(mime.isMultipart());
    assertEquals("multipart/mixed", mime.getMIMEType());
    assertEquals("XX", mime.getBoundary());
    MIMEHeaders headers = mime.getMIMEHeaders();
    // The folded continuation line is joined into one value that keeps its leading spaces, and the
    // header name is matched without regard to case.
    assertEquals("two  lines", headers.getFirstHeaderString("subject"));
    assertNull(headers.getFirstHeader("Content-Length"));
    // The prologue keeps its trailing CRLF, but each part body below drops the CRLF before its
    // delimiter, giving one rather than one plus CRLF.
    assertEquals("prologue\r\n", readAndClose(mime.getPrologueStream()));

    assertTrue(mime.hasNextPart());
    MIMEInputStream part = mime.getPartStream();
    MIMEHeaders partHeaders = part.getMIMEHeaders();
    assertEquals("ISO-8859-1", part.getMIMECharSet());
    assertTrue(partHeaders.hasFirstHeaderWordIgnoreCase("content-disposition", "FORM-DATA"));
    assertTrue(partHeaders.hasFirstHeaderParam("Content-Disposition", "name", "first"));
    assertFalse(partHeaders.hasFirstHeaderParam("Content-Disposition", "name", "second"));
    assertEquals("text/plain", partHeaders.asSimpleMap().get("content-type").split(";")[0]);
    assertEquals("one", readAndClose(part));

    assertTrue(mime.hasNextPart());
    part = mime.getPartStream();
    // The charset parameter name is matched without case, so Charset still yields UTF-8.
    assertEquals("UTF-8", part.getMIMECharSet());
    assertFalse(part.isMultipart());
    assertEquals("two", readAndClose(part));

    assertFalse(mime.hasNextPart());
    assertEquals("epilogue", readAndClose(mime.getEpilogueStream()));
  }

  @Test
  public void closeDelimiterAtTheVeryEndEndsTheParts()
    throws IOException
  {
    MIMEInputStream mime = open
      ("Content-Type: multipart/mixed; boundary=XX\r\n\r\n"
       + "--XX\r\n\r\none\r\n--XX\r\n\r\ntwo\r\n--XX--");
    assertTrue(mime.hasNextPart());
    assertEquals("one", readAndClose(mime.getPartStream()));
    assertTrue(mime.hasNextPart());
    assertEquals("two", readAndClose(mime.getPartStream()));
    assertFalse(mime.hasNextPart());
    assertEquals("", readAndClose(mime.getEpilogueStream()));
  }

  @Test
  public void closingUnreadStreamsSkipsToTheNextPart()
    throws IOException
  {
    MIMEInputStream mime = open
      ("Content-Type: multipart/mixed; boundary=XX\r\n\r\n"
       + "prologue\r\n--XX\r\n\r\none\r\n--XX\r\n\r\ntwo\r\n--XX--\r\n");
    // Closing the prologue and the first part unread skips their bytes, so the next part stream
    // starts at two.
    mime.getPrologueStream().close();
    mime.getPartStream().close();
    assertTrue(mime.hasNextPart());
    assertEquals("two", readAndClose(mime.getPartStream()));
    assertFalse(mime.hasNextPart());
  }

  @Test
  public void putHeadersReplaceParsing()
    throws IOException
  {
    MIMEInputStream mime = open("body");
    java.util.Map<String, String> map = new java.util.TreeMap<String, String>();
    map.put("Content-Type", "text/plain; charset=UTF-8");
    // The given headers take the place of parsing, so all of body is read as content.
    mime.putHeaders(map);
    assertEquals("text/plain", mime.getMIMEType());
    assertEquals("UTF-8", mime.getMIMECharSet());
    assertEquals("body", readAndClose(mime));
  }

  @Test
  public void malformedHeaderIsMIMEExceptionWithLocator()
    throws IOException
  {
    try
    {
      // The first line has no colon, so header parsing fails on it and the message quotes that
      // line.
      open("no colon here\r\n\r\nbody").getMIMEHeaders();
      fail();
    }
    catch (MIMEException e)
    {
      assertNotNull(e.getLocator());
      assertTrue(e.getMessage(), e.getMessage().contains("no colon here"));
    }
  }
}
