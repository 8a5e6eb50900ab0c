/*
 * Checks the semantic part of WebHelp indexing: keywords and semantic documents, their vectors,
 * and nearest-vector search. setUp writes three short pages, and each test opens its own engine
 * with the embedding provider it needs. That way tearDown closes whatever engine the test created.
 * The helpers open the index folder directly with Lucene to count documents by their
 * __document_type__ term and to count stored vectors per field. Searches use the IN_CONTENT scope
 * and the AND join, with the third option false.
 */
package ro.dalvetec.textsearch.webhelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.FloatVectorValues;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.FSDirectory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ro.dalvetec.textsearch.SearchOptions;
import ro.dalvetec.textsearch.SearchOptions.DefaultJoinOperator;
import ro.dalvetec.textsearch.SearchOptions.SearchScope;
import ro.dalvetec.textsearch.stubs.LocalEmbeddingProvider;
import ro.dalvetec.textsearch.webhelp.embeddings.IEmbedding;
import ro.dalvetec.textsearch.webhelp.embeddings.IEmbeddingProvider;

/**
 * Semantic search: keywords and semantic documents, their vectors and the nearest-vector search.
 */
public class SemanticSearchTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private WebHelpOutput output;
    private WebHelpIndexerEngine engine;

    @Before
    public void setUp() throws IOException {
        output = new WebHelpOutput(tmp.getRoot());
        output.page("drivers.html", "Printer drivers", "How to install the printer drivers on your computer "
                + "and connect the device to the network.", null);
        output.page("pasta.html", "Cooking pasta", "Boil water, add salt and cook the spaghetti for ten minutes.", null);
        output.page("garden.html", "Garden care", "Water the roses and trim the hedges in spring.", null);
    }

    @After
    public void tearDown() throws IOException {
        engine.close();
    }

    /**
     * Opens a new reader on root/index on each call, so it sees what the engine has committed at
     * that moment; callers close it with try-with-resources.
     */
    private DirectoryReader open() throws IOException {
        return DirectoryReader.open(FSDirectory.open(new File(output.root, "index").toPath()));
    }

    private int count(String type) throws IOException {
        try (DirectoryReader reader = open()) {
            return new IndexSearcher(reader).count(new TermQuery(new Term("__document_type__", type)));
        }
    }

    /**
     * Sums vector counts over every segment; a segment where the field is absent gives null and
     * adds 0.
     */
    private int vectors(String field) throws IOException {
        int n = 0;
        try (DirectoryReader reader = open()) {
            for (LeafReaderContext leaf : reader.leaves()) {
                FloatVectorValues values = leaf.reader().getFloatVectorValues(field);
                n += values == null ? 0 : values.size();
            }
        }
        return n;
    }

    private Document[] search(String text) throws Exception {
        return engine.search(text, new SearchOptions(SearchScope.IN_CONTENT, DefaultJoinOperator.AND, false))
                .getDocuments();
    }

    @Test
    public void semanticSearch() throws Exception {
        // A resource that no creator reads, converted to plain text.
        File manual = new File(output.root, "pages/manual.docx");
        // Three bytes no reader can parse, so the text for manual.docx comes from the converter
        // passed to index below.
        Files.write(manual.toPath(), new byte[] {0, 1, 2});
        output.add(manual.toURI().toURL(), null);
        engine = output.engine(new LocalEmbeddingProvider(true));
        // The converter returns the same hydraulic text for any URL it is asked about.
        engine.index(output.properties(), null, (url, content) -> "Hydraulic pump maintenance: check the oil.");
        // Four pages (three from setUp plus manual.docx) give four documents of each type.
        assertEquals(4, count("keywords"));
        assertEquals(4, count("semantic"));
        // Eight vectors in each field match the 4 + 4 documents, one text vector and one title
        // vector per document.
        assertEquals(8, vectors("__text_vector__"));
        assertEquals(8, vectors("__xml_title_vector__"));
        // Semantic documents do not store the "text" field.
        try (DirectoryReader reader = open()) {
            IndexSearcher searcher = new IndexSearcher(reader);
            for (ScoreDoc sd : searcher.search(new TermQuery(new Term("__document_type__", "semantic")), 10).scoreDocs) {
                assertNull(searcher.storedFields().document(sd.doc).get("text"));
            }
        }

        // The query shares no word with the page ("install", "drivers"), yet drivers.html ranks
        // first as its keywords document. It is listed once, although both a keywords and a
        // semantic document exist for it.
        Document[] found = search("setting up a printer");
        assertEquals("drivers.html", found[0].get("__file_name__"));
        assertEquals("keywords", found[0].get("__document_type__"));
        int drivers = 0;
        for (Document d : found) {
            drivers += "drivers.html".equals(d.get("__file_name__")) ? 1 : 0;
        }
        assertEquals(1, drivers);
        // The converted text of manual.docx is reachable by meaning, through words it does not
        // contain.
        assertEquals("manual.docx", search("servicing a hydraulic pump")[0].get("__file_name__"));
    }

    @Test
    public void filesRankBySummedScores() throws Exception {
        // The query's vector is (1, 0, 0): "alpha" scores 0.95, "beta" 0.5, any other text 0.
        IEmbeddingProvider provider = new IEmbeddingProvider() {
            @Override
            public boolean isSemanticSearchEnabled() {
                return true;
            }

            @Override
            public List<IEmbedding> createEmbeddings(List<String> contents) {
                List<IEmbedding> embeddings = new ArrayList<>();
                for (String text : contents) {
                    // Lucene's cosine score is (1 + cosine) / 2: alpha's cosine with (1, 0, 0) is
                    // 0.9, giving 0.95; beta's is 0, giving 0.5; (-1, 0, 0) gives -1, hence 0.
                    float[] vector = text.contains("zzz") ? new float[] {1, 0, 0}
                            : text.contains("alpha") ? new float[] {0.9f, 0.43589f, 0}
                            : text.contains("beta") ? new float[] {0, 1, 0} : new float[] {-1, 0, 0};
                    // IEmbedding is satisfied by a lambda that returns the vector.
                    embeddings.add(() -> vector);
                }
                return embeddings;
            }
        };
        output.page("one.html", "One", "alpha", null);
        // The 150 repeated words make the page long enough to split into more than one chunk, each
        // embedded as beta.
        output.page("two.html", "Two", "beta ".repeat(150), null);
        engine = output.engine(provider);
        engine.index(output.properties(), null, null);
        // two.html sums two chunks of 0.5, just above the single chunk of one.html.
        Document[] found = search("zzz");
        // With summing, 0.5 + 0.5 = 1.0 beats 0.95; ranking by the best chunk alone would put
        // one.html first.
        assertEquals("two.html", found[0].get("__file_name__"));
        assertEquals("one.html", found[1].get("__file_name__"));
    }

    @Test
    public void semanticSearchOff() throws Exception {
        // With the provider disabled, no keywords documents or vectors are written and a query
        // matched only by meaning finds nothing. Plain word matching still finds drivers.html.
        engine = output.engine(new LocalEmbeddingProvider(false));
        engine.index(output.properties(), null, null);
        assertEquals(0, count("keywords"));
        assertEquals(0, vectors("__text_vector__"));
        assertEquals(0, search("setting up a printer").length);
        assertEquals("drivers.html", search("install printer")[0].get("__file_name__"));
    }

    @Test
    public void manyChunksAreEmbeddedInBatches() throws Exception {
        StringBuilder text = new StringBuilder();
        // 10000 words cycling through 97 distinct ones, "word0" to "word96".
        for (int i = 0; i < 10000; i++) {
            text.append("word").append(i % 97).append(' ');
        }
        output.page("long.html", "Long page", text.toString(), null);
        LocalEmbeddingProvider provider = new LocalEmbeddingProvider(true);
        engine = output.engine(provider);
        engine.index(output.properties(), null, null);
        // 101 chunks of about 150 estimated tokens go in batches of at most 7500 tokens.
        assertTrue(provider.getCalls() >= 3 + 3);
        int documents = count("keywords") + count("semantic");
        // The long page: its title and 10000 words make 101 chunks.
        assertEquals(4 + 3 + 101, documents);
        // Every document of either type carries a text vector.
        assertEquals(documents, vectors("__text_vector__"));
    }
}
