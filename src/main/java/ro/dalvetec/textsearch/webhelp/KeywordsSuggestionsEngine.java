package ro.dalvetec.textsearch.webhelp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.search.IndexSearcher;

import ro.dalvetec.textsearch.completion.CompletionOptions;
import ro.dalvetec.textsearch.completion.ScoredCompletion;
import ro.dalvetec.textsearch.completion.WordCompletionEngine;

/**
 * Suggests the indexed words that complete the prefix.
 */
public class KeywordsSuggestionsEngine {

    private final IndexSearcher searcher;
    private final Analyzer analyzer;

    /**
     * @param searcher The index searcher.
     * @param analyzer The searching analyzer.
     */
    public KeywordsSuggestionsEngine(IndexSearcher searcher, Analyzer analyzer) {
        this.searcher = searcher;
        this.analyzer = analyzer;
    }

    /**
     * @param prefix The lower-case prefix.
     * @param options The completion options.
     * @return The prefix completed with each word completion.
     * @throws IOException
     */
    public List<SearchSuggestion> getCompletions(String prefix, CompletionOptions options) throws IOException {
        List<SearchSuggestion> suggestions = new ArrayList<>();
        for (ScoredCompletion completion : new WordCompletionEngine(searcher, analyzer).getCompletions(prefix, options)) {
            suggestions.add(new SearchSuggestion(prefix.trim() + String.join(" ", completion.getTokens()), false));
        }
        return suggestions;
    }
}
