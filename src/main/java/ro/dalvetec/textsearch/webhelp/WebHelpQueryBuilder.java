package ro.dalvetec.textsearch.webhelp;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.facet.DrillDownQuery;
import org.apache.lucene.facet.FacetsConfig;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.KnnFloatVectorQuery;
import org.apache.lucene.search.Query;

import ro.dalvetec.textsearch.FieldConstants;
import ro.dalvetec.textsearch.SearchOptions;
import ro.dalvetec.textsearch.SearchQueryBuilder;
import ro.dalvetec.textsearch.webhelp.embeddings.IEmbedding;
import ro.dalvetec.textsearch.webhelp.embeddings.IEmbeddingProvider;

/**
 * Builds the WebHelp search query: the text query, the nearest vectors of the text when the
 * semantic search is on, and the selected facets.
 */
public class WebHelpQueryBuilder {

    /**
     * How many nearest vectors each vector field gives.
     */
    private static final int NEAREST_VECTORS = 10;

    private final String text;
    private final Analyzer analyzer;
    private final SearchOptions searchOptions;
    private final boolean scoreExpansions;
    private final IEmbeddingProvider embeddingProvider;
    private SearchQueryBuilder textQueryBuilder;

    /**
     * The text is parsed by {@link #build()}.
     * 
     * @param text The search text.
     * @param analyzer The searching analyzer.
     * @param searchOptions The search options.
     * @param scoreExpansions See {@link SearchQueryBuilder}.
     * @param embeddingProvider The embedding provider, may be <code>null</code>.
     */
    public WebHelpQueryBuilder(String text, Analyzer analyzer, SearchOptions searchOptions,
            boolean scoreExpansions, IEmbeddingProvider embeddingProvider) {
        this.text = text;
        this.analyzer = analyzer;
        this.searchOptions = searchOptions;
        this.scoreExpansions = scoreExpansions;
        this.embeddingProvider = embeddingProvider;
    }

    /**
     * @return The search query, without facets.
     * @throws ParseException If the text cannot be parsed.
     */
    public Query build() throws ParseException {
        textQueryBuilder = new SearchQueryBuilder(analyzer, text, searchOptions, scoreExpansions);
        Query query = textQueryBuilder.getQuery();
        if (embeddingProvider != null && embeddingProvider.isSemanticSearchEnabled()) {
            List<? extends IEmbedding> embeddings = embeddingProvider.createEmbeddings(Collections.singletonList(text));
            float[] vector = embeddings != null && !embeddings.isEmpty() ? embeddings.get(0).getVector() : null;
            if (vector != null) {
                BooleanQuery.Builder builder = new BooleanQuery.Builder();
                builder.add(query, BooleanClause.Occur.SHOULD);
                for (String field : FieldConstants.EMBEDDING_FIELDS) {
                    builder.add(new KnnFloatVectorQuery(field, vector, NEAREST_VECTORS), BooleanClause.Occur.SHOULD);
                }
                query = builder.build();
            }
        }
        return query;
    }

    /**
     * @param query The search query.
     * @return The query restricted to the facets selected in the search options.
     */
    public Query addFacets(Query query) {
        String facets = searchOptions.getFacets();
        return addFacets(query, facets.isEmpty() ? Collections.emptyList() : Arrays.asList(facets.split(";")));
    }

    /**
     * @param query The search query.
     * @param facets The facets, as "dim/value" or "dim/value/subvalue": values of one dimension
     * are joined by OR, dimensions by AND.
     * @return The query restricted to the facets.
     */
    public Query addFacets(Query query, List<String> facets) {
        Query result = query;
        if (!facets.isEmpty()) {
            DrillDownQuery drillDown = new DrillDownQuery(new FacetsConfig(), query);
            for (String facet : facets) {
                String[] path = facet.split("/");
                drillDown.add(path[0], Arrays.copyOfRange(path, 1, path.length));
            }
            result = drillDown;
        }
        return result;
    }

    /**
     * @return The query whose words are marked in the results, once {@link #build()} has run.
     */
    public Query buildHighlightQuery() {
        return textQueryBuilder.getQuery();
    }

    /**
     * @return A regular expression that finds the searched words in a text, once {@link #build()}
     * has run.
     */
    public String getTermMatchingPattern() {
        return textQueryBuilder.getTermMatchingPattern();
    }
}
