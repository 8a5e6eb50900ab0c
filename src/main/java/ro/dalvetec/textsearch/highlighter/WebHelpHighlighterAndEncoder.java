/*
 * Keeps the parent's highlighting and changes only the formatter, wrapping each matched word in a
 * span of class highlight.
 */
package ro.dalvetec.textsearch.highlighter;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.search.highlight.Formatter;
import org.apache.lucene.search.highlight.SimpleHTMLFormatter;

import ro.dalvetec.textsearch.SearchOptions;

/**
 * Marks the words with a span of class <code>highlight</code>, for WebHelp pages.
 */
public class WebHelpHighlighterAndEncoder extends HighlighterAndEncoder {

    public WebHelpHighlighterAndEncoder(Analyzer analyzer, SearchOptions searchOptions) {
        super(analyzer, searchOptions);
    }

    /**
     * The parent calls this once per highlight call, building a fresh formatter each time.
     */
    @Override
    protected Formatter getFormatter() {
        return new SimpleHTMLFormatter("<span class=\"highlight\">", "</span>");
    }
}
