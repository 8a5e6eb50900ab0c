package ro.dalvetec.textsearch.analyzer;

import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.StopwordAnalyzerBase;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.core.StopFilter;
import org.apache.lucene.analysis.en.EnglishAnalyzer;

/**
 * Analyzer with the chain {@link OriginalStandardTokenizer}, lower case and stop words.
 */
public class OriginalStandardAnalyzer extends StopwordAnalyzerBase {

  /**
   * The maximum token length.
   */
  private int maxTokenLength = OriginalStandardTokenizer.DEFAULT_MAX_TOKEN_LENGTH;

  /**
   * Uses the English stop words.
   */
  public OriginalStandardAnalyzer() {
    this(EnglishAnalyzer.ENGLISH_STOP_WORDS_SET);
  }

  /**
   * @param stopWords The stop words.
   */
  public OriginalStandardAnalyzer(CharArraySet stopWords) {
    super(stopWords);
  }

  /**
   * @return The maximum token length.
   */
  public int getMaxTokenLength() {
    return maxTokenLength;
  }

  /**
   * @param length Longer tokens are split at this length.
   */
  public void setMaxTokenLength(int length) {
    maxTokenLength = length;
  }

  @Override
  protected TokenStreamComponents createComponents(String fieldName) {
    final OriginalStandardTokenizer src = new OriginalStandardTokenizer();
    src.setMaxTokenLength(maxTokenLength);
    TokenStream tok = new StopFilter(new LowerCaseFilter(src), stopwords);
    return new TokenStreamComponents(r -> {
      src.setMaxTokenLength(maxTokenLength);
      src.setReader(r);
    }, tok);
  }

  @Override
  protected TokenStream normalize(String fieldName, TokenStream in) {
    return new LowerCaseFilter(in);
  }
}
