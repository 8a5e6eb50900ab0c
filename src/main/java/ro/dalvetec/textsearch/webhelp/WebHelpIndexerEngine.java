package ro.dalvetec.textsearch.webhelp;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.KnnFloatVectorField;
import org.apache.lucene.facet.FacetField;
import org.apache.lucene.facet.FacetResult;
import org.apache.lucene.facet.FacetsCollector;
import org.apache.lucene.facet.FacetsCollectorManager;
import org.apache.lucene.facet.FacetsConfig;
import org.apache.lucene.facet.LabelAndValue;
import org.apache.lucene.facet.taxonomy.FastTaxonomyFacetCounts;
import org.apache.lucene.facet.taxonomy.TaxonomyReader;
import org.apache.lucene.facet.taxonomy.directory.DirectoryTaxonomyReader;
import org.apache.lucene.facet.taxonomy.directory.DirectoryTaxonomyWriter;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.StoredFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.VectorSimilarityFunction;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.textsearch.Compatibility;
import ro.dalvetec.textsearch.ErrorHandler;
import ro.dalvetec.textsearch.FacetsConfigurationFileNotFoundException;
import ro.dalvetec.textsearch.FieldConstants;
import ro.dalvetec.textsearch.IndexerEngine;
import ro.dalvetec.textsearch.IndexingOptions;
import ro.dalvetec.textsearch.SearchOptions;
import ro.dalvetec.textsearch.SearchResult;
import ro.dalvetec.textsearch.TaxonomyIndexNotFoundException;
import ro.dalvetec.textsearch.completion.CompletionEngineUtil;
import ro.dalvetec.textsearch.completion.CompletionOptions;
import ro.dalvetec.textsearch.completion.ScoredCompletion;
import ro.dalvetec.textsearch.highlighter.HighlighterAndEncoder;
import ro.dalvetec.textsearch.highlighter.WebHelpHighlighterAndEncoder;
import ro.dalvetec.textsearch.html.BufferedEmbedder;
import ro.dalvetec.textsearch.props.PropertiesProvider;
import ro.dalvetec.textsearch.webhelp.converter.IContentConverter;
import ro.dalvetec.textsearch.webhelp.embeddings.IEmbedding;
import ro.dalvetec.textsearch.webhelp.embeddings.IEmbeddingProvider;
import ro.dalvetec.textsearch.webhelp.faceting.FacetsConfigUtils;
import ro.dalvetec.textsearch.xml.XMLOptions;

/**
 * WebHelp indexer engine.
 * 
 */
public class WebHelpIndexerEngine extends IndexerEngine {

  /**
   * Class that resolves a given scoreDoc.
   */
  private class ScoreDocResolved {
    
    /**
     * The document.
     */
    private Document doc;
    
    /**
     * The document ID.
     */
    private int docId;
    
    /**
     * Document score
     */
    private float score;
  }

  /**
   * Logging facility.
   */
  private static final Logger logger = LoggerFactory.getLogger(WebHelpIndexerEngine.class.getName());
  
  /**
   * The sitemap resources.
   */
  private Map<URL, Long> siteMapResources;

  /**
   * The name of the directory containing the taxonomy index.
   */
  private static final String TAXONOMY_DEFAULT_DIR = "taxonomy";

  /**
   * The directory of the taxonomy index.
   */
  private File taxonomyDirFile = new File(INDEX_DIR, TAXONOMY_DEFAULT_DIR);
  
  /**
   * The embeddings provider.
   */
  private IEmbeddingProvider embeddingProvider;

  /**
   * Constructor.
   *
   * @param indexDirFile The index directory.
   * @param siteMapResources A list of files and URLs to index.
   */
  protected WebHelpIndexerEngine(final File indexDirFile, final Map<URL, Long> siteMapResources, List<String> tagsAndClassesToIgnore) {
    super(indexDirFile);
    this.siteMapResources = siteMapResources;
    this.tagsAndClassesToIgnore = tagsAndClassesToIgnore;
    // The taxonomy index is placed under the given index directory. The other constructors take
    // its location from the indexing options.
    taxonomyDirFile = new File(indexDirFile, TAXONOMY_DEFAULT_DIR);
  }

