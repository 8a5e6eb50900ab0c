package ro.dalvetec.textsearch.completion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.queries.spans.SpanNearQuery;
import org.apache.lucene.queries.spans.SpanQuery;
import org.apache.lucene.queries.spans.SpanTermQuery;
import org.apache.lucene.search.IndexSearcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.textsearch.completion.trie.SimilarityTrie;

/**
 * Text completion/suggest.
 */
public class PhraseCompletionEngine {
    /**
     * Logger for logging.
     */
    private static final Logger logger = LoggerFactory.getLogger(PhraseCompletionEngine.class);
    /**
     * Index Searcher 
     */
    protected IndexSearcher searcher;

    /**
     * Analyzer for searching.
     */
    protected Analyzer searchingAnalyzer;

    /**
     * Field name.
     */
    private String searchFieldName;
    
    /**
     * Constructor.
     * 
     * @param searchFieldName Name of the field used for searching.
     * @param searcher Index searcher.
     * @param searchingAnalyzer Analyzer used for searching.
     */
    public PhraseCompletionEngine(String searchFieldName, IndexSearcher searcher, Analyzer searchingAnalyzer) {
        this.searchFieldName = searchFieldName;
        this.searcher = searcher;
        this.searchingAnalyzer = searchingAnalyzer;
    }

    /**
     * Build final prefix tokens.
     * Takes prefix, analyzes it, tokenizes it and takes just a number of
     * the last tokens.
     *  
     * @param prefix                Text before cursor.
     * @param analyzer              The analyzer to use
     * @param completionOptions     Completion options
     * @return                      The prefix tokens, never <code>null</code>.
     *     
     * @throws IOException
     */
    public static List<String> getPrefixTokens(
            String prefix, 
            Analyzer analyzer, 
            CompletionOptions completionOptions) throws IOException {
        // Tokens are read from the end and pushed to the front, so the last ones are kept in their
        // original order. Example: [a, b, c, d] with a maximum of 2 gives [c, d]. The check runs
        // after the add, so at least one token is kept whenever there are any. A null prefix gives
        // an empty list.
        LinkedList<String> result = new LinkedList<>();
        
        if (prefix != null) {
            // Get the words and keep the last ones.
            List<String> tokens = CompletionEngineUtil.tokenizeString(prefix, analyzer);
            int count = 0;
            for (int i = tokens.size() - 1; i >= 0; i--) {
                String token = tokens.get(i);
                result.addFirst(token);
                count++;
                if (count >= completionOptions.getMaximumPrefixSize()) {
                    break;
                }
            }
        } 

        return result;
    }
    
    /**
     * Collection word completions based on document phrases.
     * 
     * @param prefix                Prefix
     * @param completionOptions     Completion options.
     * @return                      Scored completions.
     * 
     * @throws IOException
     */
    public List<ScoredCompletion> getCompletions(String prefix, CompletionOptions completionOptions) throws IOException {
        List<Completion> completions = new ArrayList<Completion>();
        
        // The original prefix...
        List<String> prefixTokens = getPrefixTokens(prefix, searchingAnalyzer, completionOptions);
        // The longest suffix is tried first. Each round drops the leftmost token until the list
        // falls below the minimum. Example: [x, y, z] with a minimum of 1 tries "x y z", then "y
        // z", then "z".
        while (prefixTokens.size() >= completionOptions.getMinimumPrefixSize()) {
            logger.debug("Prefix {} - size in words: {}", prefixTokens, prefixTokens.size());
            CompletionExtractor completionExtractor = getCompletionExtractor(completionOptions, prefixTokens.size());
            List<Completion> partialCompletions = getCompletions(prefixTokens, completionExtractor, completionOptions);
            completions.addAll(partialCompletions);
            // The loop stops at the first round that finds anything. The result therefore comes
            // only from the longest prefix suffix that matched.
            if (!completions.isEmpty()) {
                // We have some completions - return them in descending order of matched precision
                break;
            }
            CompletionDumper.dumpCompletions(logger, " Got partial results: ", partialCompletions);
            // We need to reduce the prefix...
            prefixTokens.remove(0);
        }

        final List<ScoredCompletion> scoredCompletions;
        if (completionOptions.isUseTrie()) {
            scoredCompletions = applyTrie(completions, completionOptions);
        } else {
            scoredCompletions = getDummyScoredCompletions(completions, completionOptions.getMaximumNumberOfCompletions());
        }
        
        CompletionDumper.dumpCompletions(logger, "Scored completions", scoredCompletions);
        return scoredCompletions;
    }

