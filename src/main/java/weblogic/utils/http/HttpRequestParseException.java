package weblogic.utils.http;

/**
 * Thrown when a request can not be parsed. Keeps the parser, when one is given, so that the
 * caller can read what was parsed before the failure.
 */
public class HttpRequestParseException extends Exception 
{
  private static final long serialVersionUID = 1L;

  /**
   * This field is transient, so a deserialized exception has no parser and getParser returns null.
   */
  private final transient HttpRequestParser parser;

  public HttpRequestParseException(String message) {
    // No cause and no parser.
    this(message, null, null);
  }

  public HttpRequestParseException(String message, HttpRequestParser parser) {
    this(message, null, parser);
  }

  public HttpRequestParseException(String message, Throwable cause,
				   HttpRequestParser parser) {
    super(message, cause);
    this.parser = parser;
  }

  /**
   * Returns null when no parser was given.
   */
  public HttpRequestParser getParser() {
    return parser;
  }
}