  /**
   * Constructor.
   * 
   * @param indexDirFile The Lucene index directory.
   * @param xmlOptions The XML Options.
   * @param siteMapResources A list of files and URLs to index
   * @param embeddingProvider Embedding provider.
   */
  public WebHelpIndexerEngine(
      final File indexDirFile, 
      final XMLOptions xmlOptions, 
      final IndexingOptions indexingOptions, 
      final Map<URL, Long> siteMapResources,
      final List<String> tagsAndClassesToIgnore,
      final IEmbeddingProvider embeddingProvider) {
    super(indexDirFile, new Compatibility(indexDirFile), xmlOptions, indexingOptions, embeddingProvider);
    this.siteMapResources = siteMapResources;
    this.tagsAndClassesToIgnore = tagsAndClassesToIgnore;
    this.embeddingProvider = embeddingProvider;
    this.taxonomyDirFile = indexingOptions.getTaxonomyDirectoryFile();
  }
  
  /**
   * Constructor.
   * 
   * @param indexDirFile The Lucene index directory.
   * @param xmlOptions The XML Options.
   * @param siteMapResources A list of files and URLs to index
   * @param embeddingProvider Embedding provider.
   * @param rwl Read-Write lock.
   */
  public WebHelpIndexerEngine(
      final File indexDirFile, 
      final XMLOptions xmlOptions, 
      final IndexingOptions indexingOptions, 
      final Map<URL, Long> siteMapResources,
      final List<String> tagsAndClassesToIgnore,
      final IEmbeddingProvider embeddingProvider,
      final ReentrantReadWriteLock rwl) {
    super(indexDirFile, xmlOptions, indexingOptions, rwl, embeddingProvider);
    this.siteMapResources = siteMapResources;
    this.tagsAndClassesToIgnore = tagsAndClassesToIgnore;
    this.embeddingProvider = embeddingProvider;
    this.taxonomyDirFile = indexingOptions.getTaxonomyDirectoryFile();
  }

  /**
   * Proxy method on indexing all the resources. If errors occur they are reported by calling the
   * corresponding callback methods.
   *
   * @param props Custom properties for resources.
   * @param errorHandler A class that can be used for reporting errors.
   * @param contentConverter Converter for binary files.
   * @return A statistic about the indexing process.
   * @throws IOException
   */
  public synchronized Map<IndexingResult, Integer> index(
      PropertiesProvider props, 
      ErrorHandler errorHandler,
      IContentConverter contentConverter) throws IOException {
    // Indexes every URL key of the sitemap map.
    return index(siteMapResources.keySet().iterator(), props, errorHandler, contentConverter);
  }

  public void filterFacets() {
    try {
      // A missing taxonomy index or facets configuration is only logged. The caller sees no
      // exception.
      FacetsConfigUtils.filterFacets(taxonomyDirFile);
    } catch (TaxonomyIndexNotFoundException e) {
      logger.error("Taxonomy index was not found :", e);
    } catch (FacetsConfigurationFileNotFoundException e) {
      logger.error("JSON Facets Configuration was not found :", e);
    }
  }
  
  @Override
  protected List<Integer> preProcessScoredDocs(IndexSearcher indexSearcher, TopDocs topDocs) {
    List<Integer> docIds;
    // With semantic search, hits are fragments. They are mapped to their files' main documents,
    // and the returned ids follow the summed-score order.
    if(embeddingProvider != null && embeddingProvider.isSemanticSearchEnabled()) {
      try {
        Map<Integer, Document> finalDocs = getOriginalDocumentsForResults(
          indexSearcher, 
          indexSearcher.getIndexReader(), 
          topDocs, 
          getIndexDocumentsCount());
          
          docIds = finalDocs.keySet().stream().collect(Collectors.toList());
      } catch (IOException e) {
        logger.error(e.getMessage(), e);
        // Can't resolve original documents for each document fragment. We still want to return results.
        docIds = super.preProcessScoredDocs(indexSearcher, topDocs);
      }
    } else {
      docIds = super.preProcessScoredDocs(indexSearcher, topDocs);
    }
    
    return docIds;
  }
  