    /**
     * Get the completion extractor.
     * 
     * @param completionOptions Completion options.
     * @param prefixSize Prefix size.
     * 
     * @return The newly created completion extractor.
     */
    private CompletionExtractor getCompletionExtractor(CompletionOptions completionOptions, int prefixSize) {
        int maximumCompletionSize = completionOptions.getMaximumCompletionSize();
        // The completion length is twice the prefix length, capped by the maximum. Example: a
        // 3-token prefix with a maximum of 4 gives 4, and a 1-token prefix gives 2.
        int size = prefixSize * 2;
        if (size > maximumCompletionSize) {
            size = maximumCompletionSize;
        }
        logger.debug("Using completion size: {}", size);
        
        CompletionExtractor completionExtractor;
        if (completionOptions.isUseAccumulators()) {
            completionExtractor = new CompletionExtractorUsingAccumulators(searchFieldName, searcher, size);
        } else {
            completionExtractor = new CompletionExtractorUsingStringArray(searchFieldName, searcher, size);
        }
        return completionExtractor;
    }

    /**
     * Just pack completions as scored completions using tokens; scores are 0...
     * 
     * @param completions                   List of completions to process.
     * @param maximumNumberOfCompletions    Maximum number of completions to return
     * @return  The list of scored completions
     */
    private List<ScoredCompletion> getDummyScoredCompletions(
            List<Completion> completions, int maximumNumberOfCompletions) {
        // This keeps the first N completions in the order they were found, all with score 0.
        int size = Math.min(completions.size(), maximumNumberOfCompletions);
        List<ScoredCompletion> scoredCompletions = new ArrayList<ScoredCompletion>(size);
        for (int i = 0; i < size; i++) {
            scoredCompletions.add(new ScoredCompletion(0F, completions.get(i).getTokens()));
        }
        return scoredCompletions;
    }

    /**
     * Collection word completions based on document phrases and completion options.
     * 
     * @param prefixTokens Prefix tokens (as many as possible for completions).
     * @param completionExtractor Completion extractor to use
     * @param completionOptions Completion options to use
     * 
     * @return Completions.
     * 
     * @throws IOException
     */
    private List<Completion> getCompletions(
            List<String> prefixTokens, 
            CompletionExtractor completionExtractor,
            CompletionOptions completionOptions) throws IOException {
        List<Completion> completions = new ArrayList<Completion>();
        if (prefixTokens != null) {
            SpanQuery query = getSpanNearQuery(prefixTokens, completionOptions);
            if (query != null) {
                logger.debug("Query {}", query);
                // Keys keep the order in which documents were collected. Each value holds span end
                // positions, that is, the first position after the matched prefix.
                LinkedHashMap<Integer, List<Integer>> docIdsToSpans = searcher.search(query, new SpanPositionsCollectorManager());

                logger.debug("Found {} documents.", docIdsToSpans.size());

                Set<Map.Entry<Integer, List<Integer>>> entries = docIdsToSpans.entrySet();
                for (Iterator<Map.Entry<Integer, List<Integer>>> iterator = entries.iterator(); 
                        iterator.hasNext();) {
                    Map.Entry<Integer, List<Integer>> docIdToSpans = iterator.next();
                    completions.addAll(
                            completionExtractor.getCompletionsFromDocument(
                                    docIdToSpans.getKey(), 
                                    docIdToSpans.getValue()));
                }
            }
        }
        return completions;
    }
    
    /**
     * Apply trie and get list of scored completions.
     * 
     * @param completions Raw completions.
     * @param completionOptions Options.
     * @return List of scored completions.
     */
    public List<ScoredCompletion> applyTrie(List<Completion> completions, CompletionOptions completionOptions) {
        SimilarityTrie trie = new SimilarityTrie(completions, completionOptions);
        return trie.computeBestCompletions();
    }

    /**
     * Create the span near query. 
     * @param prefixTokens
     * @param completionOptions
     * @return The query to use for this current position.
     */
    private SpanQuery getSpanNearQuery(List<String> prefixTokens, CompletionOptions completionOptions) {
        SpanQuery query = null;
        int size = prefixTokens.size();
        // A prefix below the minimum yields null, and in that case no search runs.
        if (size >= completionOptions.getMinimumPrefixSize()) {
            List<SpanQuery> spanQueries = new ArrayList<SpanQuery>();
            for (int i = 0; i < size; i++) {
                spanQueries.add(new SpanTermQuery(new Term(searchFieldName, prefixTokens.get(i))));
            }
            // One token needs no near query. Otherwise slop 0 with inOrder true matches only the
            // exact consecutive phrase.
            if (spanQueries.size() == 1) {
                query = spanQueries.get(0);
            } else {
                query = new SpanNearQuery(spanQueries.toArray(new SpanQuery[spanQueries.size()]), 0, true);
            }
        }
        return query;
    }
}
