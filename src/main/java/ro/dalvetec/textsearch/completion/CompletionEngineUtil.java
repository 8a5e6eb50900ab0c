package ro.dalvetec.textsearch.completion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

/**
 * Completion helpers.
 */
public final class CompletionEngineUtil {

    private CompletionEngineUtil() {
    }

    /**
     * @param text The text.
     * @param analyzer The analyzer.
     * @return The tokens the analyzer makes of the text.
     * @throws IOException
     */
    public static List<String> tokenizeString(String text, Analyzer analyzer) throws IOException {
        return tokenizeString(text, analyzer, "", false, null);
    }

    /**
     * @param text The text.
     * @param analyzer The analyzer.
     * @param fieldName The field the text is analyzed for.
     * @param removeStopWords <code>true</code> to drop the tokens that are stop words.
     * @param stopWords The stop words, may be <code>null</code>.
     * @return The tokens the analyzer makes of the text.
     * @throws IOException
     */
    public static List<String> tokenizeString(String text, Analyzer analyzer, String fieldName,
            boolean removeStopWords, List<String> stopWords) throws IOException {
        List<String> tokens = new ArrayList<>();
        try (TokenStream stream = analyzer.tokenStream(fieldName, text)) {
            CharTermAttribute term = stream.addAttribute(CharTermAttribute.class);
            stream.reset();
            while (stream.incrementToken()) {
                String token = term.toString();
                if (!removeStopWords || stopWords == null || !stopWords.contains(token)) {
                    tokens.add(token);
                }
            }
            stream.end();
        }
        return tokens;
    }
}
