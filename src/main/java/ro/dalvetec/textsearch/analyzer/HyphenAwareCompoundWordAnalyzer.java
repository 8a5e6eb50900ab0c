package ro.dalvetec.textsearch.analyzer;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.core.StopFilter;
import org.apache.lucene.analysis.miscellaneous.WordDelimiterGraphFilterFactory;

/**
 * An analyzer that can extract parts from compound words.
 * <p>
 * Tokenizes the input text, optionally splits compound words into their sub parts
 * (keeping the original token as well), lowercases the tokens and removes stop words.
 */
public final class HyphenAwareCompoundWordAnalyzer extends OriginalStandardAnalyzer {

	/**
	 * Fixed when the analyzer is built; it decides whether the word delimiter filter goes into the
	 * token chain.
	 */
	private final boolean breakCompoundWords;
    
    /**
     * 
     * @param breakCompoundWords whether to break compound words into their sub parts
     * @param stopWords The word set to be used for stop word filtering.
     */
    public HyphenAwareCompoundWordAnalyzer(boolean breakCompoundWords, CharArraySet stopWords) {
        super(stopWords);
        this.breakCompoundWords = breakCompoundWords;
    }

    /**
     * Stop words come from the superclass's no-argument constructor.
     */
    public HyphenAwareCompoundWordAnalyzer(boolean breakCompoundWords) {
        this.breakCompoundWords = breakCompoundWords;
    }
    
    @Override
    protected TokenStreamComponents createComponents(String fieldName) {
        final OriginalStandardTokenizer src = new OriginalStandardTokenizer();
        src.setMaxTokenLength(getMaxTokenLength());
        
        TokenStream o = src;
        if(breakCompoundWords) {
        	Map<String, String> args = new HashMap<>();
        	// Keeps the unsplit token next to its parts, so "foo-bar" is indexed as "foo-bar",
        	// "foo" and "bar".
        	args.put("preserveOriginal", "1");
        	// With this off, a token such as "fooBar" is not split on its case change.
        	args.put("splitOnCaseChange", "0");
        	WordDelimiterGraphFilterFactory wordDelimiterFilterFactory = new WordDelimiterGraphFilterFactory(args);
        
        	o = wordDelimiterFilterFactory.create(o);
        }
        TokenStream tok = new LowerCaseFilter(o);
        
        // Runs after lowercasing, so the stop word set is matched against lowercased tokens.
        tok = new StopFilter(tok, getStopwordSet());
        return new TokenStreamComponents((final Reader r) -> {
                // Read again for every new reader, so a max token length changed after the
                // components were built still applies to later inputs.
                src.setMaxTokenLength(getMaxTokenLength());
                src.setReader(r);
            }, tok);
    }
}