  @Override
  public SearchResult search(String text, SearchOptions searchOptions)
      throws ParseException, IOException {

    SearchResult result = null;
    Query searchQuery = null;
    rwl.readLock().lock();
    WebHelpQueryBuilder qb = new WebHelpQueryBuilder(
        text, searchingAnalyzer, searchOptions, true, embeddingProvider);
    try {
      searchQuery = qb.build();
      
      Query facetedQuery = qb.addFacets(searchQuery);
      
      // The first attempt uses the builder with its flag set to true. If that query exceeds
      // Lucene's clause limit, the catch rebuilds the query with the flag off. The retry still
      // runs under the read lock, and an exception from it propagates after the finally releases
      // the lock.
      result = search(facetedQuery, qb.buildHighlightQuery(), qb.getTermMatchingPattern(), searchOptions);
    } catch(IndexSearcher.TooManyClauses ex) {
      // Retry with a query builder created with the flag turned off.
      qb = new WebHelpQueryBuilder(
          text, searchingAnalyzer, searchOptions, false, embeddingProvider);
      searchQuery = qb.build();
      
      Query facetedQuery = qb.addFacets(searchQuery);
      
      result = search(facetedQuery, qb.buildHighlightQuery(), qb.getTermMatchingPattern(), searchOptions);
    } finally {
      rwl.readLock().unlock();
    }
    
    // Cleanup documents that don't exist anymore.
    cleanupStaleDocuments(result);

    if (searchOptions.isHighlighting()) {
      addHighlightTokens(text, result);
    }
    
    // Facet counts start from the query without facets. Each dimension then adds back only the
    // facets selected in the other dimensions.
    if (this.taxonomyDirFile != null && searchQuery != null) {
      // Getting the facets that are present in matching documents
      Map<String, Integer> obtainFacetsCount = obtainMatchingDocumentsFacetsCount(
          text, 
          searchQuery, 
          searchOptions);
      result.setFacetsToMatchingDocuments(obtainFacetsCount);
    }
    
    return result;
  }

  @Override
  protected URLConnection openConnection(URL url) throws IOException {
    // The Long stored for the URL in the sitemap map is passed to the connection.
    return new SiteMapURLConnection(url, siteMapResources.get(url));
  }

  @Override
  protected void closeConnection(URLConnection connection) {
    // Sitemap connections are disconnected here. Any other connection is closed by the parent
    // class.
    if (connection instanceof SiteMapURLConnection) {
      ((SiteMapURLConnection)connection).disconnect();
    } else {
      super.closeConnection(connection);
    }
  }

  /**
   * The code for retrieving search suggestions from the WebHelp search fields.
   * 
   * @param prefix The term prefix to search for the list of suggestions.
   * @param completionOptions The completion options.
   *
   * @return The list of distinct suggestions.
   */
  public List<SearchSuggestion> getSearchSuggestions(String prefix, CompletionOptions completionOptions) throws IOException {
    rwl.readLock().lock();
    try {
      IndexSearcher indexSearcher = getSearcher();
      final List<SearchSuggestion> suggestions;

      if(indexSearcher == null) {
        suggestions = Collections.emptyList();
      } else {
        if(prefix != null) {
          // The prefix is lowercased before lookup. A null prefix is passed on unchanged.
          prefix = prefix.toLowerCase();
        }
          
        TitleSuggestionEngine titleEngine = new TitleSuggestionEngine(
            "__lc_title_completion_terms__",
            indexSearcher,
            searchingAnalyzer,
            indexingOptions.getStopWords());
        
        suggestions = titleEngine.getSuggestions(prefix, completionOptions);
        
        KeywordsSuggestionsEngine keywordsEngine = new KeywordsSuggestionsEngine(indexSearcher, searchingAnalyzer);
        // Title suggestions come first, and distinct() keeps the first occurrence, so a suggestion
        // found in both keeps its title entry.
        suggestions.addAll(keywordsEngine.getCompletions(prefix, completionOptions));
      }
      return suggestions.stream().distinct().collect(Collectors.toList());
    } finally {
      rwl.readLock().unlock();
    }
  }

