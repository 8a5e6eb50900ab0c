package ro.dalvetec.textsearch.completion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.spell.Dictionary;
import org.apache.lucene.search.spell.LuceneDictionary;
import org.apache.lucene.search.suggest.Lookup;
import org.apache.lucene.search.suggest.analyzing.AnalyzingInfixSuggester;
import org.apache.lucene.store.ByteBuffersDirectory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Search for completions in index words.
 */
public final class WordCompletionEngine {
    /**
     * Logger for logging.
     */
    private static final Logger logger = LoggerFactory.getLogger(WordCompletionEngine.class);

    /**
     * Index Searcher
     */
    private IndexSearcher searcher;

    /**
     * Analyzer for searching.
     */
    private Analyzer searchingAnalyzer;

    /**
     * Constructor.
     *
     * @param searcher          Index searcher.
     * @param searchingAnalyzer Analyzer used for searching.
     */
    public WordCompletionEngine(IndexSearcher searcher, Analyzer searchingAnalyzer) {
        this.searcher = searcher;
        this.searchingAnalyzer = searchingAnalyzer;
    }

    /**
     * Collection word completions based on indexed words and options.
     *
     * @param prefix            Prefix
     * @param completionOptions Completion options.
     * @return Scored completions.
     * @throws IOException
     */
    public List<ScoredCompletion> getCompletions(String prefix, CompletionOptions completionOptions) throws IOException {
        //service should not return null
        List<ScoredCompletion> contentCompletions = new ArrayList<>();
        // Here the minimum is compared to the character length, and it must be strictly exceeded.
        // Example: with a minimum of 2, "ab" is skipped and "abc" is used. A null prefix returns
        // an empty list.
        if (prefix != null && prefix.length() > completionOptions.getMinimumPrefixSize()) {
            AnalyzingInfixSuggester infixSuggester = null;
            try {
                //create temporary infix suggester
                infixSuggester = new AnalyzingInfixSuggester(new ByteBuffersDirectory(), new CompletionWhitespaceAnalyzer());
                //suggest against the title field or main field values
                contentCompletions.addAll(getCompletionsFromField(prefix, completionOptions, infixSuggester, "__lc_title_completion_terms__"));
                // Title-field results are added before main-field results, so they survive first
                // when the list is truncated below.
                contentCompletions.addAll(getCompletionsFromField(prefix, completionOptions, infixSuggester, "__lc_completion_terms__"));
            } finally {
                if (infixSuggester != null) {
                    //clear infix suggester
                    infixSuggester.close();
                }
            }
        }

        //respect maximum results number
        if (contentCompletions.size() > completionOptions.getMaximumNumberOfCompletions()) {
            // The list is cut to the first N, keeping title suggestions ahead of main-field ones.
            contentCompletions = contentCompletions.subList(0, completionOptions.getMaximumNumberOfCompletions());
        }

        CompletionDumper.dumpCompletions(logger, "Scored completions", contentCompletions);
        return contentCompletions;
    }

    /**
     * Find suggestions based on the suggester from a field specified.
     * @param prefix the prefix for which suggestions should be returned
     * @param completionOptions completion options
     * @param suggester suggester to lookup results in
     * @param fieldName field to look for results
     * @return the compiled list of suggestions
     * @throws IOException
     */
    private List<ScoredCompletion> getCompletionsFromField(String prefix, CompletionOptions completionOptions, Lookup suggester, String fieldName)
            throws IOException {
        //look for invalid characters in results
        Pattern checkPattern = Pattern.compile("[^a-zA-Z0-9]");
        List<ScoredCompletion> foundCompletions = new ArrayList<>();
        //suggest from suggester
        Dictionary dictionary = new LuceneDictionary(searcher.getIndexReader(), fieldName);
        suggester.build(dictionary);
        // Each field contributes at most the maximum number of completions, with all prefix terms
        // required to match.
        List<Lookup.LookupResult> lookup = suggester.lookup(prefix, true, completionOptions.getMaximumNumberOfCompletions());
        for (Lookup.LookupResult lookupResult : lookup) {
            String result = lookupResult.key.toString();
            // A suggestion equal to the trimmed prefix adds nothing and is dropped.
            if (!result.equals(prefix.trim())) {
                if (result.contains(prefix)) {
                    //refine result if it happens to contain the prefix within
                    result = result.substring(result.indexOf(prefix) + prefix.length());
                }
                //check for invalid characters
                boolean hasSpecialChars = checkPattern.matcher(result).find();
                // Any character outside ASCII letters and digits rejects the result, including
                // spaces, so multi-word remainders are dropped.
                if (!hasSpecialChars) {
                    //keep only suggestions that produce tokens
                    List<String> tokens = CompletionEngineUtil.tokenizeString(result, searchingAnalyzer);
                    // An empty remainder passes the character check but yields no tokens, so it is
                    // dropped here.
                    if (!tokens.isEmpty()) {
                        // The suggester weight becomes the score, and the completion is flagged as
                        // coming from indexed words only.
                        foundCompletions.add(new ScoredCompletion(lookupResult.value, tokens, true));
                    }
                }
            }
        }
        return foundCompletions;
    }
}
