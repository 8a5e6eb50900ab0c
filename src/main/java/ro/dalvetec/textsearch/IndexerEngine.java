package ro.dalvetec.textsearch;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.StopwordAnalyzerBase;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.facet.FacetField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexNotFoundException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MultiCollector;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopScoreDocCollector;
import org.apache.lucene.search.TotalHitCountCollector;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.search.spell.LuceneDictionary;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.NIOFSDirectory;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.BytesRefBuilder;
import org.apache.lucene.util.BytesRefIterator;

import ro.dalvetec.textsearch.analyzer.HyphenAwareCompoundWordAnalyzer;
import ro.dalvetec.textsearch.completion.CompletionEngineUtil;
import ro.dalvetec.textsearch.completion.CompletionOptions;
import ro.dalvetec.textsearch.completion.PhraseCompletionEngine;
import ro.dalvetec.textsearch.completion.ScoredCompletion;
import ro.dalvetec.textsearch.completion.WordCompletionEngine;
import ro.dalvetec.textsearch.fields.TextWithTermVectorsAndPositionsField;
import ro.dalvetec.textsearch.highlighter.HighlighterAndEncoder;
import ro.dalvetec.textsearch.io.TextSearchIOUtil;
import ro.dalvetec.textsearch.io.TextSearchURIUtil;
import ro.dalvetec.textsearch.props.Properties;
import ro.dalvetec.textsearch.props.PropertiesProvider;
import ro.dalvetec.textsearch.props.PropsInputSource;
import ro.dalvetec.textsearch.util.TextSearchEqualer;
import ro.dalvetec.textsearch.webhelp.converter.IContentConverter;
import ro.dalvetec.textsearch.webhelp.embeddings.IEmbeddingProvider;
import ro.dalvetec.textsearch.xml.XMLOptions;
import ro.dalvetec.textsearch.xml.XMLOptionsForTests;

/**
 * This class is responsible for indexing a collection of documents.
 * 
 *
 */
public class IndexerEngine {

  /**
   * The default indexing directory. 
   */
  protected static final File INDEX_DIR = new File("index");
  private static final Logger logger = LogManager.getLogger(IndexerEngine.class.getName());

  /**
   * Index search 
   */
  private IndexSearcher searcher;
  private DocumentFactory documentFactory;

  IndexerEngine() {
    this(INDEX_DIR);

  }

  protected IndexerEngine(File indexDirFile) {
    this(indexDirFile, new XMLOptionsForTests(), 
        new IndexingOptions(null, true, true, null, null, true, "UTF-8", -1, false, null));
  }

  private IOException indexProblem = null;
  private final Compatibility compatibility;

  protected IndexingOptions indexingOptions;
  private final XMLOptions xmlOptions;
  private Analyzer indexingAnalyzer;
  protected Analyzer searchingAnalyzer;

  /**
   * Element names and class tokens that XHTML documents do not index, read at indexing time.
   */
  protected List<String> tagsAndClassesToIgnore;

  /**
   * Writes take its write lock, after the engine's monitor; searches take its read lock.
   */
  protected ReentrantReadWriteLock rwl;

  /**
   * Computes the embeddings of the semantic search, may be <code>null</code>.
   */
  private final IEmbeddingProvider embeddingProvider;

  /**
   * The words of a chunk of text embedded for the semantic search.
   */
  private static final int SEMANTIC_CHUNK_WORDS = 100;

  private Directory indexDir;
  private File indexDirFile = null;

  /**
   * @param indexDirFile The directory of the index.
   * @param xmlOptions XML options.
   * @param indexingOptions The indexing options.
   */
  public IndexerEngine(File indexDirFile, XMLOptions xmlOptions, IndexingOptions indexingOptions) {
    this(indexDirFile, new Compatibility(indexDirFile), xmlOptions, indexingOptions);
  }

  /**
   * @param indexDirFile The directory of the index.
   * @param compatibility The compatibility options.
   * @param xmlOptions XML reader options.
   * @param indexingOptions Indexing options.
   */
  IndexerEngine(File indexDirFile, Compatibility compatibility, XMLOptions xmlOptions,
      IndexingOptions indexingOptions) {
    this(indexDirFile, compatibility, xmlOptions, indexingOptions, null);
  }

  /**
   * @param indexDirFile The directory of the index.
   * @param compatibility The compatibility options.
   * @param xmlOptions XML reader options.
   * @param indexingOptions Indexing options.
   * @param embeddingProvider Computes the embeddings of the semantic search, may be <code>null</code>.
   */
  protected IndexerEngine(File indexDirFile, Compatibility compatibility, XMLOptions xmlOptions,
      IndexingOptions indexingOptions, IEmbeddingProvider embeddingProvider) {
    this(indexDirFile, compatibility, xmlOptions, indexingOptions, new ReentrantReadWriteLock(), embeddingProvider);
  }

  /**
   * @param indexDirFile The directory of the index.
   * @param xmlOptions XML reader options.
   * @param indexingOptions Indexing options.
   * @param rwl The lock shared with other users of the index.
   * @param embeddingProvider Computes the embeddings of the semantic search, may be <code>null</code>.
   */
  protected IndexerEngine(File indexDirFile, XMLOptions xmlOptions, IndexingOptions indexingOptions,
      ReentrantReadWriteLock rwl, IEmbeddingProvider embeddingProvider) {
    this(indexDirFile, new Compatibility(indexDirFile), xmlOptions, indexingOptions, rwl, embeddingProvider);
  }

  private IndexerEngine(File indexDirFile, Compatibility compatibility, XMLOptions xmlOptions,
      IndexingOptions indexingOptions, ReentrantReadWriteLock rwl, IEmbeddingProvider embeddingProvider) {
    if (logger.isDebugEnabled()) {
      logger.debug("Building an indexer over " 
          + TextSearchURIUtil.filterPasswords(String.valueOf(indexDirFile)));
    }

    this.compatibility = compatibility;
    this.indexDirFile = indexDirFile;
    this.xmlOptions = xmlOptions;
    this.rwl = rwl;
    this.embeddingProvider = embeddingProvider;
    // An IOException here is already kept in indexProblem. The object still builds, but isValid
    // returns false and every later query throws until a change of options succeeds.
    try {
      setIndexingOptions(indexingOptions);
    } catch (IOException e) {
      // don't do anything
    }
  }

  /**
   * Set default indexing options.
   * @return <code>true</code> if the index is now empty - and reindexing
   * is required, <code>false</code> otherwise.
   * @throws IOException If there was an exception making the directory related stuff.
   */
  public boolean setIndexingOptions(IndexingOptions indexingOptions) throws IOException {
    boolean clearedIndex = false;
    // The index is touched only when the options change.
    if (!TextSearchEqualer.verifyEquals(this.indexingOptions, indexingOptions)) {
      // Assigned before the work below, so if that fails, a later call with the same options does
      // nothing and indexProblem stays set.
      this.indexingOptions = indexingOptions;
      try {
        // Close the index. 
        close(false);
        // Check the compatibility and possible clear the index.
        compatibility.handleCompatibility(indexingOptions);
        // Reopened because close(false) closed the previous directory.
        indexDir = new NIOFSDirectory(indexDirFile.toPath());
        documentFactory = new DocumentFactory(xmlOptions, indexingOptions);
        // No index after the compatibility check means the caller must reindex.
        clearedIndex = !hasData();
        // The new options took effect, so a problem of an earlier change no longer holds.
        indexProblem = null;
      } catch (IOException ex) {
        logger.error(ex, ex);
        indexProblem = ex;
        throw ex;
      }
      // Skipped when an IOException was thrown above.
      createAnalyzers();
    }
    return clearedIndex;
  }

  public boolean isValid() {
    return indexProblem == null;
  }

