/*
 * Reads all of standard input into one byte array, parses it as one HTTP request and prints the
 * parsed fields, one per line. A rejected request prints the exception message to standard error
 * and exits with status 1. Header names and values come from two lists that are read side by side
 * by index.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import weblogic.utils.http.HttpRequestParseException;
import weblogic.utils.http.HttpRequestParser;

/**
 * Reads a raw HTTP request from standard input, parses it and prints what the parser found.
 * Exits 1 when the request is rejected.
 */
public class ParseRequest 
{
  public static void main(String[] args) throws IOException {
    ByteArrayOutputStream in = new ByteArrayOutputStream();
    byte[] chunk = new byte[4096];
    for (int n; (n = System.in.read(chunk)) != -1; ) {
      in.write(chunk, 0, n);
    }
    byte[] bytes = in.toByteArray();

    HttpRequestParser parser;
    try {
      parser = new HttpRequestParser(bytes, bytes.length);
    } catch (HttpRequestParseException e) {
      System.err.println(e.getMessage());
      System.exit(1);
      // This line never runs after System.exit, but without it the compiler would treat parser as
      // possibly unassigned below.
      return;
    }

    System.out.println("method: " + parser.getMethod());
    System.out.println("request URI: " + parser.getRequestURI());
    System.out.println("normalized URI: " + parser.getNormalizedURI());
    System.out.println("path parameters: " + parser.getPathParameters());
    System.out.println("query string: " + text(parser.getQueryString()));
    System.out.println("protocol: " + parser.getProtocol());
    System.out.println("keep-alive: " + parser.isKeepAlive());
    System.out.println("headers:");
    for (int i = 0; i < parser.getHeaderNames().size(); i++) {
      System.out.println("  " + parser.getHeaderNames().get(i) + ": " +
			 text((byte[]) parser.getHeaderValues().get(i)));
    }
    System.out.println("header size: " + parser.getHeaderSize());
  }

  private static String text(byte[] b) {
    // ISO-8859-1 maps each byte to one char; null stays null and prints as "null".
    return (b == null) ? null : new String(b, StandardCharsets.ISO_8859_1);
  }
}
