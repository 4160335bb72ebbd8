package weblogic.utils;

import java.nio.charset.StandardCharsets;

/**
 * String helpers for bytes that are known to be single-byte text, such as HTTP tokens.
 */
public final class StringUtils 
{
  private StringUtils() {
  }

  /**
   * One char per byte (ISO-8859-1), so no byte is lost or replaced.
   */
  public static String getString(byte[] b, int off, int len) {
    return new String(b, off, len, StandardCharsets.ISO_8859_1);
  }

  public static String getString(byte[] b) {
    // A null b throws NullPointerException at b.length.
    return getString(b, 0, b.length);
  }
}
