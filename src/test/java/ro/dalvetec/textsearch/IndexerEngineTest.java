/*
 * Drives a real IndexerEngine over files in a temporary docs folder, and in one test over a local
 * HTTP server. It then checks what searches, review queries and the index upkeep calls return.
 * setUp gives each test a fresh engine, and tearDown closes it and stops the server if one was
 * started. Tests that need other options close the engine first and put a new one in its place.
 * Results are reduced to the sorted list of their stored URIs, so the asserts do not depend on
 * score order.
 */
package ro.dalvetec.textsearch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.IndexSearcher;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import ro.dalvetec.textsearch.IndexerEngine.IndexingResult;
import ro.dalvetec.textsearch.SearchOptions.DefaultJoinOperator;
import ro.dalvetec.textsearch.SearchOptions.ReviewReturnStructureMode;
import ro.dalvetec.textsearch.SearchOptions.SearchScope;
import ro.dalvetec.textsearch.props.Properties;
import ro.dalvetec.textsearch.xml.XMLOptionsForTests;

/**
 * The core engine: indexing folders and URLs, searching, reviews, reusable topics and index upkeep.
 */
public class IndexerEngineTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File docs;
  private IndexerEngine engine;
  /**
   * Only the HTTP test sets this; it is otherwise null, which tearDown checks.
   */
  private HttpServer server;

  @Before
  public void setUp() throws IOException {
    docs = tmp.newFolder("docs");
    engine = newEngine(new IndexingOptions(true, true, null, null));
  }

  private IndexerEngine newEngine(IndexingOptions options) {
    // The index lives in the temporary root beside docs, not inside it, so indexing docs never
    // walks into the index files.
    return new IndexerEngine(new File(tmp.getRoot(), "index"), new XMLOptionsForTests(), options);
  }

  @After
  public void tearDown() throws IOException {
    engine.close();
    if (server != null) {
      server.stop(0);
    }
  }

  private File write(String name, String content) throws IOException {
    File f = new File(docs, name);
    // Creates subfolders such as sub or .hidden on demand.
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
    return f;
  }

  private static String uri(File f) throws IOException {
    // Expected URIs are built from the canonical file so they equal what the engine stores when it
    // indexes a folder.
    return f.getCanonicalFile().toURI().toString();
  }

  private List<String> search(String text, DefaultJoinOperator op, boolean exact) throws Exception {
    return uris(engine.search(text, new SearchOptions(SearchScope.IN_CONTENT, op, exact)));
  }

  private static List<String> uris(SearchResult result) {
    List<String> uris = new ArrayList<>();
    for (Document d : result.getDocuments()) {
      uris.add(d.get("__uri__"));
    }
    // Sorting makes the comparison independent of relevance order.
    Collections.sort(uris);
    return uris;
  }

  @Test
  public void indexFolderAndSearch() throws Exception {
    File a = write("a.txt", "The printer driver installation guide.");
    File b = write("b.xml", "<topic><title>Scanner setup</title><body>Connect the scanner and the printer.</body></topic>");
    File c = write("sub/c.dita", "<concept id='c'><title>Colour</title><conbody>Scanner colours</conbody></concept>");
    // The file under the hidden folder must not be indexed; the secretword search below proves it.
    write(".hidden/h.txt", "secretword");

    engine.index(docs);

    assertEquals(Arrays.asList(uri(a), uri(b)), search("printer", DefaultJoinOperator.AND, true));
    // With AND, only b.xml has both printer and scanner.
    assertEquals(Arrays.asList(uri(b)), search("printer scanner", DefaultJoinOperator.AND, true));
    // OR joins the terms, which adds c.dita through its Scanner title.
    assertEquals(Arrays.asList(uri(a), uri(b), uri(c)), search("printer scanner", DefaultJoinOperator.OR, true));
    assertEquals(Collections.emptyList(), search("install", DefaultJoinOperator.AND, true));
    // Exact mode finds no install in a.txt, but non-exact mode lets install match the word
    // installation.
    assertEquals(Arrays.asList(uri(a)), search("install", DefaultJoinOperator.AND, false));
    // Here ? stands for one character and * for any tail. So colo?r* matches Colour and colours,
    // found only in c.dita.
    assertEquals(Arrays.asList(uri(c)), search("colo?r*", DefaultJoinOperator.AND, true));
    assertEquals(Collections.emptyList(), search("secretword", DefaultJoinOperator.OR, true));

    SearchResult result = engine.search("install* printer", new SearchOptions(SearchScope.IN_CONTENT,
        DefaultJoinOperator.AND, true));
    // Only a.txt has both a word starting with install and the word printer.
    assertEquals(1, result.getTotalHits());
    // The pattern ignores case and matches whole words. install* covers Installation, but printer
    // does not match inside printers.
    Pattern pattern = Pattern.compile(result.getTermMatchingPattern());
    assertTrue(pattern.matcher("The Installation of a PRINTER").find());
    assertFalse(pattern.matcher("the printers").find());
    // In non-exact mode, the pattern built for print also matches printers.
    assertTrue(Pattern.compile(engine.search("print", new SearchOptions(SearchScope.IN_CONTENT,
        DefaultJoinOperator.AND, false)).getTermMatchingPattern()).matcher("printers").find());

    // Indexing again releases the reader that the engine had open.
    IndexReader reader = engine.getSearcher().getIndexReader();
    engine.index(docs);
    // A ref count of 0 means the old reader was closed, not just dropped.
    assertEquals(0, reader.getRefCount());
  }

  @Test
  public void wildcardOverClauseLimitFallsBackToConstantScore() throws Exception {
    // Thirty distinct terms, item0 to item29, make the wildcard expand past the clause limit of 10
    // set below.
    StringBuilder words = new StringBuilder();
    for (int i = 0; i < 30; i++) {
      words.append("item").append(i).append(' ');
    }
    File a = write("a.txt", words.toString());
    engine.index(docs);
    int max = IndexSearcher.getMaxClauseCount();
    // The clause limit is static and shared, so finally restores it for the other tests.
    IndexSearcher.setMaxClauseCount(10);
    try {
      // The search still finds a.txt instead of failing with too many clauses.
      assertEquals(Arrays.asList(uri(a)), search("item*", DefaultJoinOperator.AND, true));
    } finally {
      IndexSearcher.setMaxClauseCount(max);
    }
  }

  @Test
  public void indexUrlsWithProperties() throws Exception {
    File a = write("a.txt", "alpha words");
    File b = write("b.txt", "beta words");
    List<URL> urls = Arrays.asList(a.toURI().toURL(), b.toURI().toURL());
    List<URL> seen = new ArrayList<>();
    // The callback is called once for each URL, in iteration order, to supply properties for that
    // document.
    Map<IndexingResult, Integer> stats = engine.index(urls.iterator(), url -> {
      seen.add(url);
      return new Properties();
    });
    assertEquals(2, (int) stats.get(IndexingResult.UPDATED));
    assertEquals(urls, seen);

    // A second pass over unchanged files skips both, and a null callback is accepted.
    stats = engine.index(urls.iterator(), null);
    assertEquals(0, (int) stats.get(IndexingResult.UPDATED));
    assertEquals(2, (int) stats.get(IndexingResult.SKIPPED));

    Files.write(b.toPath(), "gamma words".getBytes(StandardCharsets.UTF_8));
    // The rewrite alone may keep the same timestamp, so it is moved 5000 ms forward to make the
    // change detectable; only b then counts as updated.
    b.setLastModified(b.lastModified() + 5000);
    stats = engine.index(urls.iterator(), null);
    assertEquals(1, (int) stats.get(IndexingResult.UPDATED));
    assertEquals(Arrays.asList(uri(b)), search("gamma", DefaultJoinOperator.AND, true));
    // The new text replaces the old one; it is not added alongside.
    assertEquals(Collections.emptyList(), search("beta", DefaultJoinOperator.AND, true));
  }

  @Test
  public void indexHttpUrls() throws Exception {
    // Port 0 lets the system pick a free port, which is read back below. Every request gets the
    // same body.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      byte[] body = "remote lighthouse text".getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream os = exchange.getResponseBody()) {
        os.write(body);
      }
    });
    server.start();
    int port = server.getAddress().getPort();
    URL plain = new URL("http://127.0.0.1:" + port + "/page.txt");
    URL withUser = new URL("http://user:pw@127.0.0.1:" + port + "/private.txt");

    Map<IndexingResult, Integer> stats = engine.index(Arrays.asList(plain, withUser).iterator(), null);
    assertEquals(2, (int) stats.get(IndexingResult.UPDATED));
    List<String> found = search("lighthouse", DefaultJoinOperator.AND, true);
    // The stored URI for the second URL has the user and password part removed.
    assertEquals(Arrays.asList("http://127.0.0.1:" + port + "/page.txt",
        "http://127.0.0.1:" + port + "/private.txt"), found);
    // A lookup with the URI that still carries user info finds the document.
    assertNotNull(engine.getDocumentForURI(withUser.toURI()));
  }

  @Test
  public void reviews() throws Exception {
    File r = write("r.xml", "<root><p>Intro <?insert_start author=\"ann\"?>added paragraph<?insert_end?> "
        + "<?comment_start author=\"bob\" comment=\"rephrase\"?>old paragraph<?comment_end?></p></root>");
    write("plain.xml", "<root><p>paragraph without reviews</p></root>");
    engine.index(docs);

    SearchOptions options = new SearchOptions(SearchScope.IN_REVIEWS, DefaultJoinOperator.OR, true);
    Document[] found = engine.search("paragraph", options).getDocuments();
    // IN_REVIEWS returns the review documents: the insert and the comment both hold paragraph.
    // plain.xml has no reviews, so nothing comes from it.
    assertEquals(2, found.length);
    assertEquals(new HashSet<>(Arrays.asList("insert", "comment")),
        new HashSet<>(Arrays.asList(found[0].get("__review_type__"), found[1].get("__review_type__"))));

    // MAIN_RESOURCES_ONLY returns the document that owns the matching reviews instead. Its review
    // type is the <NULL> placeholder.
    options.setReviewReturnMode(ReviewReturnStructureMode.MAIN_RESOURCES_ONLY);
    found = engine.search("paragraph", options).getDocuments();
    assertEquals(1, found.length);
    assertEquals("<NULL>", found[0].get("__review_type__"));
    assertEquals(uri(r), found[0].get("__uri__"));

    // INTERLEAVED puts the main document before its matching review. rephrase occurs only in the
    // comment attribute.
    options.setReviewReturnMode(ReviewReturnStructureMode.INTERLEAVED);
    found = engine.search("rephrase", options).getDocuments();
    assertEquals(2, found.length);
    assertEquals("<NULL>", found[0].get("__review_type__"));
    assertEquals("comment", found[1].get("__review_type__"));

    assertArrayEquals(new String[] {"ann", "bob"}, engine.getAllReviewAuthorNames());
    assertEquals(Collections.singleton(uri(r)), engine.getIndexedURIsWithReviews());
    // r.xml owns two review documents: the insert and the comment.
    assertEquals(2, engine.getReviewDocuments(uri(r)).size());
  }

  @Test
  public void rootsDocumentsAndReusableTopics() throws Exception {
    File t = write("t.dita", "<topic id='top' class='- topic/topic '><title>Reuse</title>"
        + "<body class='- topic/body '><p class='- topic/p ' id='p1'>Shared words.</p></body></topic>");
    File o = write("My Other.xml", "<other/>");
    Properties reusable = new Properties();
    reusable.putProperty("__reusable__", Boolean.TRUE);
    // The __reusable__ property marks t.dita as a reusable topic.
    engine.index(Collections.singletonList(t.toURI().toURL()).iterator(), url -> reusable);
    assertEquals(Collections.singleton(uri(t)), engine.getIndexedReusableTopics());

    // Indexing again without the property clears the reusable mark, even though the file did not
    // change.
    engine.index(Collections.singletonList(t.toURI().toURL()).iterator(), null);
    assertEquals(Collections.emptySet(), engine.getIndexedReusableTopics());

    engine.index(docs);
    // These are the root element local names of the two XML files in docs.
    assertArrayEquals(new String[] {"other", "topic"}, engine.getAllRootNames());
    Document doc = engine.getDocumentForURI(new URI(uri(t)));
    assertEquals("Reuse", doc.get("__xml_title__"));
    assertEquals("t.dita", doc.get("__file_name__"));
    // An unknown URI gives null.
    assertNull(engine.getDocumentForURI(new URI("file:/nothing.xml")));
    // The lower-case URI is decoded.
    assertTrue(engine.getDocumentForURI(new URI(uri(o))).get("__lc_uri__").endsWith("/docs/my other.xml"));
  }

  @Test
  public void markersStayAfterUpdate() throws Exception {
    File r = write("r.xml", "<root><p><?insert_start author=\"ann\"?>added<?insert_end?></p></root>");
    File t = write("t.dita", "<topic id='top' class='- topic/topic '><title>Reuse</title></topic>");
    Properties reusable = new Properties();
    reusable.putProperty("__reusable__", Boolean.TRUE);
    List<URL> urls = Arrays.asList(r.toURI().toURL(), t.toURI().toURL());
    // Only the .dita URL gets the reusable properties; r.xml gets null.
    engine.index(urls.iterator(), url -> url.getPath().endsWith(".dita") ? reusable : null);
    for (File f : new File[] {r, t}) {
      // Both files change and get a later timestamp, so both are indexed again.
      Files.write(f.toPath(), new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)
          .replace("</p>", " more</p>").replace("Reuse", "Reused").getBytes(StandardCharsets.UTF_8));
      f.setLastModified(f.lastModified() + 5000);
    }
    Map<IndexingResult, Integer> stats = engine.index(urls.iterator(),
        url -> url.getPath().endsWith(".dita") ? reusable : null);
    assertEquals(2, (int) stats.get(IndexingResult.UPDATED));
    // After the update, r.xml is still marked as having reviews and t.dita as reusable.
    assertEquals(Collections.singleton(uri(r)), engine.getIndexedURIsWithReviews());
    assertEquals(Collections.singleton(uri(t)), engine.getIndexedReusableTopics());
  }

  @Test
  public void indexUpkeep() throws Exception {
    File a = write("a.txt", "orange");
    File b = write("dir/b.txt", "orange");
    File c = write("dir/c.txt", "orange");
    File d = write("d.txt", "orange");
    engine.index(docs);
    assertTrue(engine.hasData());
    assertEquals(4, engine.getIndexDocumentsCount());
    assertTrue(engine.getIndexModificationTime() > 0);

    // d.txt is deleted from disk only, yet the search and the count below no longer include it.
    assertTrue(d.delete());
    assertEquals(Arrays.asList(uri(a), uri(b), uri(c)), search("orange", DefaultJoinOperator.AND, true));
    assertEquals(3, engine.getIndexDocumentsCount());

    // Removing the folder URL of dir also removes b and c under it, which leaves a count of 0.
    engine.remove(Arrays.asList(a.toURI().toURL(), new URL(uri(b.getParentFile()))).iterator());
    assertEquals(0, engine.getIndexDocumentsCount());

    engine.index(docs);
    // clearIndex leaves no data and a modification time of -1. initIndex then creates an empty
    // index.
    engine.clearIndex();
    assertFalse(engine.hasData());
    assertEquals(-1, engine.getIndexModificationTime());
    engine.initIndex();
    assertFalse(engine.hasData());
    assertEquals(0, engine.getIndexDocumentsCount());
  }

  @Test
  public void setIndexingOptions() throws Exception {
    write("a.txt", "kiwi");
    engine.index(docs);
    // Equal options return false and keep the data. Different options return true and empty the
    // index.
    assertFalse(engine.setIndexingOptions(new IndexingOptions(true, true, null, null)));
    assertEquals(1, engine.getIndexDocumentsCount());
    assertTrue(engine.setIndexingOptions(new IndexingOptions(true, true, "*.bak", null)));
    assertEquals(0, engine.getIndexDocumentsCount());
  }

  @Test
  public void otherLanguage() throws Exception {
    engine.close();
    // The first argument selects the language, here German.
    engine = newEngine(new IndexingOptions("de", true, true, null, null, true, "UTF-8", -1, false, null));
    File a = write("a.txt", "Die Häuser sind groß.");
    engine.index(docs);
    // Haus finds the file containing Häuser through the German analysis.
    assertEquals(Arrays.asList(uri(a)), search("Haus", DefaultJoinOperator.AND, true));
    assertTrue(Arrays.asList(IndexerEngine.getSupportedLanguages()).contains("de"));
  }
}