  /**
   * Documents more than SearchOptions.getMaximumHitsNumber, would be skipped
   * from search.
   */
  protected SearchResult search(Query q, Query highlightQuery, String queryTermsPattern,
      SearchOptions searchOptions) throws IOException, ParseException {
    IndexSearcher searcher = getSearcher();
    if (searcher == null) {
      throw new IOException("There is no index structure at: " + INDEX_DIR 
          + ". Make sure you build the index first.");
    }
    // With a threshold of 0 the top-docs collector only ranks up to the maximum hits. The
    // total-hit collector wrapped with it counts every match in the same pass.
    TopScoreDocCollector docsCollector = TopScoreDocCollector.create(
        searchOptions.getMaximumHitsNumber(), 0);
    TotalHitCountCollector hitsCollector = new TotalHitCountCollector();
    Collector collector = MultiCollector.wrap(docsCollector, hitsCollector);
    long t0, t1;
    t0 = System.currentTimeMillis();
    searcher.search(q, collector);
    t1 = System.currentTimeMillis();
    if (logger.isDebugEnabled()) {
      logger.debug("Search took: " + (t1-t0));
    }
    List<Integer> hits = preProcessScoredDocs(searcher, docsCollector.topDocs());

    List<Document> docs = new ArrayList<Document>(hits.size());

    // Map the retrieved documents to the org.apache.lucene.Document objects.
    for (int docId : hits) {
      docs.add(searcher.doc(docId));
    }

    SearchOptions.SearchScope scope = searchOptions.getSearchScope();
    SearchOptions.ReviewReturnStructureMode reviewReturnMode = searchOptions.getReviewReturnMode();
    if (scope == SearchOptions.SearchScope.IN_REVIEWS) {
      switch (reviewReturnMode) {
      case REVIEWS_ONLY:
        break;
      case MAIN_RESOURCES_ONLY:
        //Collect the files that contain matches.
        docs = getMainResourcesDocuments(docs);
        break;
      case INTERLEAVED:
        // Keeps the reviews in hit order for the scan below.
        LinkedHashSet<Document> reviewDocs = new LinkedHashSet<Document>(docs);
        // Main resources are walked backwards, so inserting after index i leaves the positions of
        // earlier entries unchanged. Example: [A, B] with review hits a1 and b1 becomes [A, a1, B,
        // b1].
        List<Document> resourcesDocuments = getMainResourcesDocuments(docs);

        // For each main resource insert in the reviews structure
        // the reviews documents found for that file.
        for (int i = resourcesDocuments.size() - 1; i >= 0; i--) {
          Document mainResource = resourcesDocuments.get(i);
          int pos = i + 1;
          Iterator<Document> reviewsIter = reviewDocs.iterator();
          while (reviewsIter.hasNext()) {
            Document review = reviewsIter.next();
            if (TextSearchEqualer.verifyEquals(review.get("__uri__"),
                mainResource.get("__uri__"))) {
              resourcesDocuments.add(pos++, review);
            }
          }
        }
        docs = resourcesDocuments;
        break;
      default:
        logger.error("Programming error.Should not get here", new Exception());
        break;
      }
    }
    SearchResult result = new SearchResult(docs.toArray(new Document[0]),
        hitsCollector.getTotalHits(), queryTermsPattern);
    if (searchOptions.isHighlighting() && highlightQuery != null) {
      HighlighterAndEncoder highlighter = getHighlighter(searchOptions);
      String[] titles = new String[docs.size()];
      String[] descriptions = new String[docs.size()];
      for (int i = 0; i < docs.size(); i++) {
        titles[i] = highlighter.highlight(highlightQuery, "__xml_title__", docs.get(i).get("__xml_title__"));
        descriptions[i] = highlighter.highlight(highlightQuery, "__xml_description__",
            docs.get(i).get("__xml_description__"));
      }
      result.setHighlights(titles, descriptions);
    }
    return result;
  }

  /**
   * @param indexSearcher The searcher that found the documents.
   * @param topDocs The best scored documents.
   * @return The ids of the documents to return, in order.
   */
  protected List<Integer> preProcessScoredDocs(IndexSearcher indexSearcher, TopDocs topDocs) {
    List<Integer> docIds = new ArrayList<Integer>(topDocs.scoreDocs.length);
    for (ScoreDoc scoreDoc : topDocs.scoreDocs) {
      docIds.add(scoreDoc.doc);
    }
    return docIds;
  }

  /**
   * Drops from the result, and deletes from the index, the documents whose local file has
   * vanished.
   * 
   * @param result The search result.
   * @throws IOException
   */
  protected synchronized void cleanupStaleDocuments(SearchResult result) throws IOException {
    Document[] documents = result.getDocuments();
    List<Document> docs = new ArrayList<Document>(documents.length);
    List<String> titles = new ArrayList<String>();
    List<String> descriptions = new ArrayList<String>();
    IndexWriter writer = null;
    int deleted = 0;
    rwl.writeLock().lock();
    try {
      for (int i = 0; i < documents.length; i++) {
        Document d = documents[i];
        String uri = d.get("__uri__");
        // Only the returned top hits are checked. Documents whose local file has vanished are
        // dropped from the result and deleted from the index here.
        if (exists(uri)) {
          docs.add(d);
          if (result.getHighlightedTitles() != null) {
            titles.add(result.getHighlightedTitles()[i]);
            descriptions.add(result.getHighlightedDescriptions()[i]);
          }
        } else {
          if (logger.isDebugEnabled()) {
            logger.debug("Document does not exist. Removing from index: " 
                + TextSearchURIUtil.filterPasswords(uri));
          }
          // The writer is opened only on the first stale hit.
          if (writer == null) {
            // To delete the terms for which the resource does not exists 
            writer = createIndexWriter();
          }
          writer.deleteDocuments(new Term("__uri__", uri));
          deleted++;
        }
      }
    } finally {
      try {
        // Closing the writer commits the deletions, also after an error. The searcher is dropped
        // so the next query opens a reader that sees them.
        if (writer != null) {
          closeIndexWriter(writer);
          // Close the old reader and open a new one for the modified index. 
          closeSearcher();
        }
      } finally {
        rwl.writeLock().unlock();
      }
    }
    if (deleted > 0) {
      // The total leaves out the stale documents deleted above.
      result.setDocuments(docs.toArray(new Document[0]));
      result.setTotalHits(result.getTotalHits() - deleted);
      if (result.getHighlightedTitles() != null) {
        result.setHighlights(titles.toArray(new String[0]), descriptions.toArray(new String[0]));
      }
    }
  }

  /**
   * Gives the result the searched words, analyzed.
   * 
   * @param text The search text.
   * @param result The search result.
   * @throws IOException
   */
  protected void addHighlightTokens(String text, SearchResult result) throws IOException {
    result.setCleanSearchQueryTokens(CompletionEngineUtil.tokenizeString(text, searchingAnalyzer));
  }

  /**
   * @param searchOptions The search options.
   * @return The highlighter of the search results.
   */
  protected HighlighterAndEncoder getHighlighter(SearchOptions searchOptions) {
    return new HighlighterAndEncoder(searchingAnalyzer, searchOptions);
  }

  private List<Document> getMainResourcesDocuments(List<Document> reviewDocs) throws IOException {
    List<Document> mainDocs = new ArrayList<Document>();
    // Keeps first-seen order and lists each URI once.
    Set<String> mainDocsUris = new LinkedHashSet<String>();
    for (Document d : reviewDocs) {
      String uri = d.get("__uri__");
      mainDocsUris.add(uri);
    }
    for (String uri : mainDocsUris) {
      mainDocs.add(getDocumentForURI(uri));
    }
    return mainDocs;
  }

  static boolean exists(String uri) {
    boolean exists = false;
    if (uri != null) {
      // Non-file URIs are never probed and always count as existing. Null and malformed file URIs
      // count as missing.
      if (!uri.startsWith("file:")) {
        exists = true;
      } else {
        try {
          exists = new File(new URI(uri).getPath()).exists();
        } catch (URISyntaxException e) {
          exists = false;
        }
      }
    }
    return exists;
  }


  /**
   * Index a file or, recursively, all the files of a directory.
   * @param directory The file or directory to index.
   * @throws IOException 
   * @throws URISyntaxException 
   * @throws ParseException 
   */
  public synchronized void index(File directory) throws IOException, ParseException, URISyntaxException { 
    rwl.writeLock().lock();
    try {
      IndexWriter writer = createIndexWriter();
      try {
        BytesRefBuilder tBytesRef = new BytesRefBuilder();
        indexDocs(writer, directory, getSearcher(), tBytesRef);
      } finally {
        // Closes the reader, so the next getSearcher opens one that sees the new documents.
        closeSearcher();
        closeIndexWriter(writer);
      }
    } finally {
      rwl.writeLock().unlock();
    }
  }

