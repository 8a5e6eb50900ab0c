package ro.dalvetec.textsearch.webhelp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.spell.LuceneDictionary;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.BytesRefIterator;

import ro.dalvetec.textsearch.completion.CompletionOptions;

/**
 * Suggests the indexed page titles that have a word starting with the prefix.
 */
public class TitleSuggestionEngine {

    private final String fieldName;
    private final IndexSearcher searcher;
    private final List<String> stopWords;

    /**
     * @param fieldName The field holding each lower-case title as one term.
     * @param searcher The index searcher.
     * @param analyzer The searching analyzer; the titles are matched as indexed, without it.
     * @param stopWords The stop words, may be <code>null</code>.
     */
    public TitleSuggestionEngine(String fieldName, IndexSearcher searcher, Analyzer analyzer, List<String> stopWords) {
        this.fieldName = fieldName;
        this.searcher = searcher;
        this.stopWords = stopWords;
    }

    /**
     * @param prefix The lower-case prefix.
     * @param options The completion options: the most suggestions.
     * @return The matching titles, a mutable list.
     * @throws IOException
     */
    public List<SearchSuggestion> getSuggestions(String prefix, CompletionOptions options) throws IOException {
        List<SearchSuggestion> suggestions = new ArrayList<>();
        String p = prefix == null ? "" : prefix.trim();
        // A prefix made only of a stop word matches too many titles.
        if (!p.isEmpty() && (stopWords == null || !stopWords.contains(p))) {
            BytesRefIterator titles = new LuceneDictionary(searcher.getIndexReader(), fieldName).getEntryIterator();
            for (BytesRef title = titles.next(); title != null
                    && suggestions.size() < options.getMaximumNumberOfCompletions(); title = titles.next()) {
                String value = title.utf8ToString();
                if (value.startsWith(p) || value.contains(" " + p)) {
                    suggestions.add(new SearchSuggestion(value, true));
                }
            }
        }
        return suggestions;
    }
}
