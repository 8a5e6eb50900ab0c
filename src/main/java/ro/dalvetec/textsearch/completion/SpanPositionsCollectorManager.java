/*
 * Creates one span collector per search slice and merges their maps from absolute document id to
 * span end positions into the single ordered map that the searcher returns.
 */
package ro.dalvetec.textsearch.completion;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.lucene.search.CollectorManager;

/**
 * <code>CollectorManager</code> for <code>SpanQuery</code>s.
 */
public class SpanPositionsCollectorManager implements CollectorManager<SpanPositionsCollector, LinkedHashMap<Integer,List<Integer>>> {

    @Override
    public SpanPositionsCollector newCollector() throws IOException {
        return new SpanPositionsCollector();
    }

    @Override
    public LinkedHashMap<Integer,List<Integer>> reduce(Collection<SpanPositionsCollector> collectors) throws IOException {
        LinkedHashMap<Integer,List<Integer>> results = new LinkedHashMap<>();
        // Entries are appended in collector order; if two collectors held the same document id,
        // the later list would replace the earlier one.
        collectors.forEach(result -> results.putAll(result.getSpansEndPositionsMap()));
        return results;
    }

}