  private void closeIndexWriter(IndexWriter writer) throws IOException {
    if (logger.isDebugEnabled()) {
      logger.debug("Now closing the writer.");
    }
    writer.close();
    if (logger.isDebugEnabled()) {
      logger.debug("Writer closed normally.");
    }
  }

  /**
   * @return get all xml roots indexed in the index.
   * @throws IOException
   */
  public String[] getAllRootNames() throws IOException {
    ArrayList<String> names = new ArrayList<String>();
    IndexSearcher searcher =  getSearcher();
    if (searcher != null) {
      // Enumerates the distinct terms of the field in the current reader, one per root name.
      LuceneDictionary dict = new LuceneDictionary(searcher.getIndexReader(), "__xml_root__");
      BytesRefIterator wordsIterator = dict.getEntryIterator();
      BytesRef word = wordsIterator.next();
      while (word != null) {
        String wordStr = word.utf8ToString();
        names.add(wordStr);
        word = wordsIterator.next();
      }
      Collections.sort(names);
    }
    return names.toArray(new String[0]);
  }

  protected IndexSearcher getSearcher() throws IOException {
    if (indexProblem != null) {
      throw new IOException("Cannot execute query. " 
          + "The index had a problem when it was created: " + indexProblem, indexProblem);
    }
    // Cached. The reader sees the index as it was when opened, until closeSearcher drops it.
    if (searcher == null) {
      try {
        IndexReader reader = DirectoryReader.open(indexDir);
        searcher = new IndexSearcher(reader);
      } catch (IndexNotFoundException ex) {
        // The index does not exists or it is just empty.
        if (logger.isDebugEnabled()) {
          logger.debug("No index found.");
        }
        // No index yet; callers treat null as an empty result.
        searcher = null;
      }
    }
    return searcher;
  }

  /**
   * @param writer
   * @param file
   * @throws IOException
   * @throws ParseException 
   * @throws URISyntaxException 
   */
  private void indexDocs(IndexWriter writer, 
      File file,
      IndexSearcher searcher, BytesRefBuilder tBytesRef) 
          throws IOException, ParseException, URISyntaxException {
    // Hidden directories are skipped together with everything beneath them.
    if (!file.isHidden()) {
      if (file.isDirectory()) {
        File[] files = file.listFiles();
        // listFiles returns null on an I/O error or when access is denied.
        if (files != null) {
          for (int i = 0; i < files.length; i++) {
            indexDocs(writer, files[i], searcher, tBytesRef);
          }
        }
      } else {
        // The canonical path gives one URI key per file, whatever path reached it.
        indexURL(writer, file.getCanonicalFile().toURI().toURL(), searcher, tBytesRef ,null, null, null);
      }
    }
  }

  Map<IndexingResult, Integer> index(Iterator<URL> resources)
      throws IOException, CannotIndexLargeFileException {
    return index(resources, null);
  }

  public synchronized Map<IndexingResult, Integer> index(Iterator<URL> resources, PropertiesProvider props)
      throws IOException, CannotIndexLargeFileException {
    return index(resources, props, null, null);
  }

  /**
   * Indexes the resources.
   * 
   * @param resources The resources.
   * @param props The properties of the resources, may be <code>null</code>.
   * @param errorHandler Told of each resource that fails, may be <code>null</code>: the first
   * failure then stops the batch.
   * @param contentConverter Turns the resources that no document creator reads into text, may be
   * <code>null</code>.
   * @return How many resources were updated and skipped.
   * @throws IOException
   */
  public synchronized Map<IndexingResult, Integer> index(Iterator<URL> resources, PropertiesProvider props,
      ErrorHandler errorHandler, IContentConverter contentConverter) throws IOException {

    Map<IndexingResult, Integer> statistics = new HashMap<IndexingResult, Integer>();

    rwl.writeLock().lock();
    try {
      IndexWriter writer = createIndexWriter();
      IndexSearcher searcher = getSearcher();
      // Only UPDATED and SKIPPED are pre-seeded; indexURL returns only these two values.
      statistics.put(IndexingResult.UPDATED, 0);
      statistics.put(IndexingResult.SKIPPED, 0);
      BytesRefBuilder tBytesRef = new BytesRefBuilder();
      try {
        // closeRequest lets close() on another thread stop the batch between URLs.
        while (resources.hasNext() && !closeRequest()) {
          URL url = resources.next();
          try {
            IndexingResult ir = indexURL(writer, url, searcher, tBytesRef , props, errorHandler, contentConverter);
            int currentValue = statistics.get(ir) + 1;
            statistics.put(ir, currentValue);
          } catch (URISyntaxException uex) {
            // Failing to index one URL should not fail the whole process.
            logger.warn("Cannot convert URL to uri " + url, uex);
          } catch (IOException | RuntimeException ex) {
            if (errorHandler == null) {
              throw ex;
            }
            errorHandler.handleError(url, ex);
          }
        }
      } finally {
        // The searcher was opened before the batch and is stale. Closing the writer commits the
        // batch.
        closeSearcher();
        closeIndexWriter(writer);
      }
    } finally {
      rwl.writeLock().unlock();
    }
    return statistics;
  }

  private boolean closeRequest() {
    return closingFlag.get() > 0;
  }

  private synchronized IndexWriter createIndexWriter() throws IOException {
    // Analyzers are rebuilt from the current options for every writer.
    createAnalyzers();
    documentFactory.setTagsAndClassesToIgnore(tagsAndClassesToIgnore);
    IndexWriterConfig config = new IndexWriterConfig(indexingAnalyzer);
    IndexWriter writer = new IndexWriter(indexDir, config);
    // Weak references let close() reach writers that are still open without keeping dropped ones
    // alive.
    indexWriterList.add(new WeakReference<IndexWriter>(writer));
    return writer;
  }

  private static final LangToAnalyzer langToAnalyzer = new LangToAnalyzer();
  private Analyzer createAnalyzer(String lang, List<String> stopWords, boolean breakCompoundWords) {
    Analyzer analyzer;
    // Null or English, and languages the table cannot build, use the hyphen-aware analyzer.
    if (lang == null || "en".equals(lang)) {
      analyzer = createHyphenAwareAnalyzer(stopWords, breakCompoundWords);
    } else {
      analyzer = langToAnalyzer.buildAnalyzer(lang, stopWords);
      if (analyzer == null) {
        // fall back on hyphen aware analyzer.
        analyzer = createHyphenAwareAnalyzer(stopWords, breakCompoundWords);
      }
    }
    return analyzer;
  }

  /**
   * @return an analyzer that will take care about the hyphenated
   * tokens when searching.
   */
  private Analyzer createHyphenAwareAnalyzer(List<String> stopWords, boolean breakCompoundWords) {
    HyphenAwareCompoundWordAnalyzer analyzer;
    if (stopWords != null) {
      analyzer =
          new HyphenAwareCompoundWordAnalyzer(breakCompoundWords,
              new CharArraySet(stopWords, true));
    } else {
      analyzer = new HyphenAwareCompoundWordAnalyzer(breakCompoundWords);
    }
    return analyzer;
  }

  private void createAnalyzers() {
    // Compound words are split only when indexing; the search analyzer keeps them whole.
    indexingAnalyzer = createAnalyzer(indexingOptions.getLang(), indexingOptions.getStopWords(), true);
    searchingAnalyzer = createAnalyzer(indexingOptions.getLang(), indexingOptions.getStopWords(), false);
  }

  private List<WeakReference<IndexWriter>> indexWriterList = new ArrayList<WeakReference<IndexWriter>>(2);

  /**
   * Various indexing results.
   */
  public enum  IndexingResult {
    SKIPPED,
    UPDATED,
    SKIPPED_CONTENT_ERROR,
  }

