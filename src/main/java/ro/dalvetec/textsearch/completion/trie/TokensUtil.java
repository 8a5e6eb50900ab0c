package ro.dalvetec.textsearch.completion.trie;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.StopwordAnalyzerBase;

/**
 * Holds only static helpers and is never instantiated.
 */
public abstract class TokensUtil {

    /**
     * Check if the string is a stop word
     * @param token    the token to be verified if it is a stop word
     * @param analyzer the analyzer that was used to tokenize the completion
     * @return true if the string is a stop word, else false
     */
    public static boolean isStopWord(String token, Analyzer analyzer) {
        boolean isStopWord = false;
        // An analyzer that does not extend StopwordAnalyzerBase reports no stop words at all.
        if (analyzer instanceof StopwordAnalyzerBase) {
            CharArraySet stopwordSet = ((StopwordAnalyzerBase) analyzer).getStopwordSet();
            // Whether case is ignored depends on how the analyzer's CharArraySet was built.
            isStopWord = stopwordSet.contains(token);
        }
        return isStopWord;
    }

    /**
     * Checks if the string is an end tag markup
     * @param token the token to be verified if it is an end tag markup
     * @return true if the string is an end tag markup, else false
     */
    public static boolean isEndTagMarkup(String token) {
        final int END_TAG_MARKUP_MINIMUM_LENGTH = 4;
        // Four is the shortest form: "</", one name character and ">", as in "</p>".
        return token.length() >= END_TAG_MARKUP_MINIMUM_LENGTH && token.substring(0, 2).equals("</") &&
                token.substring(token.length() - 1).equals(">");
    }

    /**
     * Checks if the string is an start tag markup
     * @param token the token to be verified if it is an start tag markup
     * @return true if the string is an start tag markup, else false
     */
    public static boolean isStartTagMarkup(String token) {
        final int START_TAG_MARKUP_MINIMUM_LENGTH = 3;
        // Three is the shortest form, "<p>". End tags like "</p>" are rejected by the second
        // character, and self-closing tags like "<br/>" by the character before ">".
        return token.length() >= START_TAG_MARKUP_MINIMUM_LENGTH && token.substring(0, 1).equals("<") &&
                !token.substring(1, 2).equals("/") && !token.substring(token.length() - 2, token.length() - 1).equals("/") &&
                token.substring(token.length() - 1).equals(">");
    }

    /**
     * Checks if the string token ends with a dot
     * @param token the token to be verified if it ends with dot
     * @return true if the string ends with dot, else false
     */
    public static boolean endsWithDot(String token) {
        final int END_WORD_MINIMUM_LENGTH = 2;
        // At least two characters are required, so a lone "." is not a word ending. Tokens
        // containing a space are rejected.
        return token.length() >= END_WORD_MINIMUM_LENGTH && token.charAt(token.length() - 1) == '.' && !token.contains(" ");
    }
}
