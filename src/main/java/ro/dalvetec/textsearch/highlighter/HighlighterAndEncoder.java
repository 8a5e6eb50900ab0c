package ro.dalvetec.textsearch.highlighter;

import java.io.IOException;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.highlight.Formatter;
import org.apache.lucene.search.highlight.Highlighter;
import org.apache.lucene.search.highlight.InvalidTokenOffsetsException;
import org.apache.lucene.search.highlight.NullFragmenter;
import org.apache.lucene.search.highlight.QueryScorer;
import org.apache.lucene.search.highlight.SimpleHTMLEncoder;
import org.apache.lucene.search.highlight.SimpleHTMLFormatter;

import ro.dalvetec.textsearch.SearchOptions;

/**
 * Marks the words of a query in a stored text, as HTML.
 */
public class HighlighterAndEncoder {

    protected final Analyzer analyzer;
    protected final SearchOptions searchOptions;

    /**
     * @param analyzer The analyzer the text was indexed with.
     * @param searchOptions The search options.
     */
    public HighlighterAndEncoder(Analyzer analyzer, SearchOptions searchOptions) {
        this.analyzer = analyzer;
        this.searchOptions = searchOptions;
    }

    /**
     * @param query The query.
     * @param fieldName The field the text comes from.
     * @param text The text.
     * @return The whole text, HTML-encoded, with the query's words marked, or <code>null</code>
     * when none is found.
     * @throws IOException
     */
    public String highlight(Query query, String fieldName, String text) throws IOException {
        String highlighted = null;
        if (text != null) {
            Highlighter highlighter = new Highlighter(getFormatter(), new SimpleHTMLEncoder(),
                    new QueryScorer(query, fieldName));
            highlighter.setTextFragmenter(new NullFragmenter());
            try {
                highlighted = highlighter.getBestFragment(analyzer, fieldName, text);
            } catch (InvalidTokenOffsetsException e) {
                highlighted = null;
            }
        }
        return highlighted;
    }

    /**
     * @return How the words are marked.
     */
    protected Formatter getFormatter() {
        return new SimpleHTMLFormatter();
    }
}
