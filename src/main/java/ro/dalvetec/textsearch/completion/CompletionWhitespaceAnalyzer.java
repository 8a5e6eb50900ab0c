/*
 * Analyzer that splits only on white space and lower-cases each token. Punctuation stays attached
 * to its word, and no stop words are removed.
 */
package ro.dalvetec.textsearch.completion;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.core.WhitespaceTokenizer;

/**
 * Splits on white space and lower-cases.
 */
public class CompletionWhitespaceAnalyzer extends Analyzer {

    @Override
    protected TokenStreamComponents createComponents(String fieldName) {
        WhitespaceTokenizer source = new WhitespaceTokenizer();
        // The tokenizer receives the reader, and the lower-case filter is the stream that is read
        // out.
        return new TokenStreamComponents(source, new LowerCaseFilter(source));
    }

    @Override
    protected TokenStream normalize(String fieldName, TokenStream in) {
        // Normalizing applies the same lower-casing, so normalized terms match the indexed tokens
        // whatever their case.
        return new LowerCaseFilter(in);
    }
}
