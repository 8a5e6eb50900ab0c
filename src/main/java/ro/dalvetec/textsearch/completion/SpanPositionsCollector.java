package ro.dalvetec.textsearch.completion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.queries.spans.SpanScorer;
import org.apache.lucene.queries.spans.Spans;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.LeafCollector;
import org.apache.lucene.search.Scorable;
import org.apache.lucene.search.ScoreMode;

/**
 * <code>Collector</code> for span queries. It collects and returns the positions 
 * where each span ends.
 */
public class SpanPositionsCollector implements Collector {

    @Override
    public ScoreMode scoreMode() {
        // Only span positions are read, so Lucene can skip computing scores.
        return ScoreMode.COMPLETE_NO_SCORES;
    }

    /**
     * For each doc that matches the span query will have an entry in the map. 
     * The key is the document id and the value is a list with all the spans end
     * positions in that document.
     */
    private LinkedHashMap<Integer, List<Integer>> spansEndPositionsMap = new LinkedHashMap<Integer, List<Integer>>();
    
    @Override
    public LeafCollector getLeafCollector(LeafReaderContext context)
            throws IOException {
        return new LeafCollector() {
            
            private Scorable scorer;

            @Override
            public void setScorer(Scorable scorer) throws IOException {
                this.scorer = scorer;
                // collect() casts the scorer to SpanScorer, so a different scorer is rejected
                // here, before any document is collected.
                if (!(scorer instanceof SpanScorer)) {
                    throw new IllegalStateException("The scorer must be a span scorer.");
                }
            }
            
            @Override
            public void collect(int doc) throws IOException {
                // doc is relative to the segment. Adding docBase gives the index-wide id that is
                // used later to read term vectors from the top-level reader.
                int absoluteDocId = doc + context.docBase;
                List<Integer> spansForDoc = spansEndPositionsMap.computeIfAbsent(absoluteDocId, k -> new ArrayList<Integer>(2));
                
                Spans spans = ((SpanScorer)scorer).getSpans();
                // This walks every match in the current document. The end position is exclusive.
                // Example: a prefix at positions 4 and 5 records 6.
                while(spans.nextStartPosition() != Spans.NO_MORE_POSITIONS) {
                    spansForDoc.add(spans.endPosition());
                }
                
            }
        };
    }

    public LinkedHashMap<Integer, List<Integer>> getSpansEndPositionsMap() {
        return spansEndPositionsMap;
    }

    
}
