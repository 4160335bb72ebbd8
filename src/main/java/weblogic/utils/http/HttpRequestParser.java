package weblogic.utils.http;

import java.util.ArrayList;
import java.util.regex.Pattern;

import weblogic.utils.StringUtils;
import weblogic.utils.io.FilenameEncoder;

/**
 * Parses an HTTP request line and header block from the first bufLen bytes of a byte array;
 * getHeaderSize() then gives the offset where parsing stopped.
 */
public final class HttpRequestParser 
{
  private static final boolean VERBOSE = false;

  private static final String ENCODING = System.getProperty("file.encoding");

  // Common cross site scripting syntax's used. There could be many more.
  private static final Pattern xssPattern = Pattern.compile("<(.*)>.*</\\1>",
      Pattern.CASE_INSENSITIVE);

  /**
   * "weblogic.http.URIDecodeEncoding" used to determine what character
   * encoding is used by %XX codes in request URI. 
   */
  private static String URI_DECODE_ENCODING;
  static {
    String charset = System.getProperty("weblogic.http.URIDecodeEncoding");
    // A blank or all-space property falls back to UTF-8.
    if ((charset != null) && ((charset = charset.trim()).length() != 0)) {
      URI_DECODE_ENCODING = charset;
    } else {
      URI_DECODE_ENCODING = "UTF-8";
    }
  }
  
  public static String getURIDecodeEncoding() {
    return URI_DECODE_ENCODING;
  }

  private String method;
  private String requestURI;
  // part of requestURI up to ";" used for context matching
  private String normalizedURI;
  // part of requestURI starting with ";"
  private String pathParameters;
  private byte[] queryString;
  private String protocol; 
  private boolean keepAlive;
  private byte [] originalRequestUriBytes;
      
  private final ArrayList headerNames  = 
    new ArrayList(16);
  private final ArrayList headerValues = 
    new ArrayList(16);

  private byte[] buf;
  private final int bufLen;

  /*
   * position in buf at the end of parsing headers
   */
  private int pos = 0;
  
  public HttpRequestParser() {
    this.buf = null;
    this.bufLen = 0;
  }
  
  /**
   * Parses immediately, and only the first bufLen bytes belong to the request. An overrun surfaces
   * as an HttpRequestParseException.
   */
  public HttpRequestParser(byte[] buf, int bufLen)
    throws HttpRequestParseException
  {
    this.buf = buf;
    this.bufLen = bufLen;
    parse();
  }

  /**
   * Builds a parser without a buffer and does no parsing, so headers are empty and normalizedURI,
   * pathParameters and queryString stay null.
   */
  public HttpRequestParser(String method,
			   String protocol,
			   String requestURI) {
    this();
    this.method     = method;
    this.protocol   = protocol;
    this.requestURI = requestURI;
  }

  public String toString() {
    return "[HttpRequestParser] " + 
      "method: " + method + " " +
      "requestURI: " + requestURI + " " +
      "protocol: " + protocol;
  }

  /* ================================================================ 
   * 
   * accessors 
   *
   * ================================================================
   */

  public String getMethod() {
    return method;
  }

  public void setMethod(String method) {
    this.method = method;
  }

  /**
   * Only GET and HEAD count as safe.
   */
  public boolean isMethodSafe() {
    return isMethodGet() || isMethodHead();
  }
  public boolean isMethodGet() {
    return "GET".equals(getMethod());
  }

  public boolean isMethodTrace() {
    return "TRACE".equals(getMethod());
  }
  
  public boolean isMethodPost() {
    return "POST".equals(getMethod());
  }

  public boolean isMethodHead() {
    return "HEAD".equals(getMethod());
  }

  public boolean isMethodOptions() {
    return "OPTIONS".equals(getMethod());
  }

  public String getRequestURI() {
    return requestURI;
  }

  public String getPathParameters() {
    return pathParameters;
  }

  public String getNormalizedURI() {
    return normalizedURI;
  }
  
  public byte[] getQueryString() {
    return queryString;
  }

