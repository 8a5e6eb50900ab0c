package ro.dalvetec.textsearch.io;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * URI helpers.
 */
public class TextSearchURIUtil {

  /**
   * Masks the password of any <code>user:password@</code> in the text.
   * 
   * @param text The text, usually an URL. May be <code>null</code>.
   * @return The text with masked passwords.
   */
  public static String filterPasswords(String text) {
    return text == null ? null : text.replaceAll("(://[^/:@\\s]*):[^/@\\s]*@", "$1:*****@");
  }

  /**
   * Gives the URI as a readable string, with the %-escapes decoded.
   * 
   * @param uri The URI.
   * @param plusAsSpace <code>true</code> to read a '+' as a space, <code>false</code> to keep it.
   * @return The decoded URI.
   */
  public static String uncorrect(URI uri, boolean plusAsSpace) {
    String s = plusAsSpace ? uri.toString() : uri.toString().replace("+", "%2B");
    return URLDecoder.decode(s, StandardCharsets.UTF_8);
  }
}