  private IndexingResult indexURL(IndexWriter writer, 
      URL url,
      IndexSearcher searcher, BytesRefBuilder tBytesRef,
      PropertiesProvider propsProvider, ErrorHandler errorHandler, IContentConverter contentConverter) 
          throws IOException, URISyntaxException, CannotIndexLargeFileException {

    IndexingResult ir = null;

    if (logger.isDebugEnabled()) {
      logger.debug("Indexing URL " + TextSearchURIUtil.filterPasswords(String.valueOf(url)) );
    }
    URI uri = url.toURI();
    String uriStr = uri.toString();
    URI uriNoUI;
    String uriStrNoUI;
    // Credentials are stripped from the key stored in the index. The full uriStr is still used as
    // the parser's system id, so fetching keeps them.
    if(uri.getRawUserInfo() != null) {
      uriNoUI = filterUserAndPassword(uri);
      uriStrNoUI = uriNoUI.toString();
    } else {
      uriNoUI = uri;
      uriStrNoUI = uriStr;
    }
    // Any scheme other than file, including none, counts as remote.
    boolean isRemoteFile = !"file".equals(uri.getScheme());

    URLConnection connection = null;
    try {
      Properties props = propsProvider != null ? propsProvider.getProperties(url) : null;
      connection = openConnection(url);
      long lastModified = 0;
      long contentLength = 0;

      // && binds tighter than ||. Local files always read their time and size. Remote ones read
      // them only when both content and remote-content indexing apply; otherwise both stay 0.
      if (!isRemoteFile
          || isIndexingContent(indexingOptions, props) && isIndexingRemoteContent(indexingOptions, props)) {
        lastModified = getLastModified(url, uri, connection);
        contentLength = getContentLength(url, uri, connection);
      }

      //Will not index the remote file if the indexing is not allowed. Also
      //will not index the local hidden files.
      boolean isHidden = false;
      if (!isRemoteFile) {
        File f = TextSearchIOUtil.fileFromURI(uri);
        // Hidden local files are skipped like huge ones.
        isHidden = f.isHidden();
      }

      // Remote lengths come from an int and are -1 when unknown, so only a local file can reach
      // this limit.
      if (isHidden || contentLength >= Integer.MAX_VALUE) {
        // Huge files and hidden files are not indexed.
        ir = IndexingResult.SKIPPED;
      } else {
        boolean addInReusableMeta = false;
        boolean removeFromReusableMeta = false;
        boolean alreadyInIndex = false;
        if (searcher != null) {
          // One builder is reused for every URL of a batch, so no new buffer is allocated per URI.
          tBytesRef.copyChars(uriStrNoUI);
          TotalHitCountCollector collector = new TotalHitCountCollector();
          // Test the uri and check if the file was previously indexed based on the
          // checking option.

          BooleanQuery.Builder bq = new BooleanQuery.Builder();
          // This term shares tBytesRef's bytes without copying. That works only because the search
          // runs before the builder is refilled.
          bq.add(new TermQuery(new Term("__uri__", tBytesRef.get())), BooleanClause.Occur.MUST);
          // A point range with equal bounds is an exact match on the modification time. It is
          // needed because __modified__ is indexed as a LongPoint, which a TermQuery cannot match.
          // Any change of time makes the resource count as not yet indexed.
          bq.add(LongPoint.newRangeQuery("__modified__", lastModified, lastModified), BooleanClause.Occur.MUST);
          Object isReusableTopicValue = props != null ? props.getProperty("__reusable__") : null;
          // A missing property gives String.valueOf(null), which is "null", so false. Only a value
          // whose text is "true", in any case, gives true.
          Boolean isReusable = Boolean.valueOf(String.valueOf(isReusableTopicValue));
          if (logger.isDebugEnabled()) {
            logger.debug("Is reusable topic: " + isReusable);
          }
          // For reusable topics the match must also carry __reusable__=true, so a copy indexed
          // earlier as non-reusable gets indexed again.
          if (isReusable) {
            bq.add(new TermQuery(new Term("__reusable__", isReusable.toString())), BooleanClause.Occur.MUST);
          }
          searcher.search(bq.build(), collector);

          alreadyInIndex = collector.getTotalHits() > 0;

          if (!isReusable) {
            // The URI term of this delete query takes a deep copy of the shared builder bytes,
            // because the writer buffers delete terms until it flushes, while tBytesRef is
            // refilled for the next URL. The wildcard clause matches any document that has a
            // __reusable__ term.
            BooleanQuery.Builder drop = new BooleanQuery.Builder();
            // There can be at most a single reusable document per URI.
            // So delete all the __uri__ same with our input URI 
            // that were reusable topics - documents having some dynamic field starting
            // with the prefix '__reusable__'.
            drop.add(new TermQuery(new Term("__uri__", BytesRef.deepCopyOf(tBytesRef.get()))), BooleanClause.Occur.MUST);
            drop.add(new WildcardQuery(new Term("__reusable__", "*")), BooleanClause.Occur.MUST);
            if (logger.isDebugEnabled()) {
              logger.debug("Delete all documens identified by " + drop);
            }
            boolean before = writer.hasDeletions();
            writer.deleteDocuments(drop.build());
            boolean after = writer.hasDeletions();
            // hasDeletions reports on the whole writer, so deletions buffered for earlier URLs in
            // the same batch also make this true, not only ones matched by the query above.
            removeFromReusableMeta = before || after;
            if (removeFromReusableMeta) {
              updateReusableTopicsMeta(searcher, writer, uriStrNoUI, false);
            }
          } else {
            // A new or changed reusable topic gets a meta document.
            addInReusableMeta = !alreadyInIndex;
          }
        } else {
          // no searcher
          Object isReusableTopicValue = props != null ? props.getProperty("__reusable__") : null;
          addInReusableMeta = Boolean.valueOf(String.valueOf(isReusableTopicValue));
        }
        if (alreadyInIndex) {
          if (logger.isDebugEnabled()) {
            logger.debug("Skipped \t"+TextSearchURIUtil.filterPasswords(String.valueOf(url)) + ",  is already in index.");
          }
          ir = IndexingResult.SKIPPED;
        } else {
          InputStream inputStream = null;
          try {
            Document[] docs = null;
            // Content is parsed when the options or the reusable flag allow it, and remote
            // resources also need the remote option. Otherwise only the meta fields are indexed.
            boolean indexContent = isIndexingContent(indexingOptions, props);
            if(indexContent && isRemoteFile) {
              indexContent = isIndexingRemoteContent(indexingOptions, props);
            }
            boolean addToIndex = true;
            if (indexContent) {
              PropsInputSource source = new PropsInputSource(props);
              try {
                inputStream = getInputStream(url, uri, connection);
                source.setByteStream(inputStream);
                source.setSystemId(uriStr);
                try {
                  if (contentConverter != null && !documentFactory.isIgnored(uriStr)
                      && documentFactory.getDocumentCreator(uriStr, props) == null) {
                    // No creator reads this resource, so it is indexed as the text it converts to.
                    source.setCharacterStream(new StringReader(contentConverter.convertToText(url, inputStream)));
                    docs = new Document[]{documentFactory.buildPlainTextDocumentFor(source)};
                  } else {
                    // On a parse error the resource falls back to one plain-text document.
                    docs = documentFactory.buildDocumentsFor(source, contentLength);
                  }
                } catch (DocumentCreator.ParseException e) {
                  logger.debug("Got exception when parsing " + e, e);
                  try {
                    // The failed parse has consumed the first stream, so the connection is
                    // reopened to give the plain-text reader a fresh one. If this also fails, docs
                    // stays null.
                    inputStream.close();
                    closeConnection(connection);
                    connection = openConnection(url);
                    inputStream = getInputStream(url, uri, connection);
                    source.setByteStream(inputStream);
                    docs = new Document[]{documentFactory.buildPlainTextDocumentFor(source)};
                  } catch (IOException ex) {
                    // The resource that cannot be opened as text.
                    // Maybe a PDF or something we do not know to read it as text.
                    // It cannot be opened in any form, so skip it from indexing.
                    if (logger.isDebugEnabled()) {
                      logger.debug("Could not parse as text " + TextSearchURIUtil.filterPasswords(String.valueOf(uri)) 
                          + " due to  " + ex, ex);
                    }
                  }
                }
              } catch (IOException ex) {
                // The resource cannot be opened anymore.
                // Might have been deleted between we found it and we started parsing it.
                // Skip it from indexing.
                if (logger.isDebugEnabled()) {
                  logger.debug("The resource " 
                      + TextSearchURIUtil.filterPasswords(String.valueOf(uri)) + " cannot be opened due to: " + ex);
                }
                if (errorHandler != null) {
                  errorHandler.handleError(url, ex);
                }
                // Remote resources that cannot be opened are still indexed with an empty document,
                // so their URI stays findable.
                if (!isRemoteFile) {
                  // no point it trying to index local files that cannot be opened.
                  addToIndex = false;
                }
              }
            }
            if (addToIndex) {
              // A null docs means nothing could be parsed. An empty document still gets the meta
              // fields, so the URI and its time are recorded and the next run with the same time
              // skips it.
              if (docs == null) {
                // This file cannot be opened - like an inexisting local file or
                // the connection could not be opened.
                docs = new Document[]{new Document()};
              }
              Term updateTerm = new Term("__uri__", uriStrNoUI);
              // Every document with this URI is removed before the new set is added, including
              // earlier parts and marker documents that share __uri__.
              writer.deleteDocuments(updateTerm);
              boolean isMainDocument = docs[0].get("__review_type__") == null;
              if (isMainDocument && generatesCompletionFields()) {
                addCompletionFields(docs[0]);
              }
              if (isMainDocument && createFacetsCollector()) {
                addFacetFields(docs[0], props);
              }
              if (embeddingProvider != null && embeddingProvider.isSemanticSearchEnabled()) {
                docs = addSemanticDocuments(docs);
              }
              boolean uriContainsReview = false; 
              for (Document doc: docs) {
                // A single review-typed part makes the whole URI count as containing reviews.
                uriContainsReview = uriContainsReview ||  (doc.get("__review_type__") != null);
                addMeta(lastModified, uriNoUI, uriStrNoUI, doc, props);
              }
              postProcessDocuments(docs);
              for (Document doc: docs) {
                if (logger.isDebugEnabled()) {
                  logger.debug("Updated \t" + uriStrNoUI + " " + doc);
                }
                writer.addDocument(createFacetsCollector() ? addFacetsToDocumentAndTaxonomy(doc) : doc);
              }
              // The markers went with the resource's other documents in the update above, so they
              // are added anew as if there were no index: the searcher, opened before this batch,
              // still sees the old ones.
              addReviewMeta(null, writer, uriStrNoUI, uriContainsReview);
              if (logger.isDebugEnabled()) {
                logger.debug("addInReusableMeta " + addInReusableMeta);
                logger.debug("removeFromReusableMeta " + removeFromReusableMeta);
              }
              if (addInReusableMeta || removeFromReusableMeta) {
                updateReusableTopicsMeta(null, writer, uriStrNoUI, addInReusableMeta);
              }
              ir = IndexingResult.UPDATED; 
            } else {
              ir = IndexingResult.SKIPPED;
            }
          } catch (OutOfMemoryError ex) {
            if (logger.isDebugEnabled()) {
              logger.debug("File too large to index: " + TextSearchURIUtil.filterPasswords(uriStrNoUI), ex);
            }
            throw new CannotIndexLargeFileException(uriStrNoUI);
          } finally {
            if (inputStream !=null) {  
              inputStream.close();
            }
          }
        }
      }
    } finally {
      closeConnection(connection);
    }
    return ir;
  }