  public String getProtocol() {
    return protocol;
  }

  public boolean isProtocolVersion_1_1() {
    return "HTTP/1.1".equals(getProtocol());
  }

  /**
   * Returns the list itself, so changes made through it affect getHeader().
   */
  public ArrayList getHeaderNames() {
    return headerNames;
  }

  public ArrayList getHeaderValues() {
    return headerValues;
  }

  /**
   * Matches case-insensitively; with duplicate headers the first one wins. Names and values are
   * parallel lists at the same index.
   */
  public byte[] getHeader(String key) {
    for (int i=0; i<headerNames.size(); i++) {
      String hname = (String) headerNames.get(i);
      if (key.equalsIgnoreCase(hname)) {
	return (byte[]) headerValues.get(i);
      }
    }
    return null;
  }

  public int getHeaderSize() {
    return pos;
  }

  public boolean isKeepAlive() {
    return keepAlive;
  }
  
  public byte[] getOriginalRequestUriBytes(){
    return this.originalRequestUriBytes;
  }

  /* ================================================================ 
   * 
   * parsing of primitive tokens 
   *
   * ================================================================
   */

  private boolean isCR(byte b) { 
    return (b == '\r');
  }

  private boolean isLF(byte b) {
    return (b == '\n');
  }

  private boolean isCRLF() {
    return isCR(buf[pos]) || isLF(buf[pos]);
  }

  private boolean isSpace() {
    return (buf[pos] == ' ');
  }

  private boolean isSpaceTab(byte b) {
    return (b == ' ') || (b == '\t');
  }

  
  private boolean isSpaceTab() {
    return (isSpaceTab(buf[pos]));
  }

  private boolean isSlash() {
    return (buf[pos] == '/');
  }

  private boolean cmp(byte b1[], int off, byte b2[]) {
    for (int i=0; i<b2.length; i++) {
      if (b1[off+i] != b2[i]) {
	return false;
      }
    }
    return true;
  }

  /**
   * pos may reach bufLen exactly; only going past it throws.
   */
  private int incPos(int i) {
    pos += i;
    checkOverflow(pos);
    return pos;
  }

  private void consumeSpaces() {
    while (isSpace()) {
      incPos(1);
    }
  }

  /**
   * Throws the same exception type as a real array overrun so that parse() reports both as an
   * HttpRequestParseException.
   */
  private void checkOverflow(int pos) {
    if (pos > this.bufLen) {
      throw new ArrayIndexOutOfBoundsException("overflow detected");
    }
  }

  /* ================================================================ 
   * 
   * parsing of request
   * 
   * ================================================================
   */

  private void parse() throws HttpRequestParseException {
    try { 
      startLine();
      headers();
      validate();
    }
    catch(ArrayIndexOutOfBoundsException e) {
      e.printStackTrace();
      throw new HttpRequestParseException("Request parsing failed", e, this);
    }
  }

  private void validate() throws HttpRequestParseException {
    if (method == null || method.length() == 0) {
      throw (new HttpRequestParseException("Method was not set"));
    }
    if (protocol == null || protocol.length() == 0) {
      throw (new HttpRequestParseException("Protocol was not set"));
    }
  }

  private void startLine() throws HttpRequestParseException {
    // Skips blank lines that come before the request line.
    oldCRLF();
    method();
    uri_protocol();
    crlf();
  }
  
  private int crlf() throws HttpRequestParseException {
    // Accepts "\r\n", "\n\r" or a lone "\n" and returns how many bytes it consumed (1 or 2);
    // headerValue adds this to its shift count. A "\r" followed by anything else throws, with pos
    // already past both bytes.
    switch (buf[pos++]) {
    case '\n':
      if (buf[pos] == '\r') {
	pos++;
	checkOverflow(pos);
	return 2;
      } else {
	checkOverflow(pos);
	return 1;
      }
    case '\r':
      if (buf[pos++] == '\n') {
	checkOverflow(pos);
	return 2;
      } else {
	checkOverflow(pos);
      }
    }
    throw new HttpRequestParseException("Expected CRLF", this);
  }

