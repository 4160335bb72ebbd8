/*
 * JUnit tests that build HttpRequestParser from request text and check the request line, the URI
 * split and decoding, the header block, keep-alive and the rejection messages. A further test
 * covers the constructor that takes method, protocol and URI with no buffer. The parse and
 * rejected helpers wrap construction, and rejected fails the test when a request is accepted.
 */
package weblogic.utils.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class HttpRequestParserTest 
{
  private static byte[] bytes(String s) {
    // One byte per char, so string indexes equal buffer offsets, as the header size check relies
    // on.
    return s.getBytes(StandardCharsets.ISO_8859_1);
  }

  private static HttpRequestParser parse(String request) throws HttpRequestParseException {
    byte[] b = bytes(request);
    return new HttpRequestParser(b, b.length);
  }

  /**
   * bufLen may be shorter than the array. The exact message is asserted, and the exception is
   * returned so callers can inspect its parser or cause.
   */
  private static HttpRequestParseException rejected(String request, int bufLen, String message) {
    try {
      new HttpRequestParser(bytes(request), bufLen);
    } catch (HttpRequestParseException e) {
      assertEquals(message, e.getMessage());
      return e;
    }
    fail("accepted: " + request);
    // Never reached because fail throws, but the compiler needs a return.
    return null;
  }

  private static HttpRequestParseException rejected(String request, String message) {
    return rejected(request, request.length(), message);
  }

  @Test
  public void requestLine() throws Exception {
    assertEquals("POST", parse("POST /x HTTP/1.1\r\n\r\n").getMethod());
    assertEquals("PATCH", parse("PATCH /x HTTP/1.1\r\n\r\n").getMethod());
    assertEquals("HEADER", parse("HEADER /x HTTP/1.1\r\n\r\n").getMethod());

    // Scheme, host and port are dropped from an absolute URI, leaving the path "/x/y".
    HttpRequestParser p = parse("GET http://host:8080/x/y HTTP/1.0\r\n\r\n");
    assertEquals("/x/y", p.getRequestURI());
    assertEquals("HTTP/1.0", p.getProtocol());

    // With no protocol token the protocol is HTTP/0.9.
    assertEquals("HTTP/0.9", parse("GET /x\r\n\r\n").getProtocol());

    p = parse("GET /a b HTTP/1.0\r\n\r\n");
    assertEquals("/a b", p.getRequestURI());
    assertEquals("HTTP/1.0", p.getProtocol());

    // A blank line before the request line is skipped.
    p = parse("\r\nGET /x HTTP/1.1\r\n\r\n");
    assertEquals("GET", p.getMethod());
    assertEquals("/x", p.getRequestURI());
  }

  @Test
  public void uriSplitAndDecoded() throws Exception {
    // For "/a/./b/../c%20d;id=7?q=1;r", the raw URI stops at ';', dot segments are resolved and
    // %20 is decoded to give "/a/c d", and the path parameters keep their ';'. The query keeps its
    // own ';'.
    HttpRequestParser p = parse("GET /a/./b/../c%20d;id=7?q=1;r HTTP/1.1\r\n\r\n");
    assertEquals("/a/./b/../c%20d", p.getRequestURI());
    assertEquals("/a/c d", p.getNormalizedURI());
    assertEquals(";id=7", p.getPathParameters());
    assertArrayEquals(bytes("q=1;r"), p.getQueryString());
    assertArrayEquals(bytes("/a/./b/../c%20d;id=7?q=1;r"), p.getOriginalRequestUriBytes());

    assertEquals("/\u00e9", parse("GET /%C3%A9 HTTP/1.1\r\n\r\n").getNormalizedURI());
    // Invalid escapes and '+' stay as written.
    assertEquals("/a%zz+b%2", parse("GET /a%zz+b%2 HTTP/1.1\r\n\r\n").getNormalizedURI());
    assertNull(parse("GET /../etc HTTP/1.1\r\n\r\n").getNormalizedURI());
    assertEquals("/a", parse("GET a HTTP/1.0\r\n\r\n").getNormalizedURI());
    // A bare '?' gives an empty query, while no '?' gives null.
    assertEquals(0, parse("GET /x? HTTP/1.1\r\n\r\n").getQueryString().length);
    assertNull(parse("GET /x HTTP/1.1\r\n\r\n").getQueryString());
  }

  @Test
  public void headerBlock() throws Exception {
    String request = "GET / HTTP/1.1\r\nHost: h\r\nX-Fold: a\r\n  b\r\nEmpty:\r\n"
      + "host: second\nLast: z\n\nBODY";
    HttpRequestParser p = parse(request);
    // Names keep their arrival order and case, and duplicates stay.
    assertEquals(Arrays.asList("Host", "X-Fold", "Empty", "host", "Last"), p.getHeaderNames());
    // Lookup ignores case and returns the first match, "h" rather than "second".
    assertArrayEquals(bytes("h"), p.getHeader("HOST"));
    // The folded line "a\r\n  b" joins as "a b".
    assertArrayEquals(bytes("a b"), p.getHeader("x-fold"));
    assertArrayEquals(new byte[0], p.getHeader("Empty"));
    assertArrayEquals(bytes("z"), p.getHeader("Last"));
    // Header size is the offset of the first body byte, just past the blank line.
    assertEquals(request.indexOf("BODY"), p.getHeaderSize());
  }

  @Test
  public void keepAlive() throws Exception {
    assertTrue(parse("GET / HTTP/1.1\r\n\r\n").isKeepAlive());
    assertFalse(parse("GET / HTTP/1.0\r\n\r\n").isKeepAlive());
    // The Connection header name and value match in any case; "Close" turns off the HTTP/1.1
    // default.
    assertFalse(parse("GET / HTTP/1.1\r\nconnection: Close\r\n\r\n").isKeepAlive());
    assertTrue(parse("GET / HTTP/1.0\r\nConnection: Keep-Alive\r\n\r\n").isKeepAlive());
    assertTrue(parse("GET / HTTP/1.0\r\nCONNECTION: KEEP-ALIVE\r\n\r\n").isKeepAlive());
    // An unrelated value such as Upgrade leaves the HTTP/1.1 default in place.
    assertTrue(parse("GET / HTTP/1.1\r\nConnection: Upgrade\r\n\r\n").isKeepAlive());
  }

  @Test
  public void rejectedRequests() throws Exception {
    HttpRequestParseException e =
      rejected("GET /<b>x</b> HTTP/1.1\r\n\r\n", "Request contains XSS script");
    // The exception carries the parser, so the URI read before the failure stays readable.
    assertEquals("/<b>x</b>", e.getParser().getRequestURI());
    // Markup after '?' is returned as the query string.
    assertArrayEquals(bytes("<b>x</b>"),
		      parse("GET /x?<b>x</b> HTTP/1.1\r\n\r\n").getQueryString());

    rejected("GET / HTTP/1.1\r\nBad Name: x\r\n\r\n",
	     "Header name 'Bad Name' has a space character.");

    // cut off at the end of the array, and by bufLen inside a longer one
    e = rejected("GET / HTTP/1.1\r\nHost: h", "Request parsing failed");
    assertTrue(e.getCause() instanceof ArrayIndexOutOfBoundsException);
    // "GET / HTTP/1.1\r\nHost: h" is 23 chars, so a bufLen of 23 stops at the same place as the
    // cut-off array above, even though the array holds more.
    rejected("GET / HTTP/1.1\r\nHost: h\r\n\r\n", 23, "Request parsing failed");

    rejected("GET / HTTP/1.1\rX\r\n\r\n", "Expected CRLF");
    // A leading space leaves the method empty.
    rejected(" / HTTP/1.1\r\n\r\n", "Method was not set");
  }

  @Test
  public void requestDescribedWithoutParsing() {
    // No buffer is parsed here, so there are no headers and no normalized URI.
    HttpRequestParser p = new HttpRequestParser("HEAD", "HTTP/1.1", "/x");
    assertTrue(p.isMethodSafe());
    assertTrue(p.isProtocolVersion_1_1());
    assertTrue(p.getHeaderNames().isEmpty());
    assertNull(p.getNormalizedURI());
    // The method checks follow setMethod: once the method is POST, isMethodPost is true and
    // isMethodSafe is false.
    p.setMethod("POST");
    assertTrue(p.isMethodPost());
    assertFalse(p.isMethodSafe());
  }
}