  @Override
  protected List<ScoredCompletion> filterCompletions(List<ScoredCompletion> completions, List<String> stopWords) {
    // A null stop word list falls back to the English stop words.
    List<String> finalStopWords = stopWords != null? stopWords : Arrays.asList(IndexerEngine.getStopWordsForLanguage("en"));

    // Remove stop words at the end of the completions.
    completions = completions.stream().map(completion -> {
      removeStopWordsFromEnd(completion, finalStopWords);
      return completion;
    })
    // Retain only distinct completions.
    .distinct()
    // Filter meaningless completions.
    .filter( completion -> {
      boolean toReturn = true;
      
      // Filter for example:
      //osgi 2 osgi.core.header
      //1 /relaxng_grammars/bkmap.rnc" 2 compound pattern bkmap start string div g h1 generic map "urn:oasis
      if (completion.getTokens().length == 0) {
        toReturn = false;
      } else {
        for(String token: completion.getTokens()) {
          if (token.matches(".*?[0-9\\(\\)\\{\\}\\[\\]]")) {
            // A token ending in a digit or a bracket declines the whole completion.
            toReturn = false;
            break;
          }
        }
      }

      return toReturn;
    })
    .collect(Collectors.toList());

    return completions;
  }

  @Override
  protected HighlighterAndEncoder getHighlighter(SearchOptions searchOptions) {
    return new WebHelpHighlighterAndEncoder(searchingAnalyzer, searchOptions);
  }

  @Override
  protected void addHighlightTokens(String text, SearchResult result)
      throws IOException {
    result.setCleanSearchQueryTokens(CompletionEngineUtil.tokenizeString(
        text, searchingAnalyzer, "text", true,
        Arrays.asList(getStopWordsForLanguage(indexingOptions.getLang()))));
  }
  
  @Override
  protected boolean generatesCompletionFields() {
    return true;
  }
  
  @Override
  protected boolean createFacetsCollector() {
    return true;
  }
  
  @Override
  protected Document addFacetsToDocumentAndTaxonomy(Document doc) {
    FacetsConfig facetsConfig = FacetsConfigUtils.getFacetsConfig(this.taxonomyDirFile);
    // facetsConfig.build handles all facet fields of the document, so the method returns on the
    // first FacetField found. The taxonomy writer is opened and closed once per document. On an
    // IOException the loop moves on to the next facet field, and if none succeeds the document is
    // returned unchanged.
    if (taxonomyDirFile != null) {
      // Build facets only if taxonomy exists.
      List<IndexableField> fields = doc.getFields();
      for (IndexableField field : fields) {
        if (field instanceof FacetField) {
          try {
            try (Directory taxonomyDir = FSDirectory.open(taxonomyDirFile.toPath());
                DirectoryTaxonomyWriter taxonomyWriter = new DirectoryTaxonomyWriter(taxonomyDir)) {
              // Return the document with facet built value.
              return facetsConfig.build(taxonomyWriter, doc);
            }
          } catch (IOException e) {
            logger.error("The taxonomy index couldn't be read: ", e);
          }
        }
      }
    }
    return doc;
  }
  