  private void oldCRLF() {
    while (isCRLF()) {
        incPos(1);
    }
  }

  /**
   * Reads up to the first space. The GET, POST, PUT, HEAD and TRACE fast paths also compare the
   * trailing space, so "GETX" is not taken as "GET"; unmatched methods are copied from the buffer.
   */
  private void method() {
    int start = pos;
    while (!isSpace()) {
	incPos(1);
    }

    // fast-path method string access
    if (buf[start] == (byte)'G' &&
	buf[start+1] == (byte)'E' &&
	buf[start+2] == (byte)'T' &&
	buf[start+3] == (byte)' ') {
      method = "GET";
    }
    else if (buf[start] == (byte)'P' &&
	     buf[start+1] == (byte)'O' &&
	     buf[start+2] == (byte)'S' &&
	     buf[start+3] == (byte)'T' &&
	     buf[start+4] == (byte)' ') {
      method = "POST";
    }
    else if (buf[start] == (byte)'P' &&
	     buf[start+1] == (byte)'U' &&
	     buf[start+2] == (byte)'T' &&
	     buf[start+3] == (byte)' ') {
      method = "PUT";
    }
    else if (buf[start] == (byte)'H' &&
	    buf[start+1] == (byte)'E' &&
	    buf[start+2] == (byte)'A' &&
	    buf[start+3] == (byte)'D' &&
	    buf[start+4] == (byte)' ') {
      method = "HEAD";
    }
    else if (buf[start] == (byte)'T' &&
             buf[start+1] == (byte)'R' &&
	     buf[start+2] == (byte)'A' &&
	 
	     buf[start+3] == (byte)'C' &&
             buf[start+4] == (byte)'E' &&
	     buf[start+5] == (byte)' ') {
      method = "TRACE";
    }
    else {
      method = StringUtils.getString(buf, start, pos-start);
    }
  }

  private byte[] copyBytes(byte[] buf, int start, int end) {
    byte[] bufCopy = new byte[end - start];
    System.arraycopy(buf, start, bufCopy, 0, end - start);
    return bufCopy;
  }

  /**
   * pathParameters keeps its leading ';' and runs to the end of the URI or to the '?'. requestURI
   * is built from the bytes with ENCODING and stays escaped, while normalizedURI is unescaped with
   * getURIDecodeEncoding().
   */
  private void decodeURI(int start, int paramPos, int end) {
    if(paramPos != -1) {
      pathParameters = BytesToString.newString(buf, paramPos, end - paramPos, ENCODING);
      end = paramPos;
    }
    	  
    requestURI = BytesToString.newString(copyBytes(buf, start, end), ENCODING);

    normalizedURI = FilenameEncoder.resolveRelativeURIPath(
		HttpParsing.unescape(requestURI, getURIDecodeEncoding()), true);
	// make sure it starts with '/'
    if (normalizedURI != null) {
        normalizedURI = HttpParsing.ensureStartingSlash(normalizedURI); 
    }
  }

  /**
   * Sets protocol state variable, reusing constant strings for
   * HTTP/1.0 and HTTP/1.1.
   */
  private void parseProtocol(int start, int end) {
    // Only the length, the leading 'H' and the last byte are checked before a constant string is
    // reused; any other token is copied as it is.
    if ((end - start == 8) && (buf[start] == (byte) 'H')) {
      byte ver = buf[start+7];
      if (ver == (byte) '0') {
	this.protocol = "HTTP/1.0";
	return;
      } else if (ver == (byte) '1') {
      	this.protocol = "HTTP/1.1";
	return;
      }
    } 
    this.protocol = StringUtils.getString(buf, start, end - start);
  }

  private boolean isAbsHTTP() {
    try {
      checkOverflow(pos + 6);
      return
          buf[pos]   == (byte)'h' &&
          buf[pos+1] == (byte)'t' &&
          buf[pos+2] == (byte)'t' &&
          buf[pos+3] == (byte)'p' &&
          buf[pos+4] == (byte)':' &&
          buf[pos+5] == (byte)'/' &&
          buf[pos+6] == (byte)'/';
    }
    catch(ArrayIndexOutOfBoundsException e) {
      return false;
    }
  }

