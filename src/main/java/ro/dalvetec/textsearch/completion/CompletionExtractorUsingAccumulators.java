/*
 * Builds completions for one document from the term vector of the search field. It walks every
 * term and every position of that term, and keeps each position that falls in a window [end, end +
 * size) after a matched prefix. Each window has its own map keyed by position, so its words come
 * out in document order whatever order the terms are read in. A window that collects no word
 * yields no completion, and a document without a term vector for the field yields an empty list.
 */
package ro.dalvetec.textsearch.completion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.util.BytesRef;

/**
 * Reads from the term vectors only the positions that fall in the completion windows.
 */
public class CompletionExtractorUsingAccumulators extends CompletionExtractor {

    public CompletionExtractorUsingAccumulators(String searchFieldName, IndexSearcher searcher, int size) {
        super(searchFieldName, searcher, size);
    }

    @Override
    public List<Completion> getCompletionsFromDocument(int docId, List<Integer> spanEnds) throws IOException {
        List<Completion> completions = new ArrayList<>();
        // The result is null when no term vector was stored for this field of the document, and
        // the method then returns the empty list.
        Terms termVector = searcher.getIndexReader().termVectors().get(docId, searchFieldName);
        if (termVector != null) {
            // One accumulator for each window, position to word.
            List<TreeMap<Integer, String>> accumulators = new ArrayList<>();
            for (int i = 0; i < spanEnds.size(); i++) {
                accumulators.add(new TreeMap<>());
            }
            TermsEnum iterator = termVector.iterator();
            PostingsEnum postings = null;
            BytesRef term;
            while ((term = iterator.next()) != null) {
                String word = null;
                // The postings object is passed back in so it can be reused from term to term, and
                // POSITIONS is requested so that nextPosition can be called.
                postings = iterator.postings(postings, PostingsEnum.POSITIONS);
                // A term vector covers a single document, so one nextDoc moves onto it before freq
                // and the positions are read.
                postings.nextDoc();
                for (int j = postings.freq(); j > 0; j--) {
                    int position = postings.nextPosition();
                    for (int i = 0; i < spanEnds.size(); i++) {
                        int end = spanEnds.get(i);
                        // With end 5 and size 4, positions 5 to 8 are kept; a position inside two
                        // overlapping windows is put into both.
                        if (position >= end && position < end + size) {
                            // The term is decoded once, and only when at least one of its
                            // positions lands in a window.
                            if (word == null) {
                                word = term.utf8ToString();
                            }
                            accumulators.get(i).put(position, word);
                        }
                    }
                }
            }
            String uri = getUri(docId);
            for (TreeMap<Integer, String> accumulator : accumulators) {
                if (!accumulator.isEmpty()) {
                    // Positions with no term, such as removed stop words, leave gaps, so a
                    // completion can hold fewer than size words.
                    completions.add(new RawCompletion(uri, accumulator.values().toArray(new String[0])));
                }
            }
        }
        return completions;
    }
}
