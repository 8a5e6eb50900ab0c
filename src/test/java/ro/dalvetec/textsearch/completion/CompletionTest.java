/*
 * Tests completion in two ways. One is through an IndexerEngine, after indexing reusable DITA
 * paragraphs or, with a subclass that turns on completion fields, plain XML. The other calls
 * SimilarityTrie and TokensUtil directly. The returned completions are compared as their tokens
 * joined by spaces. setUp gives each test an engine on its own temporary index, and tests that
 * need another engine close that one and replace it.
 */
package ro.dalvetec.textsearch.completion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.analysis.CharArraySet;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ro.dalvetec.textsearch.IndexerEngine;
import ro.dalvetec.textsearch.IndexingOptions;
import ro.dalvetec.textsearch.analyzer.HyphenAwareCompoundWordAnalyzer;
import ro.dalvetec.textsearch.completion.trie.SimilarityTrie;
import ro.dalvetec.textsearch.completion.trie.TokensUtil;
import ro.dalvetec.textsearch.props.Properties;
import ro.dalvetec.textsearch.xml.XMLOptionsForTests;

/**
 * Phrase and word completions through the engine, and the rules of the similarity trie.
 */
public class CompletionTest {

    /**
     * An engine that also writes the completion fields of its main documents.
     */
    private static class CompletionFieldsEngine extends IndexerEngine {
        CompletionFieldsEngine(File dir) {
            super(dir);
        }