  private boolean isAbsHTTPS() {
    try {
      checkOverflow(pos + 7);
      return
          buf[pos]    == (byte)'h' &&
          buf[pos+1]  == (byte)'t' &&
          buf[pos+2]  == (byte)'t' &&
          buf[pos+3]  == (byte)'p' &&
          buf[pos+4]  == (byte)'s' &&
          buf[pos+5]  == (byte)':' &&
          buf[pos+6]  == (byte)'/' &&
          buf[pos+7]  == (byte)'/';
    }
    catch(ArrayIndexOutOfBoundsException e) {
      return false;
    }
  }

  private void skipAbsURI() {
    if (isAbsHTTP()) {
	incPos(7);
	while (!isSlash()) {
	  incPos(1);
	}
    } else if (isAbsHTTPS()) {
	incPos(8);
	while (!isSlash()) {
	  incPos(1);
	}
    } 
  }

  private void uri_protocol() throws HttpRequestParseException {
    /*
     * start is always the first position of the requestURI for all cases below.
     */
    boolean queryPossibleXSS = false;
    consumeSpaces();
    skipAbsURI();
    int queryPos = -1;
    int paramPos = -1;
    int start = pos;
    
    // remember the first '?' and the first ';' before it, and whether
    // a '<' shows up before the query string
    while(!isSpace() && !isCRLF()) {
      // Only the first '?' counts. A ';' counts only when it comes before any '?', so a ';' inside
      // the query string is not taken as a path parameter.
      if (buf[pos] == (byte)'?' && queryPos == -1) {
        queryPos = pos;
      } else if(buf[pos] == (byte)';' &&
        queryPos == -1 && paramPos == -1){
          paramPos = pos;
      } else if (buf[pos] == (byte)'<' && queryPos == -1) {
	  queryPossibleXSS = true;
      }
      incPos(1);
    }
    
    int end = pos;
    consumeSpaces();
    int protocolStart = pos;

    // Example: "GET /a b HTTP/1.0" gives the URI "/a b" and the protocol "HTTP/1.0"; the token
    // after the last run of spaces is taken as the protocol.
    if (!isCRLF()) {
      /*
       * oldstyle: a request with more than one space request-url
       * we fall back to the requestURI parsing the old way.
       */
      while (!isCRLF()) {
	if (isSpace()) {
	  end = pos;
	  consumeSpaces();
	  protocolStart = pos;
	} else if (buf[pos] == (byte)'?') {
        queryPos = ((queryPos == -1) ? pos : queryPos);
        incPos(1);
	} else if(buf[pos] == (byte)';') {
      paramPos = ((queryPos == -1 && paramPos == -1) ? pos : paramPos);
      incPos(1); 
    } else {
	  incPos(1);
	}
      }
      parseProtocol(protocolStart, pos);
    } else {
      /*
       * requestLine consists of requestUrl only (no protocol version)
       */
      protocol = "HTTP/0.9";
    }
    // Only a default; a later Connection header can override it either way.
    keepAlive = "HTTP/1.1".equalsIgnoreCase(protocol);

    // a '?' found past the end of the URI is not part of it
    if (queryPos > end) {
      queryPos = -1;
    }
    
    originalRequestUriBytes = copyBytes(buf, start, end);
    
    if (queryPos == -1) {
      decodeURI(start, paramPos, end);
    } else {
      decodeURI(start, paramPos, queryPos);
      // Excludes the '?'. A trailing '?' gives an empty array, while no '?' leaves queryString
      // null.
      queryString = copyBytes(buf, queryPos+1, end);
    }

    // Must run after decodeURI, because isUriSafe reads requestURI and pathParameters; the query
    // string is not checked.
    if (queryPossibleXSS) {
      if (!isUriSafe()) {
        throw new HttpRequestParseException(
          "Request contains XSS script", this);
      }
    }
  }
  
