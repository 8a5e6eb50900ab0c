package ro.dalvetec.textsearch.util;

import java.util.regex.Pattern;

/**
 * Regular expression helpers.
 */
public class RegExpUtil {

  /**
   * Converts a wildcard expression to a regular expression. <code>*</code> matches any run of
   * characters, <code>?</code> one character, everything else is literal.
   * 
   * @param wildcard The wildcard expression.
   * @param wholeText <code>true</code> if the expression must match the whole text.
   * @return The regular expression.
   */
  public static String convertWildcardToRegexp(String wildcard, boolean wholeText) {
    StringBuilder regexp = new StringBuilder();
    if (wholeText) {
      regexp.append('^');
    }
    StringBuilder literal = new StringBuilder();
    for (int i = 0; i < wildcard.length(); i++) {
      char c = wildcard.charAt(i);
      if (c == '*' || c == '?') {
        if (literal.length() > 0) {
          regexp.append(Pattern.quote(literal.toString()));
          literal.setLength(0);
        }
        regexp.append(c == '*' ? ".*" : ".");
      } else {
        literal.append(c);
      }
    }
    if (literal.length() > 0) {
      regexp.append(Pattern.quote(literal.toString()));
    }
    if (wholeText) {
      regexp.append('$');
    }
    return regexp.toString();
  }
}
