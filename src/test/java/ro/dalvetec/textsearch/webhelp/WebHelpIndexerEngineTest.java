/*
 * Exercises the WebHelp engine end to end: indexing from a sitemap, skipping unchanged URLs,
 * highlighting, facet counting and filtering, pruning the facet configuration, and surviving a
 * query that does not parse. setUp starts a local HTTP server that serves one page. It then builds
 * an output with three faceted local pages, that remote page, a remote URL with no handler and an
 * unparsable PDF, and opens an engine without embeddings. The index helper collects the URLs
 * reported as failed and converts unreadable resources to text containing "zebra". The search
 * helper returns sorted file names, so the assertions do not depend on ranking.
 */
package ro.dalvetec.textsearch.webhelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.queryparser.classic.ParseException;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import ro.dalvetec.textsearch.FacetsConfigurationFileNotFoundException;
import ro.dalvetec.textsearch.IndexerEngine.IndexingResult;
import ro.dalvetec.textsearch.SearchOptions;
import ro.dalvetec.textsearch.SearchOptions.DefaultJoinOperator;
import ro.dalvetec.textsearch.SearchOptions.SearchScope;
import ro.dalvetec.textsearch.SearchResult;
import ro.dalvetec.textsearch.TaxonomyIndexNotFoundException;
import ro.dalvetec.textsearch.webhelp.faceting.FacetsConfigUtils;

/**
 * The WebHelp engine: sitemap indexing, search with highlighting and facets.
 */
public class WebHelpIndexerEngineTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private WebHelpOutput output;
    private WebHelpIndexerEngine engine;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/remote.html", exchange -> {
            byte[] body = ("<html xmlns='http://www.w3.org/1999/xhtml'><head><title>Remote plotter</title></head>"
                    + "<body><p>plotter page</p></body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        output = new WebHelpOutput(tmp.getRoot());
        // Color is configured but no page uses it, which filterFacets relies on.
        output.facetsConfiguration("{\"Product\": {\"hierarchical\": true}, \"OS\": {}, \"Color\": {}}");
        output.page("printer.html", "Printer guide", "Install the printer driver.", "Product/A;OS/Linux",
                "Set up the printer.");
        output.page("scanner.html", "Scanner guide", "Install the scanner.", "Product/B");
        output.page("pro.html", "Pro guide", "Install the pro printer.", "Product/A/Pro;OS/Windows");
        output.add(new URL(base + "/remote.html"), null);
        // The server has no context for this path, so fetching it gets a 404 and the error
        // callback receives the URL.
        output.add(new URL(base + "/missing.html"), null);
        File pdf = new File(output.root, "pages/manual.pdf");
        // Bytes no reader parses, so this file is indexed through the converter's "zebra" text.
        Files.write(pdf.toPath(), new byte[] {0, 1, 2});
        output.add(pdf.toURI().toURL(), null);
        engine = output.engine(null);
    }

    @After
    public void tearDown() throws IOException {
        engine.close();
        server.stop(0);
    }

    /**
     * Failed URLs are appended to the caller's list, so tests can inspect them after the call.
     */
    private Map<IndexingResult, Integer> index(List<URL> failed) throws IOException {
        return engine.index(output.properties(), (url, error) -> failed.add(url),
                (url, content) -> "converted zebra text");
    }

    private List<String> search(String text, String facets) throws Exception {
        SearchOptions options = new SearchOptions(SearchScope.IN_CONTENT, DefaultJoinOperator.AND, true);
        options.setFacets(facets);
        List<String> names = new ArrayList<>();
        for (Document d : engine.search(text, options).getDocuments()) {
            names.add(d.get("__file_name__"));
        }
        Collections.sort(names);
        return names;
    }

    @Test
    public void indexSiteMap() throws Exception {
        List<URL> failed = new ArrayList<>();
        Map<IndexingResult, Integer> stats = index(failed);
        // All six sitemap URLs count as UPDATED, missing.html included, even though it is also
        // passed to the error callback.
        assertEquals(6, (int) stats.get(IndexingResult.UPDATED));
        assertEquals(Arrays.asList(new URL(base + "/missing.html")), failed);

        assertEquals(Arrays.asList("printer.html", "pro.html", "scanner.html"), search("install", ""));
        // Words inside the header element and the navigation div are not indexed, because the
        // engine excludes "header" and "navigation".
        assertEquals(Collections.emptyList(), search("navword", ""));
        assertEquals(Collections.emptyList(), search("headerword", ""));
        assertEquals(Arrays.asList("remote.html"), search("plotter", ""));
        assertEquals(Arrays.asList("manual.pdf"), search("zebra", ""));

        // The sitemap times have not changed, so a second run skips all six URLs.
        stats = index(failed);
        assertEquals(6, (int) stats.get(IndexingResult.SKIPPED));
    }

    @Test
    public void searchWithHighlighting() throws Exception {
        index(new ArrayList<>());
        SearchOptions options = new SearchOptions(SearchScope.IN_CONTENT, DefaultJoinOperator.AND, true);
        options.setHighlighting(true);
        SearchResult result = engine.search("the Printer", options);
        // "the Printer" matches printer.html and pro.html; the stop word "the" is dropped and
        // matching ignores case.
        assertEquals(2, result.getDocuments().length);
        // The order of the two results is not fixed, so the index of printer.html is looked up
        // first.
        int i = "printer.html".equals(result.getDocuments()[0].get("__file_name__")) ? 0 : 1;
        assertEquals("<span class=\"highlight\">Printer</span> guide", result.getHighlightedTitles()[i]);
        // The description comes from the page's shortdesc paragraph and is highlighted like the
        // title.
        assertEquals("Set up the <span class=\"highlight\">printer</span>.", result.getHighlightedDescriptions()[i]);
        assertEquals(Arrays.asList("printer"), result.getCleanSearchQueryTokens());
    }

    @Test
    public void facets() throws Exception {
        index(new ArrayList<>());
        SearchOptions options = new SearchOptions(SearchScope.IN_CONTENT, DefaultJoinOperator.AND, true);
        Map<String, Integer> counts = engine.search("install", options).getFacetsToMatchingDocuments();
        Map<String, Integer> expected = new HashMap<>();
        expected.put("Product/A", 2);
        expected.put("Product/A/Pro", 1);
        expected.put("Product/B", 1);
        expected.put("OS/Linux", 1);
        expected.put("OS/Windows", 1);
        assertEquals(expected, counts);

        assertEquals(Arrays.asList("printer.html"), search("install", "OS/Linux"));
        assertEquals(Arrays.asList("printer.html", "pro.html"), search("install", "Product/A"));
        assertEquals(Arrays.asList("pro.html"), search("install", "Product/A/Pro"));
        // Values of one dimension are joined by OR.
        assertEquals(Arrays.asList("printer.html", "pro.html", "scanner.html"), search("install", "Product/A;Product/B"));

        // Each dimension is counted with the selections of the other dimensions only.
        options.setFacets("OS/Linux;Product/A");
        // Product is counted under OS/Linux alone, leaving only printer.html, so Product/A is 1
        // and Product/A/Pro disappears. OS is counted under Product/A alone, leaving printer.html
        // (Linux) and pro.html (Windows).
        counts = engine.search("install", options).getFacetsToMatchingDocuments();
        expected.clear();
        expected.put("Product/A", 1);
        expected.put("OS/Linux", 1);
        expected.put("OS/Windows", 1);
        assertEquals(expected, counts);
    }

    @Test
    public void filterFacets() throws Exception {
        index(new ArrayList<>());
        // Rewrites facets-config.json so that it keeps only the dimensions the indexed pages used.
        engine.filterFacets();
        String json = new String(Files.readAllBytes(new File(output.taxonomy(), "facets-config.json").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(json.contains("Product") && json.contains("OS") && !json.contains("Color"));

        File empty = tmp.newFolder("empty");
        try {
            // A folder without facets-config.json is reported with
            // FacetsConfigurationFileNotFoundException.
            FacetsConfigUtils.filterFacets(empty);
            fail("No configuration there.");
        } catch (FacetsConfigurationFileNotFoundException e) {
            // Reported.
        }
        Files.write(new File(empty, "facets-config.json").toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        try {
            // With a configuration but no taxonomy index, TaxonomyIndexNotFoundException is thrown
            // instead.
            FacetsConfigUtils.filterFacets(empty);
            fail("No taxonomy there.");
        } catch (TaxonomyIndexNotFoundException e) {
            // Reported.
        }
        // A null argument yields a configuration with no dimensions.
        assertTrue(FacetsConfigUtils.getFacetsConfig(null).getDimConfigs().isEmpty());
    }

    @Test(timeout = 20000)
    public void queryThatDoesNotParse() throws Exception {
        // An engine of its own: were its lock kept, the close of tearDown would wait too.
        WebHelpIndexerEngine own = output.engine(null);
        own.index(output.properties(), (url, error) -> { }, null);
        SearchOptions options = new SearchOptions(SearchScope.IN_CONTENT, DefaultJoinOperator.AND, true);
        try {
            // An empty query raises ParseException; the next search then checks that the same
            // engine still answers.
            own.search("", options);
            fail("An empty query does not parse.");
        } catch (ParseException e) {
            // Reported.
        }
        assertEquals("scanner.html", own.search("scanner", options).getDocuments()[0].get("__file_name__"));
        own.close();
    }
}