  /**
   * Keeps at most one marker document (__review_uri__=true) per resource that has reviews, and
   * removes it once the resource has none.
   */
  private void addReviewMeta(IndexSearcher searcher, IndexWriter writer,
      String resourceURL, boolean uriContainsReview) throws IOException {
    if (logger.isDebugEnabled()) {
      logger.debug("Update review meta: " + TextSearchURIUtil.filterPasswords(resourceURL) + ", contains review" + uriContainsReview);
    }
    Document document = null;
    if (searcher != null) {
      BooleanQuery.Builder bq = new BooleanQuery.Builder();
      // First clause
      bq.add(new TermQuery(new Term("__review_uri__", "true")), BooleanClause.Occur.MUST);
      // Second clause
      bq.add(new TermQuery(new Term("__uri__", resourceURL)), BooleanClause.Occur.MUST);
      // One hit is enough to know the marker exists.
      TopScoreDocCollector docsCollector = TopScoreDocCollector.create(1, 0);
      BooleanQuery booleanQuery = bq.build();
      searcher.search(booleanQuery, docsCollector);
      ScoreDoc[] hits = docsCollector.topDocs().scoreDocs;
      if (hits.length > 0) {
        document = searcher.doc(hits[0].doc);
      }
      if (document != null) {
        // We have previous added it.
        if (uriContainsReview) {
          // Already there ? 
          if (logger.isDebugEnabled()) {
            logger.info("Already present in the index");
          }
        } else {
          // Remove the document - it is not a review
          writer.deleteDocuments(booleanQuery);
        }
      } else {
        // There is no previous document
        if (uriContainsReview) {
          // But we must add it because it is a review.
          Document newDocument = new Document();
          newDocument.add(new StringField("__review_uri__", "true",  Field.Store.YES));
          newDocument.add(new StringField("__uri__", resourceURL, Field.Store.YES));
          writer.addDocument(newDocument);
        }
      }
    } else {
      // No searcher.
      if (uriContainsReview) {
        // We must add it because it is a review, but this is the first time searching.
        Document newDocument = new Document();
        newDocument.add(new StringField("__review_uri__", "true",  Field.Store.YES));
        newDocument.add(new StringField("__uri__", resourceURL, Field.Store.YES));
        writer.addDocument(newDocument);
      }
    }
  }

  /**
   * Keeps one reusable-topic marker per URI. __reusable_topic__ is indexed but not stored, so it
   * can only be searched. __topic_uri__ is stored for getIndexedReusableTopics, and __uri__ makes
   * the marker go with the resource's other documents when they are deleted by URI.
   */
  private void updateReusableTopicsMeta(IndexSearcher searcher, IndexWriter writer,
      String resourceURL, boolean addInReusableMeta) throws IOException {
    if (logger.isDebugEnabled()) {
      logger.debug("Update meta: " + TextSearchURIUtil.filterPasswords(resourceURL) + " add it " + addInReusableMeta);
    }
    Document document = null;
    if (searcher != null) {
      BooleanQuery.Builder bq = new BooleanQuery.Builder();
      // First clause
      bq.add(new TermQuery(new Term("__reusable_topic__", "true")), BooleanClause.Occur.MUST);
      // Second clause
      bq.add(new TermQuery(new Term("__topic_uri__", resourceURL)), BooleanClause.Occur.MUST);
      TopScoreDocCollector docsCollector = TopScoreDocCollector.create(1, 0);
      BooleanQuery booleanQuery = bq.build();
      searcher.search(booleanQuery, docsCollector);
      ScoreDoc[] hits = docsCollector.topDocs().scoreDocs;
      if (hits.length > 0) {
        document = searcher.doc(hits[0].doc);
      }
      if (document != null) {
        // We have previous added it.
        if (addInReusableMeta) {
          // Already there ? 
          if (logger.isDebugEnabled()) {
            logger.info("Already present in the index");
          }
        } else {
          // Remove the document - it is not a reusable topic
          writer.deleteDocuments(booleanQuery);
        }
      } else {
        // There is no previous document
        if (addInReusableMeta) {
          // But we must add it because it is a reusable topic.
          Document newDocument = new Document();
          newDocument.add(new StringField("__reusable_topic__", "true",  Field.Store.NO));
          newDocument.add(new StringField("__topic_uri__", resourceURL, Field.Store.YES));
          newDocument.add(new StringField("__uri__", resourceURL, Field.Store.YES));
          writer.addDocument(newDocument);
        }
      }
    } else {
      // No searcher.
      if (addInReusableMeta) {
        // We must add it because it is a reusable topic, but this is the first time searching.
        Document newDocument = new Document();
        newDocument.add(new StringField("__reusable_topic__", "true",  Field.Store.NO));
        newDocument.add(new StringField("__topic_uri__", resourceURL, Field.Store.YES));
        newDocument.add(new StringField("__uri__", resourceURL, Field.Store.YES));
        writer.addDocument(newDocument);
      }
    }
  }

