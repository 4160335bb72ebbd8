/*
 * ASCII byte forms of header names and Connection values, held as constants so they can be
 * compared byte for byte with a request buffer; the class has no instances.
 */
package weblogic.utils.http;

import java.nio.charset.StandardCharsets;

/**
 * Header names and values as ASCII bytes, for comparing with the request buffer.
 */
public final class HttpConstants 
{
  private HttpConstants() {
  }

  public static final byte[] KEEP_ALIVE_BYTES = bytes("keep-alive");
  /**
   * Differs from KEEP_ALIVE_BYTES only in letter case.
   */
  public static final byte[] KEEP_ALIVE_IE_BYTES = bytes("Keep-Alive");

  public static final byte[] HOST_HEADER_BYTES = bytes("Host");
  public static final byte[] CONNECTION_HEADER_BYTES = bytes("Connection");
  public static final byte[] USER_AGENT_HEADER_BYTES = bytes("User-Agent");
  public static final byte[] CONTENT_TYPE_HEADER_BYTES = bytes("Content-Type");
  public static final byte[] CONTENT_LENGTH_HEADER_BYTES = bytes("Content-Length");

  private static byte[] bytes(String s) {
    // Every name here is ASCII, so each char gives exactly one byte.
    return s.getBytes(StandardCharsets.US_ASCII);
  }
}
