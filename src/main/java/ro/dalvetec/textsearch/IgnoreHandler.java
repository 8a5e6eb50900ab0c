package ro.dalvetec.textsearch;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ro.dalvetec.textsearch.util.RegExpUtil;

public class IgnoreHandler {

  /**
   * Ignore patterns represented as regexps.
   */
  private ArrayList<Pattern> patterns;

  /**
   * A null string means no patterns, so nothing is ignored. Entries are comma-separated wildcards
   * and are trimmed; blank ones, as in "a,,b", are dropped.
   */
  public IgnoreHandler(String ignorePatterns) {
    if (ignorePatterns != null) {
      String[] split = ignorePatterns.split(",");
      patterns = new ArrayList<Pattern>();
      for (int i = 0; i < split.length; i++) {
        split[i] = split[i].trim();
        if (split[i].length() > 0) {
          String regex = RegExpUtil.convertWildcardToRegexp(split[i], true);
          patterns.add(Pattern.compile(regex));
        }
      }
    } else {
      patterns = null;
    }
  }

  /**
   * Check if the this uri is ignored.
   * 
   * @param uri The uri.
   * 
   * @return true if must be ignored.
   */
  public boolean isIgnored(String uri) {
    boolean isIgnored = false;
    if (patterns != null) {
      for (Pattern p : patterns) {
        Matcher m = p.matcher(uri);
        // matches() requires the whole URI to match the pattern, not just part of it.
        if (m.matches()) {
          // must ignore
          isIgnored = true;
        }
      }
    }

    return isIgnored;
  }

}