  /**
   * @return the set of reusable topics uris in the index.
   * @throws IOException indexing problems.
   */
  public Set<String> getIndexedReusableTopics() throws IOException {
    BooleanQuery.Builder bq = new BooleanQuery.Builder();
    // First clause
    bq.add(new TermQuery(new Term("__reusable_topic__", "true")), BooleanClause.Occur.MUST);
    HashSet<String> uris = new HashSet<String>();
    IndexSearcher searcher = getSearcher();
    if (searcher != null) {
      // Integer.MAX_VALUE asks for every matching document.
      TopDocs hits = searcher.search(bq.build(), Integer.MAX_VALUE);
      for (int i = 0; i < hits.totalHits.value; i++) {
        int docID = hits.scoreDocs[i].doc;
        Document doc = searcher.doc(docID);
        String stringValue = doc.getField("__topic_uri__").stringValue();
        uris.add(stringValue);
      }
    }
    return uris;
  }

  /**
   * Indexing or not content parsing.
   * @param options IndexingOptions
   * @param props property object used to interpret requestStatus
   *              in a reusable topic context.
   * @return using or not the indexing of the content.
   */
  private static boolean isIndexingContent(IndexingOptions options, Properties props) {
    // Only a Boolean TRUE property counts here. A String "true" does not, unlike the check in
    // indexURL.
    return options.isIndexingContent() 
        || (props != null 
        && Boolean.TRUE.equals(props.getProperty("__reusable__")));

  }

  /**
   * Getting remote content parsing.
   * @param options IndexingOptions
   * @param urlProps property object used to interpret requestStatus
   *                 in a reusable topic context.
   * @return <code>true</code> if remote content parsing is allowed.
   */
  private static boolean isIndexingRemoteContent(IndexingOptions options, Properties urlProps) {
    return options.isIndexingRemoteContent() 
        || (urlProps != null 
        && Boolean.TRUE.equals(urlProps.getProperty("__reusable__")));
  }

  /**
   * Cleanup helper after parsing the stream.
   * @param connection The URL connection.
   */
  protected void closeConnection(URLConnection connection) {
    // Only HTTP connections are disconnected here; other connections are released by closing their
    // stream.
    if (connection instanceof HttpURLConnection) {
      ((HttpURLConnection) connection).disconnect();
    }
  }

  /** 
   * Open an URL connection.
   *
   * @param url The given URL.
   * @return The URL connection.
   * @throws IOException
   */
  protected URLConnection openConnection(URL url) throws IOException {
    return url.openConnection();
  }

  protected long getContentLength(URL url, URI uri, URLConnection connection) {
    long contentLength;
    String protocol = url.getProtocol();
    if ("file".equals(protocol)) {
      contentLength = TextSearchIOUtil.fileFromURI(uri).length();
    } else {
      // An int, -1 when the server sends no length.
      contentLength = connection.getContentLength();
    }
    if (logger.isDebugEnabled()) {
      logger.debug("Content length for " 
          + TextSearchURIUtil.filterPasswords(String.valueOf(url)) + " is " + contentLength);
    }
    return contentLength;
  }

  static URI filterUserAndPassword(URI uri) throws URISyntaxException {
    String uriStr = uri.toString();
    uriStr = uriStr.replaceAll("^" + uri.getScheme() + "://(.*?)@", uri.getScheme() + "://");
    return new URI(uriStr);
  }

  /**
   * Add the meta fields.
   * @param lastModified
   * @param uri
   * @param doc
   * @throws URISyntaxException
   */
  private void addMeta(
      long lastModified,
      URI uri,
      String uriStr, 
      Document doc,
      Properties props
      ) throws URISyntaxException {
    // URI the initial content of the unique id field.
    doc.add(new StringField("__uri__", uriStr, Field.Store.YES));
    // LWRCASE_URI the content of the unique id field, but lowercase
    // for insensitive search
    String searchURIStr = TextSearchURIUtil.uncorrect(uri,false).toLowerCase();
    // Lower-case copies of the URI and of the file name serve case-insensitive matching.
    doc.add(new StringField("__lc_uri__", searchURIStr, Field.Store.YES));      
    // A non tokenized often file name useful in searching and sorting 
    // on a file name
    boolean removeAnchors = !"file".equals(uri.getScheme());
    String fileName = TextSearchIOUtil.extractFileName(uriStr, removeAnchors);
    doc.add(new StringField("__file_name__", fileName, Field.Store.YES));
    String searchFileName = TextSearchIOUtil.extractFileName(searchURIStr,removeAnchors);
    doc.add(new StringField("__lc_file_name__", searchFileName, Field.Store.YES));  

    // Date modified.
    doc.add(new LongPoint("__modified__", lastModified));
    // The same name holds a LongPoint for the exact-time query in indexURL and a stored copy to
    // read back. A LongPoint alone is not stored.
    doc.add(new StoredField("__modified__", lastModified));

    // The "<NULL>" marker lets a TermQuery select main documents, since a missing field cannot be
    // matched. getDocumentForURI and getReviewDocuments depend on it.
    if (doc.get("__review_type__") == null) {

      doc.add(new StringField("__review_type__","<NULL>",Field.Store.YES));
    }
  }

  private final long getLastModified(URL url, URI uri, URLConnection connection) {
    long lastModified;
    String protocol = url.getProtocol();
    if ("file".equals(protocol)) {
      lastModified = TextSearchIOUtil.fileFromURI(uri).lastModified();
    } else {
      // 0 when the server reports no time.
      lastModified = connection.getLastModified();
    }
    if (logger.isDebugEnabled()) {
      logger.debug("Last modified for " 
          + TextSearchURIUtil.filterPasswords(String.valueOf(url)) + " is " + lastModified);
    }
    return lastModified;
  }

  private final InputStream getInputStream(URL url, URI uri, URLConnection connection) throws IOException {
    InputStream is;
    String protocol = url.getProtocol();
    if ("file".equals(protocol)) {
      is = new FileInputStream(TextSearchIOUtil.fileFromURI(uri));
    } else {
      is = connection.getInputStream();
    }
    return is;
  }

  public synchronized void clearIndex() throws IOException {
    // Closed first so no writer or reader holds the files being deleted.
    close();
    TextSearchIOUtil.deleteDir(indexDirFile);
    // The compatibility marker is not rewritten here; initIndex does that.
    indexDir = new NIOFSDirectory(indexDirFile.toPath());
  }

  /**
   * Deletes everything and creates an empty index.
   * @throws IOException
   */
  public void initIndex() throws IOException {
    clearIndex();
    compatibility.writeCompatibilityMarker(indexingOptions);
  }

  private static IndexerEngine instance;

  /**
   * @return The instance to the indexer engine- unique.
   * @throws IOException 
   */
  public synchronized static IndexerEngine getInstance() throws IOException {
    // Uses the relative "index" directory with the test XML options and default indexing options.
    if (instance == null) {
      instance = new IndexerEngine();
    }
    return instance;
  }

  SearchResult search(String text, SearchOptions.SearchScope searchScope, boolean exactSearch)
      throws ParseException, IOException{
    return search(text, new SearchOptions(searchScope, SearchOptions.DefaultJoinOperator.AND, exactSearch));
  }

  public SearchResult search(String text, SearchOptions searchOptions)
      throws ParseException, IOException{
    SearchResult result = null;
    rwl.readLock().lock();
    try {
      SearchQueryBuilder qb = new SearchQueryBuilder(searchingAnalyzer, text, searchOptions, true);
      result = search(qb.getQuery(), qb.getQuery(), qb.getTermMatchingPattern(), searchOptions);
    } catch (IndexSearcher.TooManyClauses ex) {
      SearchQueryBuilder qb = new SearchQueryBuilder(searchingAnalyzer, text, searchOptions, false);
      result = search(qb.getQuery(), qb.getQuery(), qb.getTermMatchingPattern(), searchOptions);
    } finally {
      rwl.readLock().unlock();
    }
    cleanupStaleDocuments(result);
    if (searchOptions.isHighlighting()) {
      addHighlightTokens(text, result);
    }
    return result; 
  }

