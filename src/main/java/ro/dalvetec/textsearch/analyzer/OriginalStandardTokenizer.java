package ro.dalvetec.textsearch.analyzer;

import java.io.IOException;

import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;

/**
 * Splits text into words made of letters and digits. Words joined by '-', '_', '.', '\'' or '@'
 * stay one token ("foo-bar", "e-mail@host.com"), so a word delimiter filter can split them later.
 */
public final class OriginalStandardTokenizer extends Tokenizer {

  /**
   * The default maximum token length.
   */
  public static final int DEFAULT_MAX_TOKEN_LENGTH = 255;

  private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
  private final OffsetAttribute offsetAtt = addAttribute(OffsetAttribute.class);

  private int maxTokenLength = DEFAULT_MAX_TOKEN_LENGTH;

  /**
   * Offset of the next character to read.
   */
  private int offset;

  /**
   * A character read ahead, or -2 when none.
   */
  private int pending = -2;

  /**
   * @param length Longer tokens are split at this length.
   */
  public void setMaxTokenLength(int length) {
    if (length < 1) {
      throw new IllegalArgumentException("maxTokenLength must be greater than zero");
    }
    maxTokenLength = length;
  }

  private int read() throws IOException {
    int c;
    if (pending != -2) {
      c = pending;
      pending = -2;
    } else {
      c = input.read();
    }
    if (c != -1) {
      offset++;
    }
    return c;
  }

  private void unread(int c) {
    if (c != -1) {
      pending = c;
      offset--;
    }
  }

  private static boolean isWordChar(int c) {
    return c != -1 && Character.isLetterOrDigit((char) c);
  }

  private static boolean isJoiner(int c) {
    return c == '-' || c == '_' || c == '.' || c == '\'' || c == '@';
  }

  @Override
  public boolean incrementToken() throws IOException {
    clearAttributes();
    int c = read();
    while (c != -1 && !isWordChar(c)) {
      c = read();
    }
    if (c == -1) {
      return false;
    }
    int start = offset - 1;
    termAtt.append((char) c);
    while (termAtt.length() < maxTokenLength) {
      c = read();
      if (isWordChar(c)) {
        termAtt.append((char) c);
      } else if (isJoiner(c) && termAtt.length() + 1 < maxTokenLength) {
        int next = read();
        if (isWordChar(next)) {
          termAtt.append((char) c).append((char) next);
        } else {
          unread(next);
          break;
        }
      } else {
        unread(c);
        break;
      }
    }
    // The token's characters stand together in the input; a joiner read after it is not counted.
    offsetAtt.setOffset(correctOffset(start), correctOffset(start + termAtt.length()));
    return true;
  }

  @Override
  public void end() throws IOException {
    super.end();
    int finalOffset = correctOffset(offset);
    offsetAtt.setOffset(finalOffset, finalOffset);
  }

  @Override
  public void reset() throws IOException {
    super.reset();
    offset = 0;
    pending = -2;
  }
}
