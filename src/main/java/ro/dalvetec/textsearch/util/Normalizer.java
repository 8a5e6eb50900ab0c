package ro.dalvetec.textsearch.util;

/**
 * White space normalizer: every run of white space becomes one space.
 */
public class Normalizer {

  /**
   * The buffer the normalized text is written into.
   */
  private char[] buffer;

  /**
   * Constructor with a default buffer size.
   */
  public Normalizer() {
    this(256);
  }

  /**
   * Constructor.
   * 
   * @param size The initial buffer size.
   */
  public Normalizer(int size) {
    buffer = new char[Math.max(size, 1)];
  }

  /**
   * Normalizes the characters into the buffer.
   * 
   * @param chars The characters.
   * @param start The start offset.
   * @param length The number of characters to normalize.
   * @param trim <code>true</code> to remove the white space at both ends.
   * @return The number of characters written into {@link #getBuffer()}.
   */
  public int normalizeArray(char[] chars, int start, int length, boolean trim) {
    if (buffer.length < length) {
      buffer = new char[length];
    }
    int l = 0;
    boolean inSpace = false;
    for (int i = start; i < start + length; i++) {
      char c = chars[i];
      if (Character.isWhitespace(c)) {
        inSpace = true;
      } else {
        if (inSpace && (l > 0 || !trim)) {
          buffer[l++] = ' ';
        }
        inSpace = false;
        buffer[l++] = c;
      }
    }
    if (inSpace && !trim) {
      buffer[l++] = ' ';
    }
    return l;
  }

  /**
   * @return The buffer holding the last normalized text.
   */
  public char[] getBuffer() {
    return buffer;
  }
}