  /**
   * Gives the facets values from the index's documents that match the given text value and facets selection.
   * 
   * @param text The text value for search
   * @param searchQuery The search query
   * @param searchOptions The SearchOptions
   * @return A Map of facets to matching documents
   * @throws IOException
   * @throws ParseException 
   */
  private Map<String, Integer> obtainMatchingDocumentsFacetsCount(
      String text, 
      Query searchQuery, 
      SearchOptions searchOptions) throws IOException, ParseException {
    Map<String, Integer> facetsToMatchingDocuments = new HashMap<>();
    rwl.readLock().lock();
    try {
      FacetsConfig facetsConfig = FacetsConfigUtils.getFacetsConfig(taxonomyDirFile);
      List<String> facetsToDisplay = new ArrayList<>();
      // We want to get all the facets (dimensions) present in the Facets JSON configuration file
      Map<String, FacetsConfig.DimConfig> dimConfigs = facetsConfig.getDimConfigs();
      for (Map.Entry<String, FacetsConfig.DimConfig> dimConfig : dimConfigs.entrySet()) {
        // Get the name of each facet
        facetsToDisplay.add(dimConfig.getKey());
      }
      
      String selectedFacets = searchOptions.getFacets();
      List<String> selectedFacetsList;
      if (selectedFacets.isEmpty()) {
        selectedFacetsList = new ArrayList<>();
      } else {
        selectedFacetsList = Arrays.asList(selectedFacets.split(";"));
      }

      // Build a Map that has the category as key and as value the list of selected facets for that category 
      // E.g. "Product/A;Product/B" produces "Product" -> ["Product/A", "Product/B"]
      Map<String, List<String>> categoryToSelectedFacets = new HashMap<>();
      List<String> categoryFacets;
      for (String facet : selectedFacetsList) {
        // The category is the text before the first "/".
        String category = facet.split("/")[0];
        categoryFacets = categoryToSelectedFacets.get(category);
        if (categoryFacets == null) {
          categoryFacets = new ArrayList<>();
          categoryFacets.add(facet);
          categoryToSelectedFacets.put(category, categoryFacets);
        } else {
          categoryFacets.add(facet);
        }
      }
      
      IndexSearcher searcher = getSearcher();
      WebHelpQueryBuilder queryBuilder = new WebHelpQueryBuilder(
          text, searchingAnalyzer, searchOptions, true, embeddingProvider);
      // Each dimension's counts ignore its own selections, so its other values stay countable. For
      // example, with "Product/A;OS/Linux" selected, Product counts apply only OS/Linux, and OS
      // counts apply only Product/A.
      for (String f : facetsToDisplay) {
        // Facets from which the query will be created
        List<String> facetsToCalculate;
        if (selectedFacetsList.isEmpty()) {
          facetsToCalculate = new ArrayList<>();
        } else {
          // For each facet type, will calculate the documents count considering all selected facets
          // except the selected facets of this facet type(category)
          facetsToCalculate = new ArrayList<>(selectedFacetsList);
        }
        // Remove the selected facets of the current facet category  
        // so that only the selected facets of the other categories will apply to the search query
        categoryFacets = categoryToSelectedFacets.get(f);
        if (categoryFacets != null) {
          facetsToCalculate.removeAll(categoryFacets);
        }
        Query q = queryBuilder.addFacets(searchQuery, facetsToCalculate);

        FacetsCollector fc = searcher.search(q, new FacetsCollectorManager());
        // FacetResult is null if its dimension was not indexed as a facet.

        String[] taxonomyFiles = taxonomyDirFile.list();
        if (taxonomyFiles != null && taxonomyFiles.length > 0) {
          try (Directory taxonomyDir = FSDirectory.open(taxonomyDirFile.toPath());
              TaxonomyReader taxoReader = new DirectoryTaxonomyReader(taxonomyDir)) {
            FastTaxonomyFacetCounts taxonomyFacetCounts = new FastTaxonomyFacetCounts(taxoReader, facetsConfig, fc);
            // Top-level labels are stored as "dimension/label". Deeper levels are added by
            // getChildFacets.
            FacetResult facetResult = taxonomyFacetCounts.getAllChildren(f, new String[0]);

            if (facetResult != null) {
              // Iterate over label/count pairs
              for (LabelAndValue facetLabelValue  : facetResult.labelValues) {
                //Get the facet's label and value
                facetsToMatchingDocuments.put(
                    facetResult.dim + "/" + facetLabelValue.label,
                    facetLabelValue.value.intValue());
                // Recursive check to see if the current facets has child facets
                Map<String, Integer> childFacets = getChildFacets(
                    taxonomyFacetCounts, facetResult, facetLabelValue);
                facetsToMatchingDocuments.putAll(childFacets);
              }
            }
          }
        }
      }
    } finally {
      rwl.readLock().unlock();
    }
    return facetsToMatchingDocuments;
  }
  