  /**
   * A blank line ends the headers. The whole run of CR and LF bytes after it is consumed, so
   * getHeaderSize() then points just past that run.
   */
  private void headers() throws HttpRequestParseException {
    while (true) {
      if (isCRLF()) {
          while (pos < bufLen && isCRLF()) {
            incPos(1);
          }
	  return;
        } else {
	  header();
	}
    }
  }

  private void header() throws HttpRequestParseException {
    String hname = headerName();
    headerColon();
    byte[] hvalue = headerValue();
    headerNames.add(hname);
    headerValues.add(hvalue);

    processSpecialHeaders(hname, hvalue);

    // Consumes the line break that headerValue left pos on.
    crlf();
  }

  /**
   * This is called after every new header addition with the header name added
   * and the value as byte array.
   */
  private void processSpecialHeaders(String hname, byte[] hvalue) {
    // Switching on the length skips string comparisons for most headers; only Connection (10
    // characters) is acted on.
    switch(hname.length()) {
    case 10: 
      /* 
	 rfc2068 13.1 If there's a Connection header, it is a persistent conn.
	 rfc2068 14.10 Connection "header has the keyword "close"" means drop.
	 rfc2068 8.1.2 HTTP/1.1 clients must send Connection "in each request"
	 (including the last one) means connection is not persistent.
	*/
      if ("Connection".equalsIgnoreCase(hname)) {
	  connection(hvalue);
      }
      break;
    }
  }

  private boolean startsWith(byte[] field, byte[] lookFor, int offset) {
    for (int i = 0; i < lookFor.length; i++) {
      if (field[i + offset] != lookFor[i]) {
	return false;
      }
    }
    return true;
  }

  private boolean contains(byte[] field, byte[] lookFor) {
    if (field.length < lookFor.length) {
      return false;
    }

    for (int i = 0; i < (field.length - lookFor.length + 1); i++) {
      if (startsWith(field, lookFor, i)) {
	return true;
      }
    }
    return false;
  }
  
  /**
   * A value with neither "keep-alive" nor "close" leaves keepAlive unchanged, so with several
   * Connection headers the last decisive one wins. Lowercasing makes the fallback search
   * case-insensitive.
   */
  private void connection(byte[] bytes) {
    if (contains(bytes, HttpConstants.KEEP_ALIVE_BYTES)) {
      keepAlive = true;
    }
    else if (contains(bytes, HttpConstants.KEEP_ALIVE_IE_BYTES)) {
      keepAlive = true;
    }
    else {
	String value = StringUtils.getString(bytes).toLowerCase();
	if (value.indexOf("keep-alive") >= 0) {
	    keepAlive = true;
	} else if (value.indexOf("close") >= 0) {
	    keepAlive = false;
	}
    }
  }

  /**
   * Scans to the next ':' even across line ends. The constant names are returned only for a
   * byte-for-byte match with the HttpConstants bytes; other spellings get a fresh string.
   */
  private String headerName() throws HttpRequestParseException {
    int start = pos;
    while (buf[pos] != ':') {
        incPos(1);
    }

    int length = pos-start;
    validateHeaderNameBytes(buf, start, length);
    
    switch(length) { // optimization
    case 4:
	if (cmp(buf, start, HttpConstants.HOST_HEADER_BYTES)) {
	    return "Host";
	}
	break;
    case 10:
	if (cmp(buf, start, HttpConstants.CONNECTION_HEADER_BYTES)) {
	    return "Connection";
	}
	if (cmp(buf, start, HttpConstants.USER_AGENT_HEADER_BYTES)) {
	    return "User-Agent";
	}
	break;
    case 12:
	if (cmp(buf, start, HttpConstants.CONTENT_TYPE_HEADER_BYTES)) {
	    return "Content-Type";
	}
	break;
    case 14:
	if (cmp(buf, start, HttpConstants.CONTENT_LENGTH_HEADER_BYTES)) {
	    return "Content-Length";
	}
	break;
    }
    return StringUtils.getString(buf, start, pos-start);
  }

