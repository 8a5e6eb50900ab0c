/*
 * Builds a small WebHelp output for tests in a folder. It writes XHTML pages under root/pages and
 * records each URL in an ordered sitemap, together with any facet string. It writes the facet
 * configuration under root/taxonomy and opens an engine over root/index with these pieces. Tests
 * add pages, then call engine and properties to index them.
 */
package ro.dalvetec.textsearch.webhelp;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import ro.dalvetec.textsearch.IndexingOptions;
import ro.dalvetec.textsearch.props.Properties;
import ro.dalvetec.textsearch.props.PropertiesProvider;
import ro.dalvetec.textsearch.webhelp.embeddings.IEmbeddingProvider;
import ro.dalvetec.textsearch.xml.XMLOptionsForTests;

/**
 * A small WebHelp output written in a folder: XHTML pages with a header and a navigation element,
 * their sitemap and their facet properties.
 */
class WebHelpOutput {

    final File root;
    /**
     * Insertion order keeps the sitemap in the order pages were added.
     */
    final Map<URL, Long> siteMap = new LinkedHashMap<>();
    /**
     * Holds only URLs given a facet string; any other URL gets null from facets.get.
     */
    final Map<URL, String> facets = new HashMap<>();

    WebHelpOutput(File root) {
        this.root = root;
        new File(root, "pages").mkdirs();
    }

    File page(String name, String title, String body, String pageFacets) throws IOException {
        return page(name, title, body, pageFacets, null);
    }

    File page(String name, String title, String body, String pageFacets, String description) throws IOException {
        File f = new File(root, "pages/" + name);
        // Each page carries "headerword" in a header element and "navword" in a div of class
        // navigation, words the tests expect the excluded elements to hide. The shortdesc
        // paragraph is written only when a description is given.
        String html = "<html xmlns='http://www.w3.org/1999/xhtml'><head><title>" + title + "</title></head><body>"
                + "<header>headerword</header><div class='wh-nav navigation'>navword</div>"
                + (description != null ? "<p class='shortdesc'>" + description + "</p>" : "")
                + "<p>" + body + "</p></body></html>";
        Files.write(f.toPath(), html.getBytes(StandardCharsets.UTF_8));
        add(f.toURI().toURL(), pageFacets);
        return f;
    }

    void add(URL url, String pageFacets) {
        // Every URL gets the same time, 1000, so a second index run sees nothing changed.
        siteMap.put(url, 1000L);
        if (pageFacets != null) {
            facets.put(url, pageFacets);
        }
    }

    PropertiesProvider properties() {
        // Reads the facets map at call time, so pages added after this call still get their
        // facets; a URL without facets puts null under __facets__.
        return url -> {
            Properties props = new Properties();
            props.putProperty("__facets__", facets.get(url));
            return props;
        };
    }

    File taxonomy() {
        return new File(root, "taxonomy");
    }

    void facetsConfiguration(String json) throws IOException {
        taxonomy().mkdirs();
        Files.write(new File(taxonomy(), "facets-config.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    WebHelpIndexerEngine engine(IEmbeddingProvider embeddingProvider) {
        HashMap<String, String> extensions = new HashMap<>();
        // HTML pages are read as XML and .txt files as plain text; PDF and DOCX have no mapping
        // and are indexed through the converter the tests pass in.
        extensions.put("html", "text/xml");
        extensions.put("txt", "text/plain");
        IndexingOptions options = new IndexingOptions(true, true, null, extensions);
        options.setTaxonomyDirectoryFile(taxonomy());
        // "header" and "navigation" match the header element and the navigation class written into
        // each page.
        return new WebHelpIndexerEngine(new File(root, "index"), new XMLOptionsForTests(), options, siteMap,
                Arrays.asList("header", "navigation"), embeddingProvider);
    }
}
