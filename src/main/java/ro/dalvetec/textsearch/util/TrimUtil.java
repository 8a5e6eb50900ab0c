package ro.dalvetec.textsearch.util;

/**
 * Text trimming helpers.
 */
public class TrimUtil {

  /**
   * Extracts a description from a text.
   * 
   * @param normalizer The white space normalizer.
   * @param text The text.
   * @param maxLength The maximum description length.
   * @return The normalized text, cut to at most <code>maxLength</code> characters.
   */
  public static String extractDescription(Normalizer normalizer, String text, int maxLength) {
    char[] chars = text.toCharArray();
    int l = normalizer.normalizeArray(chars, 0, chars.length, true);
    return new String(normalizer.getBuffer(), 0, Math.min(l, maxLength)).trim();
  }
}