  /**
   * Returns a Map containing the parents facets to the matching documents count.
   * The child facets are added recursively to the Map.
   * E.g. Product/WebHelp/InfoTypes to children facets
   * @param taxonomyFacetCounts 
   *   The facet counter.
   * @param parentFacetResult
   *   The parent facet result.
   * @param parentFacetLabelValue
   *   The parent facet label and value.
   * @return A {@link Map} that has as key the parent facet and as value its number of matching documents
   * @throws IOException
   */
  private static Map<String, Integer> getChildFacets(
      FastTaxonomyFacetCounts taxonomyFacetCounts,
      FacetResult parentFacetResult,
      LabelAndValue parentFacetLabelValue) throws IOException {
    // The child path is the parent's path plus the parent's label. For dimension "Product", path
    // [] and label "WebHelp", the children of ["WebHelp"] are read, and a child "InfoTypes" is
    // stored under "Product/WebHelp/InfoTypes". Recursion stops when getAllChildren returns null.
    List<String> parentPathsList =  new ArrayList<>(parentFacetResult.path.length + 1);
    Collections.addAll(parentPathsList, parentFacetResult.path);
    parentPathsList.add(parentFacetLabelValue.label);
    String[] parentPathsArray = parentPathsList.toArray(new String[0]);
    Map<String, Integer> facetsToMatchingDocuments = new HashMap<>();
    FacetResult childFacet = taxonomyFacetCounts.getAllChildren(parentFacetResult.dim, parentPathsArray);
    if (childFacet != null) {
      for (LabelAndValue childLabelValue : childFacet.labelValues) {
        String key = String.join("/", parentPathsArray);
        facetsToMatchingDocuments.put(
            parentFacetResult.dim + "/" + key + "/" + childLabelValue.label,
            childLabelValue.value.intValue());
        Map<String, Integer> childFacets = getChildFacets(
            taxonomyFacetCounts, childFacet, childLabelValue);
        facetsToMatchingDocuments.putAll(childFacets);
      }
    }
    return facetsToMatchingDocuments;
  }
  
  /**
   * Remove the stop words from the end of the completion.
   * 
   * @param completion
   * @param stopWords
   *          A list of stop words.
   */
  private void removeStopWordsFromEnd(ScoredCompletion completion, List<String> stopWords) {
    // Scans from the last token and stops at the first token that is not a stop word. For example,
    // [guide, to, the] with stop words "to" and "the" becomes [guide]. A completion made only of
    // stop words becomes empty and is later filtered out. The completion is changed in place.
    int finalLength = completion.getTokens().length;
    for(int i = completion.getTokens().length - 1; i >= 0; i--) {
      if(stopWords.contains(completion.getTokens()[i])) {
        finalLength = i;
      } else {
        break;
      }
    }
    completion.setTokens(Arrays.copyOf(completion.getTokens(), finalLength));
  }
  
  public void setSiteMapResources(Map<URL, Long> siteMapResources) {
    this.siteMapResources = siteMapResources;
  }
  
