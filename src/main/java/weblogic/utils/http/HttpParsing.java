package weblogic.utils.http;

/**
 * Helpers for the request URI.
 */
public final class HttpParsing 
{
  private HttpParsing() {
  }

  /**
   * Turns %XX escapes back into bytes and decodes each run of them with enc, so "%C3%A9" with
   * UTF-8 gives one char. This is a URI path, not a form, so '+' stays '+'; a '%' that is not
   * followed by two hex digits stays as it is.
   */
  public static String unescape(String s, String enc) {
    int len = s.length();
    StringBuilder sb = new StringBuilder(len);
    // Each escape takes three chars, so one run holds at most len / 3 bytes. For example, "%41%42"
    // is 6 chars and gives 2 bytes.
    byte[] bytes = new byte[len / 3];
    int i = 0;
    while (i < len) {
      int n = 0;
      // Collects a whole run of escapes, so a multi-byte sequence is decoded as one char and is
      // not split.
      while (isEscape(s, i)) {
	bytes[n++] = (byte) ((hexValue(s.charAt(i+1)) << 4) | hexValue(s.charAt(i+2)));
	i += 3;
      }
      if (n > 0) {
	sb.append(BytesToString.newString(bytes, 0, n, enc));
      } else {
	sb.append(s.charAt(i++));
      }
    }
    return sb.toString();
  }

  private static boolean isEscape(String s, int i) {
    // The check i + 2 < length keeps charAt(i+2) in range. A '%' in the last two chars is copied
    // unchanged.
    return (i + 2 < s.length()) && (s.charAt(i) == '%') &&
      (hexValue(s.charAt(i+1)) >= 0) && (hexValue(s.charAt(i+2)) >= 0);
  }

  /**
   * Returns -1 for a char that is not an ASCII hex digit.
   */
  private static int hexValue(char c) {
    if (c >= '0' && c <= '9') {
      return c - '0';
    } else if (c >= 'a' && c <= 'f') {
      return c - 'a' + 10;
    } else if (c >= 'A' && c <= 'F') {
      return c - 'A' + 10;
    }
    return -1;
  }

  public static String ensureStartingSlash(String s) {
    // An empty string gives "/".
    return s.startsWith("/") ? s : "/" + s;
  }
}
