package weblogic.utils.io;

/**
 * Path helpers for '/'-separated URI paths.
 */
public final class FilenameEncoder 
{
  private FilenameEncoder() {
  }

  /**
   * Removes the "." and ".." segments of path as RFC 3986, section 5.2.4 does: "/a/./b/../c"
   * gives "/a/c" and "/a/b/.." gives "/a/". Other segments, empty ones included, stay. A ".."
   * with nothing left to remove climbs above the root: with nullIfAboveRoot it gives null,
   * otherwise it stays at the root.
   */
  public static String resolveRelativeURIPath(String path, boolean nullIfAboveRoot) {
    StringBuilder out = new StringBuilder(path.length());
    String in = path;
    while (in.length() > 0) {
      if (in.startsWith("./")) {
	in = in.substring(2);
      } else if (in.equals(".")) {
	in = "";
      } else if (in.startsWith("../") || in.equals("..")) {
	// This is only reachable before anything is written to out, since every later remainder starts
	// with '/'.
	if (nullIfAboveRoot) {
	  return null;
	}
	in = in.substring(Math.min(3, in.length()));
      } else if (in.startsWith("/./") || in.equals("/.")) {
	in = "/" + in.substring(Math.min(3, in.length()));
      } else if (in.startsWith("/../") || in.equals("/..")) {
	// An empty out has no segment left to drop. For example, "/a/../.." empties out at the first
	// "..", and the second one climbs above the root.
	if (out.length() == 0 && nullIfAboveRoot) {
	  return null;
	}
	// drop the last segment of the output and the '/' before it
	out.setLength(Math.max(out.lastIndexOf("/"), 0));
	in = "/" + in.substring(Math.min(4, in.length()));
      } else {
	// move the first segment, with its leading '/', to the output
	int next = in.indexOf('/', 1);
	// The last segment has no '/' after it.
	if (next == -1) {
	  next = in.length();
	}
	out.append(in, 0, next);
	in = in.substring(next);
      }
    }
    return out.toString();
  }
}