        /**
         * wordCompletion relies on this switch to get word completions from an ordinary XML file.
         */
        @Override
        protected boolean generatesCompletionFields() {
            return true;
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private IndexerEngine engine;

    @Before
    public void setUp() throws IOException {
        engine = new IndexerEngine(tmp.newFolder("index"), new XMLOptionsForTests(),
                new IndexingOptions(true, true, null, null));
    }

    @After
    public void tearDown() throws IOException {
        engine.close();
    }

    private void indexComponents(String... paragraphs) throws IOException {
        // Each paragraph becomes a p with id p0, p1 and so on, so each one is a separate reusable
        // component.
        StringBuilder topic = new StringBuilder("<topic id='t' class='- topic/topic '><title>Setup</title><body>");
        for (int i = 0; i < paragraphs.length; i++) {
            topic.append("<p class='- topic/p ' id='p").append(i).append("'>").append(paragraphs[i]).append("</p>");
        }
        File f = tmp.newFile("components.dita");
        Files.write(f.toPath(), topic.append("</body></topic>").toString().getBytes(StandardCharsets.UTF_8));
        Properties reusable = new Properties();
        reusable.putProperty("__reusable__", Boolean.TRUE);
        // The callback marks the file reusable so that its paragraphs are indexed as components.
        engine.index(Arrays.asList(f.toURI().toURL()).iterator(), url -> reusable);
    }

    private static List<String> texts(List<? extends Completion> completions) {
        List<String> texts = new ArrayList<>();
        for (Completion c : completions) {
            texts.add(String.join(" ", c.getTokens()));
        }
        return texts;
    }

    @Test
    public void phraseCompletionOverReusableComponents() throws IOException {
        indexComponents("Install the printer driver.", "Then install the printer driver.",
                "Always install the printer driver.", "Or install the scanner.");
        CompletionOptions options = new CompletionOptions();
        // The matching prefix is install the. printer follows it three times and scanner once, so
        // printer ranks first and scores higher.
        List<ScoredCompletion> completions = engine.getCompletions("How to install the", options);
        assertEquals("printer", completions.get(0).getTokens()[0]);
        assertTrue(texts(completions).contains("scanner"));
        assertTrue(completions.get(0).getScore() > completions.get(completions.size() - 1).getScore());

        options.setUseTrie(false);
        // Without the trie, each occurrence comes back as its own completion with a score of 0, in
        // paragraph order.
        List<ScoredCompletion> raw = engine.getCompletions("install the", options);
        assertEquals(Arrays.asList("printer", "printer", "printer", "scanner"), texts(raw));
        assertEquals(0F, raw.get(0).getScore(), 0);

        options.setUseAccumulators(true);
        // Accumulators give the same list as the plain path here.
        assertEquals(raw, engine.getCompletions("install the", options));

        options.setMinimumPrefixSize(2);
        // install is a single token, below the minimum of two, so nothing is offered.
        assertEquals(new ArrayList<>(), engine.getCompletions("install", options));
    }

    @Test
    public void prefixWithoutMatchFallsBackToShorterSuffix() throws IOException {
        indexComponents("Restart the router now.");
        // No component holds zebra restart, so matching retries with the shorter suffix restart.
        List<ScoredCompletion> completions = engine.getCompletions("zebra restart", new CompletionOptions());
        // The stop word "the" leaves an empty position inside the window of two.
        assertEquals(Arrays.asList("router"), texts(completions));
    }

    @Test
    public void wordCompletion() throws IOException {
        engine.close();
        engine = new CompletionFieldsEngine(tmp.newFolder("index2"));
        File f = tmp.newFile("a.xml");
        Files.write(f.toPath(), "<root><p>installation instructions</p></root>".getBytes(StandardCharsets.UTF_8));
        engine.index(Arrays.asList(f.toURI().toURL()).iterator(), null);
        List<ScoredCompletion> completions = engine.getCompletions("inst", new CompletionOptions());
        // Each word completion is the rest of a word that starts with inst.
        assertEquals(Arrays.asList("allation", "ructions"), texts(completions));
        assertTrue(completions.get(0).isWordCompletion());
        // The minimum prefix size counts characters here.
        assertEquals(new ArrayList<>(), engine.getCompletions("i", new CompletionOptions()));
    }

    private static Completion c(String text) {
        return new Completion(text.split(" "));
    }

    @Test
    public void similarityTrieRules() {
        List<Completion> completions = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            completions.add(c("printer driver"));
        }
        completions.add(c("printer"));
        completions.add(c("install guide"));
        completions.add(c("install guide"));
        completions.add(c("a"));
        completions.add(c("a"));
        completions.add(c("zebra"));
        CompletionOptions options = new CompletionOptions();
        options.setMinimumScoreForValidCompletion(2);
        // printer scores 4 (three printer driver plus one printer), printer driver 3 and install
        // guide 2, which meets the minimum of 2.
        List<ScoredCompletion> best = new SimilarityTrie(completions, options).computeBestCompletions();
        // "install" is merged into the equally scored "install guide"; "a" is too short, "zebra" too rare.
        assertEquals(Arrays.asList("printer", "printer driver", "install guide"), texts(best));
        assertEquals(4F, best.get(0).getScore(), 0);
        assertEquals(3F, best.get(1).getScore(), 0);

        // Limited to one token, printer driver is cut to printer and install guide to install.
        options.setMaximumCompletionSize(1);
        assertEquals(Arrays.asList("printer", "install"),
                texts(new SimilarityTrie(completions, options).computeBestCompletions()));
    }

    @Test
    public void tokensUtil() {
        HyphenAwareCompoundWordAnalyzer analyzer = new HyphenAwareCompoundWordAnalyzer(false,
                new CharArraySet(Arrays.asList("the"), true));
        assertTrue(TokensUtil.isStopWord("the", analyzer));
        assertFalse(TokensUtil.isStopWord("printer", analyzer));
        // An end tag must open with </, and the self-closing br below does not count as a start
        // tag.
        assertTrue(TokensUtil.isEndTagMarkup("</p>"));
        assertFalse(TokensUtil.isEndTagMarkup("<p>"));
        assertTrue(TokensUtil.isStartTagMarkup("<p>"));
        assertFalse(TokensUtil.isStartTagMarkup("<br/>"));
        assertTrue(TokensUtil.endsWithDot("end."));
        // A lone dot does not count; some text must come before it.
        assertFalse(TokensUtil.endsWithDot("."));
        assertArrayEquals(new String[] {"a", "b"}, c("a b").getTokens());
    }
}
