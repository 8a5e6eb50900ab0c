/*
 * Builds completions by rebuilding the document's field as an array indexed by position, then
 * copying up to size non-empty words after each prefix end. Completions follow the order of
 * spanEnds, one for each end that yields at least one word.
 */
package ro.dalvetec.textsearch.completion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.search.IndexSearcher;

/**
 * Reads the completions from the whole document, rebuilt from its term vectors.
 */
public class CompletionExtractorUsingStringArray extends CompletionExtractor {

    public CompletionExtractorUsingStringArray(String searchFieldName, IndexSearcher searcher, int size) {
        super(searchFieldName, searcher, size);
    }

    @Override
    public List<Completion> getCompletionsFromDocument(int docId, List<Integer> spanEnds) throws IOException {
        List<Completion> completions = new ArrayList<>();
        // When nothing can be rebuilt for the document, the result is null and an empty list is
        // returned.
        String[] content = new ContentReconstructor(searchFieldName, searcher).reconstructDocument(docId);
        if (content != null) {
            String uri = getUri(docId);
            for (int end : spanEnds) {
                List<String> tokens = new ArrayList<>();
                // A window near the end is cut short: with end 8, size 4 and 10 positions, only
                // positions 8 and 9 are read.
                for (int p = end; p < end + size && p < content.length; p++) {
                    // Removed stop words leave empty positions.
                    if (content[p] != null) {
                        tokens.add(content[p]);
                    }
                }
                if (!tokens.isEmpty()) {
                    completions.add(new RawCompletion(uri, tokens.toArray(new String[0])));
                }
            }
        }
        return completions;
    }
}