  /**
   * Completes the text before the cursor: phrase completions from the indexed phrases that
   * follow it, then word completions of the whole text, lower-cased, from the indexed words.
   * 
   * @param prefix The text before the cursor.
   * @param completionOptions The completion options.
   * @return The completions, filtered by {@link #filterCompletions(List, List)}.
   * @throws IOException
   */
  public List<ScoredCompletion> getCompletions(String prefix, CompletionOptions completionOptions)
      throws IOException {
    List<ScoredCompletion> completions = new ArrayList<ScoredCompletion>();
    rwl.readLock().lock();
    try {
      IndexSearcher indexSearcher = getSearcher();
      if (indexSearcher != null) {
        completions.addAll(new PhraseCompletionEngine("__completion_terms__", indexSearcher, searchingAnalyzer)
            .getCompletions(prefix, completionOptions));
        completions.addAll(new WordCompletionEngine(indexSearcher, searchingAnalyzer)
            .getCompletions(prefix != null ? prefix.toLowerCase() : null, completionOptions));
      }
    } finally {
      rwl.readLock().unlock();
    }
    return filterCompletions(completions, indexingOptions.getStopWords());
  }

  /**
   * @param completions The completions.
   * @param stopWords The stop words of the index, may be <code>null</code>.
   * @return The completions to give.
   */
  protected List<ScoredCompletion> filterCompletions(List<ScoredCompletion> completions, List<String> stopWords) {
    return completions;
  }

  /**
   * @return <code>true</code> if indexing adds to the main documents the fields of the completions.
   */
  protected boolean generatesCompletionFields() {
    return false;
  }

  /**
   * @return <code>true</code> if indexing adds the facets of the resources.
   */
  protected boolean createFacetsCollector() {
    return false;
  }

  /**
   * @param doc A document with facet fields.
   * @return The document to index.
   */
  protected Document addFacetsToDocumentAndTaxonomy(Document doc) {
    return doc;
  }

  /**
   * Called on the documents of a resource before they are indexed.
   * 
   * @param docs The documents.
   */
  protected void postProcessDocuments(Document[] docs) {
    // Nothing to do.
  }

  /**
   * Adds the phrase, word and title completion fields.
   */
  private static void addCompletionFields(Document doc) throws IOException {
    String text = getText(doc);
    if (text != null) {
      doc.add(new TextWithTermVectorsAndPositionsField("__completion_terms__", text));
      doc.add(new TextField("__lc_completion_terms__", text.toLowerCase(), Field.Store.NO));
    }
    String title = doc.get("__xml_title__");
    if (title != null) {
      doc.add(new StringField("__lc_title_completion_terms__", title.toLowerCase(), Field.Store.NO));
    }
  }

  /**
   * @return The text of the document's <code>__text__</code>. A Reader value is read once and the
   * field is indexed with the text read.
   */
  private static String getText(Document doc) throws IOException {
    String text = doc.get("__text__");
    IndexableField field = doc.getField("__text__");
    if (text == null && field != null && field.readerValue() != null) {
      text = TextSearchIOUtil.readFully(field.readerValue());
      doc.removeField("__text__");
      doc.add(new TextField("__text__", text, Field.Store.NO));
    }
    return text;
  }

  /**
   * Adds a facet field for each "dim/value/subvalue" of the resource's <code>__facets__</code>
   * property, in the syntax of {@link SearchOptions#getFacets()}.
   */
  private static void addFacetFields(Document doc, Properties props) {
    Object facets = props != null ? props.getProperty("__facets__") : null;
    if (facets != null) {
      for (String facet : String.valueOf(facets).split(";")) {
        String[] path = facet.trim().split("/");
        if (path.length > 1) {
          doc.add(new FacetField(path[0], Arrays.copyOfRange(path, 1, path.length)));
        }
      }
    }
  }

  /**
   * Marks the main document as the keywords document and adds after it a semantic document for
   * each chunk of its text. The other documents are marked with their own type.
   */
  private static Document[] addSemanticDocuments(Document[] docs) throws IOException {
    List<Document> all = new ArrayList<Document>();
    for (Document doc : docs) {
      if (all.isEmpty() && doc.get("__review_type__") == null) {
        doc.add(new StringField("__document_type__", "keywords", Field.Store.YES));
        all.add(doc);
        String text = getText(doc);
        String[] words = text != null ? text.trim().split("\\s+") : new String[0];
        for (int i = 0; i < words.length && !words[i].isEmpty(); i += SEMANTIC_CHUNK_WORDS) {
          Document semantic = new Document();
          semantic.add(new StringField("__document_type__", "semantic", Field.Store.YES));
          semantic.add(new StoredField("text", String.join(" ",
              Arrays.copyOfRange(words, i, Math.min(words.length, i + SEMANTIC_CHUNK_WORDS)))));
          all.add(semantic);
        }
      } else {
        doc.add(new StringField("__document_type__", doc.get("__review_type__") != null ? "review" : "component",
            Field.Store.YES));
        all.add(doc);
      }
    }
    return all.toArray(new Document[0]);
  }

  /**
   * Returns the document object that refers to a given URI.
   * Without user and password data.
   */
  public Document getDocumentForURI(URI uri) throws IOException, URISyntaxException {
    // Stripping credentials matches how indexURL stores keys.
    if (uri.getUserInfo() != null) {
      // Make sure we always filter out the passwords.
      uri = filterUserAndPassword(uri);
    }
    return getDocumentForURI(uri.toString());
  }

  private Document getDocumentForURI(String uriStr) throws IOException{
    Document document = null;
    IndexSearcher indexerSearcher = getSearcher();
    if (indexerSearcher != null) {
      BooleanQuery.Builder bq = new BooleanQuery.Builder();
      bq.add(new TermQuery(new Term("__uri__", uriStr)), BooleanClause.Occur.MUST);
      // Leaves out review documents that share the URI.
      bq.add(new TermQuery(new Term("__review_type__", "<NULL>")), BooleanClause.Occur.MUST);
      TopScoreDocCollector docsCollector = TopScoreDocCollector.create(1, 0);
      indexerSearcher.search(bq.build(), docsCollector);
      ScoreDoc[] hits = docsCollector.topDocs().scoreDocs;
      if (hits.length > 0) {
        // return only the first found document.
        document = indexerSearcher.doc(hits[0].doc);
      }
      if (document != null && logger.isDebugEnabled()) {
        logger.debug("For \n\t" + TextSearchURIUtil.filterPasswords(uriStr) + "\n got:");
        logger.debug("URI " + TextSearchURIUtil.filterPasswords(String.valueOf(document.get("__uri__"))));
        logger.debug("REVIEWTYPE " + document.get("__review_type__"));
      }
    }
    return document;
  }

  public boolean hasData() {
    boolean has = false;
    try {
      // An I/O error counts as no data.
      has = DirectoryReader.indexExists(indexDir);
    } catch (IOException e) {
      has = false;
    }
    return has;
  }

  public int getIndexDocumentsCount() throws IOException {
    int count = 0;
    IndexSearcher searcher = getSearcher();
    if (searcher != null) {
      // numDocs skips deleted documents but counts marker documents.
      count = searcher.getIndexReader().numDocs();
    }
    if (logger.isDebugEnabled()) {
      logger.debug("The total number of documents in the index " 
          + TextSearchURIUtil.filterPasswords(
              String.valueOf(indexDirFile)) 
          + " is " + count);
    }
    return count;
  }

  /**
   * Close the index writers, the searcher and the index directory.
   * @throws IOException
   */
  public void close() throws IOException {
    close(true);
  }

  private AtomicLong closingFlag = new AtomicLong(0);
  private void close(boolean waitForMerges) throws IOException {
    // The flag is raised before taking the monitor, so a running index batch sees closeRequest,
    // stops and releases the lock. It is decremented in finally so a failing close does not stop
    // later batches.
    closingFlag.incrementAndGet();
    try {
      synchronized(this) {
        // Writers are closed before the directory they write into.
        closeIndexWriters(waitForMerges); 
        closeSearcher();

        if (logger.isDebugEnabled()) {
          logger.debug("Closing index directory " 
              + TextSearchURIUtil.filterPasswords(String.valueOf(indexDir)));
        }

        if (indexDir != null) {
          indexDir.close();
        }
        if (logger.isDebugEnabled()) {
          logger.debug("Closed index directory.");
        }
      }
    } finally {
      closingFlag.decrementAndGet();
    }
  }