  /**
   * Content is sent as one flat list: for each document, one entry per embeddable field, in field
   * order. With 2 documents and 3 fields, entry 4 is the second document's second field. The
   * second loop reads the results back with a running index, so EMBEDDING_FIELDS must list the
   * same number of fields in the same order as EMBEDDABLE_FIELDS.
   */
  private void computeEmbeddings(List<Document> toEmbed) {
    List<String> contentList = new ArrayList<>();
    List<String> embeddableFields = FieldConstants.EMBEDDABLE_FIELDS;
    int size = embeddableFields.size();
    for(Document doc : toEmbed) {
      for(int i = 0; i < size; i++) {
        String name = embeddableFields.get(i);
        String val = doc.get(name);
        
        // && binds before ||. The placeholder is used for the text field of a "keywords" document,
        // or for any field that is missing or blank.
        if("text".equals(name) && "keywords".equals(doc.getField("__document_type__").stringValue()) ||
              val == null || val.trim().isEmpty()) {
          // embed <empty> to fill the current index in the arrays
          contentList.add("<empty>");
        } else {
          contentList.add(val);
        }
      }
    }
    List<?extends IEmbedding> embeddings = embeddingProvider.createEmbeddings(contentList);
    if(embeddings != null && !embeddings.isEmpty()) {
      int i = 0;
      for(Document doc : toEmbed) {
        for(String fieldName : FieldConstants.EMBEDDING_FIELDS) {
          // If the provider returns fewer vectors than entries, the remaining fields of the
          // remaining documents get no vector and are skipped.
          if(embeddings.size() > i) {
            float[] embedding = embeddings.get(i).getVector();
            
            if(embedding == null) {
              if(logger.isDebugEnabled()) {
                logger.debug("Null embedding for content:\n{}", contentList.get(i));
              }
            } else {
              doc.add(new KnnFloatVectorField(fieldName, embedding, VectorSimilarityFunction.DOT_PRODUCT));
            }
            
            // Semantic documents don't keep the text field.
            if("semantic".equals(doc.getField("__document_type__").stringValue())) {
              doc.removeField("text");
            }
            i++;
          }
        }
      }
    } else {
      logger.debug("The embeddings could not be computed! for the following docs: ");
      toEmbed.forEach(doc -> 
      logger.debug("DOC: " + doc.getField("__uri__")));
    }
  }
  
  /**
   * WebHelp post-processing : add embeddings to the given documents.
   */
  @Override
  protected void postProcessDocuments(Document[] docs) {
    if(embeddingProvider != null && embeddingProvider.isSemanticSearchEnabled()) {
      List<Document> toEmbed = new ArrayList<>();
      int estimatedTokenCountInCurrentBuffer = 0;
      for(Document doc : docs) {
        int estimation = BufferedEmbedder.getTokenNumberEstimations(doc);
        // Buffers documents until their estimated token total would pass 7500. The document that
        // crosses the limit is still added, and the buffer is embedded at once, so one request can
        // go over 7500. For example, with 7000 buffered and a document estimated at 800, the
        // request covers 7800 and the count restarts at 0.
        if(estimatedTokenCountInCurrentBuffer < 7500 && 
            (estimatedTokenCountInCurrentBuffer + estimation) <= 7500) {
          toEmbed.add(doc);
          estimatedTokenCountInCurrentBuffer += estimation;
        } else {
          toEmbed.add(doc);
          computeEmbeddings(toEmbed);
          
          estimatedTokenCountInCurrentBuffer = 0;
          toEmbed.clear();
        }
      }
      // Embeds whatever is left after the loop. This may be an empty list when the last document
      // flushed the buffer.
      computeEmbeddings(toEmbed);
    }
  }
  