  /**
   * Rejects header names that contain a space character.
   */
  private void validateHeaderNameBytes(byte[] b, int start, int length)
    throws HttpRequestParseException
  {
    for (int i=0; i<length; i++) {
      if (b[start+i] == (byte)' ') {
	String msg = 
	  "Header name '" + StringUtils.getString(b, start, length) + 
	  "' has a space character.";
	throw new HttpRequestParseException(msg, this);
      }
    }
  }

  private void headerColon() throws HttpRequestParseException {
    consumeSpaces();
    if (buf[pos++] == ':') {
	consumeSpaces();
    } else {
      throw new HttpRequestParseException("Expected : after header name but found " + (char)buf[pos-1], this);
    }
  }

  /**
   * TODO: can be optimized by combining header processing with extracting
   * values from header. So that first char after ':' is used to get 
   * know if the header line is continuing or not, instead of looking at the
   * headerValue first and make a second pass over the value bytes.
   * @throws HttpRequestParseException
   */
  private byte[] headerValue() throws HttpRequestParseException {
    
    // move pos until the following char is not CR, SP or HT
    int start;
    
    // Skips an empty first line of a folded value, so the value starts at the first non-blank byte
    // of the next continuation line.
    while (true) {
      start = pos;
      if (isCRLF()) {  // CR
        crlf();        // LF - this may or may not be present
      }
      if (isSpaceTab()) { // SP HT, indicating a continued header
        // consume these characters before parsing
        while (isSpaceTab()) {
          incPos(1);
        } 
      } else {
        break;
      }
    }

    // Rewinds to where the last pass began. For an empty value this puts pos back on the line
    // break, so the value has length 0 and header() consumes the break.
    pos = start;

    int endOfLine;
    // the number of chars that were skipped over to get header
    // contents.
    int shiftCount = 0;
    while (true) {
      if (!isCRLF()) {
        incPos(1);
        continue;
      }
          
      endOfLine = pos;
      int skipped = crlf();
      if (isSpaceTab()) { // SP HT, indicating a continued header
        // consume these characters before parsing
        while (isSpaceTab(buf[pos+1])) {
          incPos(1);
          skipped++;
        }
        shiftCount += skipped;
      } else {
        break;
      }
    }

    // we have the space where the header value lives mark the position
    // we should continue parsing and which location should we remember so that
    // we can turn around and use it on a new byte array to pull the value.
    pos = endOfLine;
    
    if (shiftCount == 0) {
      byte[] value = new byte[pos - start];
      System.arraycopy(buf, start, value, 0, (pos - start));
      return value;
    }

    byte[] hvalue = new byte[(pos - start - shiftCount)];
      
    int j = 0;
      
    // Rebuilds a folded value: each line break plus its run of spaces or tabs collapses to the
    // last of those blanks. For example "a\r\n  b" (6 bytes, shiftCount 3) becomes "a b" (3
    // bytes).
    for (int k = start; k < pos; k++) {
      if ((isCR(buf[k]) && isLF(buf[k + 1]) &&  isSpaceTab(buf[k + 2])) ||
          (isLF(buf[k]) && isCR(buf[k + 1]) &&  isSpaceTab(buf[k + 2]))) {
        k++; // skip the cr or lf
        while (isSpaceTab(buf[k + 2])) {
          k++;
        }
      } else if (isLF(buf[k]) && isSpaceTab(buf[k + 1])) {
        while (isSpaceTab(buf[k + 2])) {
          k++;
        }
      } else {
        hvalue[j++] = buf[k];
      }
    }
  
    return hvalue;
  }

  /**
   * Checks for the most common scripts of cross site scripting that are used.
   */
  private boolean isUriSafe() {
    if (xssPattern.matcher(getRequestURI()).find()) {
      return false;
    } else if ((pathParameters != null) &&
               xssPattern.matcher(pathParameters).find()) {
      return false;
    }
    return true;
  }
}