  private synchronized void closeIndexWriters(boolean waitForMerges) throws IOException {
    for (WeakReference<IndexWriter> wr : indexWriterList) {
      IndexWriter indexWriter = wr.get();
      if (indexWriter != null) {
        // wait for the ongoing merges and close
        indexWriter.close();
      }
    }
    // Entries whose writer was already collected are dropped along with the closed ones.
    indexWriterList.clear();
  }

  /**
   * Close the searcher opened on the index.
   * @throws IOException
   */
  private void closeSearcher() throws IOException {
    if (logger.isDebugEnabled()) {
      logger.debug("Closing searcher for " + 
          TextSearchURIUtil.filterPasswords(
              String.valueOf(indexDirFile)));
    }

    if (searcher != null) {
      searcher.getIndexReader().close();
    }
    searcher = null;
  }

  public long getIndexModificationTime() {
    long itime = -1;
    File[] files = indexDirFile.listFiles();
    if (files != null) {
      for (File file : files) {
        // The compatibility file is skipped, so writing the marker alone does not count as an
        // index change. The result is -1 when the directory is missing or holds only that file.
        if (!file.getName().equals(compatibility.getCompatibilityFileName())) {
          long lastModified = file.lastModified();
          itime = lastModified > itime ? lastModified : itime;
        }
      }
    }
    if (logger.isDebugEnabled()) {
      logger.debug("Last modification time for index " 
          + TextSearchURIUtil.filterPasswords(String.valueOf(indexDirFile))
          + " is " + itime);
    }
    return itime;
  }

  public synchronized void remove(Iterator<URL> iterator) throws IOException {
    rwl.writeLock().lock();
    try {
      IndexWriter writer = createIndexWriter();
      try {
        while (iterator.hasNext()) {  
          URL url = iterator.next();
          try {
            // Credentials are stripped so the keys match those written by indexURL.
            String uriStr = IndexerEngine.filterUserAndPassword(url.toURI()).toString();
            // A trailing slash marks a directory, so every URI with this prefix is deleted.
            if (uriStr.endsWith("/")) {
              // A directory must be removed from index.
              Query q = new WildcardQuery(new Term("__uri__", uriStr + "*"));
              writer.deleteDocuments(q);
            } else {
              BooleanQuery.Builder bq = new BooleanQuery.Builder();
              // Delete the document for this file
              bq.add(new TermQuery(new Term("__uri__", uriStr)), 
                  BooleanClause.Occur.SHOULD);
              // Delete the documents for this file's children
              // the directories can contain files like uri
              // and uri.tif so a short circuit
              // should be applied by index users - uris should be sorted
              // so constants compes first and firts '.', '!', '#$', '#sub1', '#sub2', 'uri' 'uri/' 'uri.tif'
              bq.add(new WildcardQuery(new Term("__uri__", uriStr + "/*")), 
                  BooleanClause.Occur.SHOULD);
              // Either clause suffices: the file itself or anything under "uri/". Example: for
              // file:/a/b this removes file:/a/b and file:/a/b/c.xml but not file:/a/b.tif.
              bq.setMinimumNumberShouldMatch(1);
              writer.deleteDocuments(bq.build());
            }
          } catch (URISyntaxException ex) {
            logger.warn("Could not remove a resource from index: " + url.getPath() + " because: " + ex, ex);
          }
        }
      } finally {
        // Closing commits the deletions, which the old searcher would not see. It is closed on
        // an error too, so that it does not keep the index locked.
        closeIndexWriter(writer);
        // The index changed so close the old searcher.
        closeSearcher();
      }
    } finally {
      rwl.writeLock().unlock();
    }
  }

  /**
   * @return get all authors idexed in the index.
   * @throws IOException 
   */
  public String[] getAllReviewAuthorNames() throws IOException {
    ArrayList<String> names = new ArrayList<String>();
    IndexSearcher searcher =  getSearcher();
    if (searcher != null) {
      LuceneDictionary dict = new LuceneDictionary(searcher.getIndexReader(), "__review_author__");
      BytesRefIterator wordsIterator = dict.getEntryIterator();
      BytesRef word = wordsIterator.next();
      while (word != null) {
        String wordStr = word.utf8ToString();
        names.add(wordStr);
        word = wordsIterator.next();
      }
      Collections.sort(names);
    }
    return names.toArray(new String[0]);
  }
  
  public static String[] getSupportedLanguages() {
    return langToAnalyzer.getSupportedLanguages();
  }
  
  /**
   * Get the found stop words for lang or the default ones.
   * @param lang
   * @return stop words for lang or null if they cannot be found. See StopwordAnalyser
   * for a generic way to configure stop words for a certain language.
   */
  public static String[] getStopWordsForLanguage(String lang) {
    String[] stopWords = null;
    Analyzer analyzer = null;
    // A null language means English.
    if (lang == null) {
      analyzer = langToAnalyzer.buildAnalyzer("en",null);
    } else {
      analyzer = langToAnalyzer.buildAnalyzer(lang,null);
    }
    CharArraySet defaultWords = null;
    if (analyzer instanceof StopwordAnalyzerBase) {
      defaultWords = ((StopwordAnalyzerBase)analyzer).getStopwordSet();
    } else {
      // Handle Dutch.
      if ("nl".equals(lang)) {
        try {
          defaultWords = (CharArraySet)analyzer.getClass().getMethod("getDefaultStopSet").invoke(null);
        } catch (Throwable e) {
          logger.error("Cannot get default stop words for Dutch ", e);
        }  
      }
    }

    // A TreeSet sorts the words and drops duplicates. null is returned when no defaults are found.
    if (defaultWords != null && !defaultWords.isEmpty()) {
      SortedSet<String> set = new TreeSet<String>();
      for (Object item : defaultWords) {
        // CharArraySet iterates its entries as char arrays.
        if (item instanceof char[]) {
          set.add(new String((char[]) item));
        } else {
          set.add(String.valueOf(item));
        }
      }
      stopWords = set.toArray(new String[0]);
    } 

    return stopWords;
  }

  /**
   * @return uris for all documents indexed as review.
   * @throws IOException 
   */
  public Set<String> getIndexedURIsWithReviews() throws IOException {
    BooleanQuery.Builder bq = new BooleanQuery.Builder();
    // First clause
    bq.add(new TermQuery(new Term("__review_uri__", "true")), BooleanClause.Occur.MUST);
    HashSet<String> uris = new HashSet<String>();
    IndexSearcher indexSearcher = getSearcher();
    if (indexSearcher != null) {
      TopDocs hits = indexSearcher.search(bq.build(), Integer.MAX_VALUE);
      for (int i = 0; i < hits.totalHits.value; i++) {
        int docID = hits.scoreDocs[i].doc;
        Document doc = indexSearcher.doc(docID);
        String stringValue = doc.getField("__uri__").stringValue();
        uris.add(stringValue);
      }
    }
    return uris;
  }

  public List<Document> getReviewDocuments(String uriStr) throws IOException {
    List<Document> docs = new LinkedList<Document>();
    IndexSearcher indexSearcher = getSearcher();
    if (indexSearcher != null) {
      BooleanQuery.Builder bq = new BooleanQuery.Builder();
      // First clause
      bq.add(new TermQuery(new Term("__uri__", uriStr)), BooleanClause.Occur.MUST);
      // Leaves out the review marker and the main document, so only the review documents of the
      // URI remain.
      bq.add(new TermQuery(new Term("__review_uri__", "true")), BooleanClause.Occur.MUST_NOT);
      bq.add(new TermQuery(new Term("__review_type__", "<NULL>")), BooleanClause.Occur.MUST_NOT);
      TopDocs hits = indexSearcher.search(bq.build(), Integer.MAX_VALUE);
      if (hits.totalHits.value > 0) {
        ScoreDoc[] scoreDocs = hits.scoreDocs;
        for (int i = 0;  i < scoreDocs.length; i++) {
          int doc = scoreDocs[i].doc;
          Document document = indexSearcher.doc(doc);
          docs.add(document);
        }
      }
    }
    return docs;
  }

}