  private Map<Integer, Document> getOriginalDocumentsForResults(
      IndexSearcher indexSearcher,
      IndexReader indexReader, 
      TopDocs topDocs, 
      int limit) throws IOException {

    logger.debug("Raw results: {}", topDocs.scoreDocs.length);
    
    List<ScoreDocResolved> list = new ArrayList<>();
    
    // Fragments are grouped by __uri__. Each file gets one entry whose score is the sum of its
    // fragments' scores. For example, fragments scoring 0.6 and 0.3 from the same file give 0.9.
    Map<String, ScoreDocResolved> fileToDocAndScore = new HashMap<>();
    // Collect the top N results, retrieve the best entries for each file.
    int k = 0;
    StoredFields storedFields = indexReader.storedFields();
    for (ScoreDoc scoreDoc : topDocs.scoreDocs) {
      Document doc = storedFields.document(scoreDoc.doc);
      String uri = doc.get("__uri__");
      
      ScoreDocResolved scoreDocResolved = fileToDocAndScore.get(uri);
      if(scoreDocResolved != null) {
        // Just add to the score of the first document
        scoreDocResolved.score += scoreDoc.score;
      } else {
        // Resolve the original document for search fragment.
        scoreDocResolved = new ScoreDocResolved();
        
        // The entry stands for the file's "keywords" document, not the fragment. A file without
        // one is not put in the map, so each of its fragments repeats this lookup and is dropped.
        TopDocs mainTopDoc = indexSearcher.search(getMainDocumentSearchQuery(uri), 1);
        if(mainTopDoc.scoreDocs.length > 0) {
          int docId = mainTopDoc.scoreDocs[0].doc;
          scoreDocResolved.doc = indexSearcher.storedFields().document(docId);
          scoreDocResolved.docId = docId;
          scoreDocResolved.score = scoreDoc.score;
          fileToDocAndScore.put(uri, scoreDocResolved);
          list.add(scoreDocResolved);
        } else {
          logger.debug("No main document could be found for uri: {}", uri);
        }
      }
      k++;  
    }
    
    logger.debug("Scanned {} fragments", k);
    
    // Only equal scores keep their scan order, because Collections.sort is stable.
    Collections.sort(list, new Comparator<ScoreDocResolved>() {
      @Override
      public int compare(ScoreDocResolved o1, ScoreDocResolved o2) {
        // Sorted in decreasing order.
        return Float.compare(o2.score, o1.score);
      }
    });

    // The LinkedHashMap keeps the sorted order for the caller. At most limit entries are kept.
    Map<Integer, Document> results = new LinkedHashMap<>();
    for (ScoreDocResolved scoreDocResolved : list) {
      results.put(scoreDocResolved.docId, scoreDocResolved.doc);
      if (results.size() >= limit) {
        break;
      }
    }
    
    return results;
  }
  
  private BooleanQuery getMainDocumentSearchQuery(String uri) {
    BooleanQuery.Builder compoundBuilder = new BooleanQuery.Builder();
    TermQuery termQuery = new TermQuery(new Term("__uri__", uri));
    compoundBuilder.add(termQuery, BooleanClause.Occur.MUST);

    // Only the main document of the resource, of type "keywords".
    TermQuery termQuery2 = new TermQuery(new Term("__document_type__", "keywords"));
    compoundBuilder.add(termQuery2, BooleanClause.Occur.MUST);
    
    return compoundBuilder.build();
  }
  
  private static String extractTitle(Document doc) {
    return doc.get("__xml_title__");
  }

  private static String extractFileNameForDisplay(Document doc) {
    String filename = new File(doc.get("__uri__")).getName();
    // Names longer than 25 characters are cut to 22 characters plus "...", so a 32-character name
    // is shown as 25 characters.
    if (filename.length() > 25) {
      filename = filename.substring(0, 22) + "...";
    }
    return filename;
  }

  static void display(Map<Integer, Document> documents) throws IOException {
    logger.debug("");
    for (Document doc : documents.values()) {
      String filename = extractFileNameForDisplay(doc);
      String subjectLines = extractTitle(doc);

      logger.debug("+------------------------------+------------------------------------------+");
      // The first line of the title shares the row with the file name. Each further line gets its
      // own row with a blank name column.
      logger.debug(String.format("| %-28s | %-40s |", filename, subjectLines.split("\n")[0]));
      for (int i = 1; i < subjectLines.split("\n").length; i++) {
        logger.debug(String.format("| %-28s | %-40s |", "", subjectLines.split("\n")[i]));
      }
    }
    logger.debug("+------------------------------+------------------------------------------+");
    logger.debug("");
  }
}
