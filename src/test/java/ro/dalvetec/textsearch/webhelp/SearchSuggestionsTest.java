/*
 * Checks that the WebHelp engine suggests titles and single words for a typed prefix, and that it
 * filters the phrase completions it offers after a word. setUp writes two pages through
 * WebHelpOutput and opens an engine without an embedding provider, and tearDown closes it. Nothing
 * is indexed in setUp, so each test calls index before it expects results.
 */
package ro.dalvetec.textsearch.webhelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ro.dalvetec.textsearch.completion.CompletionOptions;
import ro.dalvetec.textsearch.completion.ScoredCompletion;

/**
 * WebHelp search suggestions and the filtering of its completions.
 */
public class SearchSuggestionsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private WebHelpOutput output;
    private WebHelpIndexerEngine engine;

    @Before
    public void setUp() throws IOException {
        output = new WebHelpOutput(tmp.getRoot());
        output.page("a.html", "Installing the printer", "The installation of the printer.", null);
        output.page("b.html", "Install guide", "Configure port 8080 first. Configure proxy settings later.", null);
        // The engine is opened but nothing is indexed yet, so the first assertion of suggestions
        // can see an empty list.
        engine = output.engine(null);
    }

    @After
    public void tearDown() throws IOException {
        engine.close();
    }

    /**
     * Keeps the suggestions' order, so the assertions below can check ranking as well as content.
     */
    private static List<String> values(List<SearchSuggestion> suggestions) {
        List<String> values = new ArrayList<>();
        for (SearchSuggestion s : suggestions) {
            values.add(s.getValue());
        }
        return values;
    }

    @Test
    public void suggestions() throws IOException {
        CompletionOptions options = new CompletionOptions();
        // Before index runs there is nothing to suggest from, so the result is an empty list
        // rather than an error.
        assertEquals(new ArrayList<>(), engine.getSearchSuggestions("inst", options));

        engine.index(output.properties(), null, null);
        List<SearchSuggestion> suggestions = engine.getSearchSuggestions("inst", options);
        List<String> values = values(suggestions);
        // Both page titles starting with "inst" come first, in lower case, and "install guide"
        // ranks above "installing the printer".
        assertEquals(Arrays.asList("install guide", "installing the printer"), values.subList(0, 2));
        assertTrue(suggestions.get(0).isTitle());
        // Single words follow the titles: "install" from page b's title, "installing" from page
        // a's title and "installation" from page a's body.
        assertTrue(values.containsAll(Arrays.asList("install", "installing", "installation")));
        // A word found in several places appears only once, so the list holds no duplicates.
        assertEquals(values.size(), values.stream().distinct().count());
        // Prefix matching ignores case: "INST" yields exactly the same list, in the same order.
        assertEquals(values, values(engine.getSearchSuggestions("INST", options)));
    }

    @Test
    public void completionsAreFiltered() throws IOException {
        engine.index(output.properties(), null, null);
        List<String> completions = new ArrayList<>();
        // Page b's body holds "Configure port 8080 first" and "Configure proxy settings later",
        // but only "proxy settings" is expected to be offered.
        for (ScoredCompletion c : engine.getCompletions("Configure", new CompletionOptions())) {
            completions.add(String.join(" ", c.getTokens()));
        }
        assertEquals(Arrays.asList("proxy settings"), completions);

        // Of these four hand-made candidates, only the one-token "guide" should survive filtering.
        // The phrase ending in "the", the lone "the" and the phrase holding "f(x)" are all
        // expected to be dropped.
        List<ScoredCompletion> raw = new ArrayList<>(Arrays.asList(
                new ScoredCompletion(3, new String[] {"guide", "to", "the"}),
                new ScoredCompletion(2, new String[] {"guide"}),
                new ScoredCompletion(1, new String[] {"the"}),
                new ScoredCompletion(1, new String[] {"call", "f(x)"})));
        List<ScoredCompletion> filtered = engine.filterCompletions(raw, null);
        assertEquals(1, filtered.size());
        assertEquals("guide", filtered.get(0).getTokens()[0]);
        assertEquals(1, filtered.get(0).getTokens().length);
    }
}
