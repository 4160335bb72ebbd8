package weblogic.utils.http;

import java.io.UnsupportedEncodingException;

/**
 * Decodes bytes with a charset given by name.
 */
public final class BytesToString 
{
  private BytesToString() {
  }

  public static String newString(byte[] b, String enc) {
    // A null b throws NullPointerException at b.length.
    return newString(b, 0, b.length, enc);
  }

  /**
   * A charset name that this JVM does not support falls back to the platform's default charset.
   */
  public static String newString(byte[] b, int off, int len, String enc) {
    try {
      return new String(b, off, len, enc);
    } catch (UnsupportedEncodingException e) {
      // Only an unsupported charset name reaches this fallback. Other failures propagate.
      return new String(b, off, len);
    }
  }
}
