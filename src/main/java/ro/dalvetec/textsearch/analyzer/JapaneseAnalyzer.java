/*
 * Subclasses Lucene's Japanese analyzer so it can be built with its defaults or with
 * caller-supplied stop words.
 */
package ro.dalvetec.textsearch.analyzer;

import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.ja.JapaneseTokenizer;

/**
 * A wrapper around {@link org.apache.lucene.analysis.ja.JapaneseAnalyzer}.
 */
public class JapaneseAnalyzer extends org.apache.lucene.analysis.ja.JapaneseAnalyzer {
    public JapaneseAnalyzer() {
    	
    }
    
    public JapaneseAnalyzer(CharArraySet stopwords) {
        // Passes no user dictionary and keeps the default tokenizer mode and default stop tags.
        super(null, JapaneseTokenizer.DEFAULT_MODE, stopwords, getDefaultStopTags());
    }
}
