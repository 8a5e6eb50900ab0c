package ro.dalvetec.textsearch.completion;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.search.IndexSearcher;

/**
 * Extracts from a document the words that follow the ends of the matched prefixes.
 */
public abstract class CompletionExtractor {

    /**
     * The field with term vectors.
     */
    protected final String searchFieldName;
    protected final IndexSearcher searcher;
    /**
     * The most words of a completion: the positions [end, end + size) are read.
     */
    protected final int size;

    /**
     * @param searchFieldName The field with term vectors.
     * @param searcher The index searcher.
     * @param size The most words of a completion.
     */
    protected CompletionExtractor(String searchFieldName, IndexSearcher searcher, int size) {
        this.searchFieldName = searchFieldName;
        this.searcher = searcher;
        this.size = size;
    }

    /**
     * @param docId The document.
     * @param spanEnds The positions right after each matched prefix.
     * @return One completion for each end that is followed by words.
     * @throws IOException
     */
    public abstract List<Completion> getCompletionsFromDocument(int docId, List<Integer> spanEnds) throws IOException;

    /**
     * @param docId The document.
     * @return Its URI.
     * @throws IOException
     */
    protected String getUri(int docId) throws IOException {
        return searcher.storedFields().document(docId).get("__uri__");
    }
}
