/*
 * Tests the analyzers and the language support by comparing token lists. tokens drains an
 * analyzer's stream and returns each term. The checks cover hyphen handling, tokenizer rules,
 * offsets, the maximum token length, the language table's order and analyzers, and the stop words
 * for several languages.
 */
package ro.dalvetec.textsearch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.junit.Test;

import ro.dalvetec.textsearch.analyzer.HyphenAwareCompoundWordAnalyzer;
import ro.dalvetec.textsearch.analyzer.OriginalStandardAnalyzer;

/**
 * The analyzers and the language table.
 */
public class AnalyzerTest {

  /**
   * Lucene requires reset before the first incrementToken and end before close; try-with-resources
   * closes the stream.
   */
  static List<String> tokens(Analyzer analyzer, String text) throws IOException {
    List<String> tokens = new ArrayList<>();
    try (TokenStream ts = analyzer.tokenStream("f", text)) {
      CharTermAttribute term = ts.addAttribute(CharTermAttribute.class);
      ts.reset();
      while (ts.incrementToken()) {
        tokens.add(term.toString());
      }
      ts.end();
    }
    return tokens;
  }

  @Test
  public void hyphenAwareAnalyzer() throws IOException {
    // The flag sets whether the parts of a hyphenated word follow the whole word; in both cases
    // terms are lowercased and "the" is dropped.
    assertEquals(Arrays.asList("foo-bar", "foo", "bar", "baz"),
        tokens(new HyphenAwareCompoundWordAnalyzer(true), "Foo-Bar the Baz"));
    assertEquals(Arrays.asList("foo-bar", "baz"),
        tokens(new HyphenAwareCompoundWordAnalyzer(false), "Foo-Bar the Baz"));
    // The given stop set is used instead of the default one, so "baz" is dropped and "the" stays.
    assertEquals(Arrays.asList("foo-bar", "the"),
        tokens(new HyphenAwareCompoundWordAnalyzer(false, new CharArraySet(Arrays.asList("baz"), true)),
            "Foo-Bar the Baz"));
  }

  @Test
  public void tokenizerRules() throws IOException {
    // An empty stop set keeps every word, so the list below shows only what the tokenizer rules
    // join and split.
    OriginalStandardAnalyzer analyzer = new OriginalStandardAnalyzer(CharArraySet.EMPTY_SET);
    // Joiners stay inside a word only between letters or digits.
    assertEquals(Arrays.asList("mail@host.com", "end", "don't", "x_y"),
        tokens(analyzer, "mail@host.com. End- don't, x_y"));
    // A joiner that ends a word is not in the token's offsets.
    List<String> spans = new ArrayList<>();
    // In "Setup guide. x_ y-z" the period at 11 and the underscore at 14 fall outside the spans,
    // while y-z keeps its inner hyphen and spans 16-19.
    try (TokenStream ts = analyzer.tokenStream("f", "Setup guide. x_ y-z")) {
      OffsetAttribute offsets = ts.addAttribute(OffsetAttribute.class);
      ts.reset();
      while (ts.incrementToken()) {
        spans.add(offsets.startOffset() + "-" + offsets.endOffset());
      }
      ts.end();
    }
    assertEquals(Arrays.asList("0-5", "6-11", "13-14", "16-19"), spans);
    // With a maximum of 4, "abcdef" is split into "abcd" and "ef" instead of being dropped.
    analyzer.setMaxTokenLength(4);
    assertEquals(Arrays.asList("abcd", "ef"), tokens(analyzer, "abcdef"));
  }

  @Test
  public void languageTable() {
    LangToAnalyzer table = new LangToAnalyzer();
    String[] languages = table.getSupportedLanguages();
    String[] sorted = languages.clone();
    Arrays.sort(sorted);
    // Comparing with a sorted clone checks that getSupportedLanguages returns the codes already in
    // sorted order.
    assertArrayEquals(sorted, languages);
    for (String lang : languages) {
      // Each listed language must build an analyzer both with no extra stop words and with a
      // one-word list; lang is the assertion message, so a failure names the language.
      assertNotNull(lang, table.buildAnalyzer(lang, null));
      assertNotNull(lang, table.buildAnalyzer(lang, Arrays.asList("foo")));
    }
    // An unknown code yields null rather than throwing.
    assertNull(table.buildAnalyzer("xx", null));
  }

  @Test
  public void stopWordsForLanguage() {
    // A null language still yields a list, one that contains "the".
    assertTrue(Arrays.asList(IndexerEngine.getStopWordsForLanguage(null)).contains("the"));
    assertTrue(Arrays.asList(IndexerEngine.getStopWordsForLanguage("de")).contains("und"));
    assertTrue(Arrays.asList(IndexerEngine.getStopWordsForLanguage("nl")).contains("de"));
    assertTrue(Arrays.asList(IndexerEngine.getStopWordsForLanguage("sv")).contains("och"));
    // For Japanese the test checks only that the list is not empty.
    assertTrue(IndexerEngine.getStopWordsForLanguage("ja").length > 0);
    String[] english = IndexerEngine.getStopWordsForLanguage("en");
    String[] sorted = english.clone();
    Arrays.sort(sorted);
    // The English stop words must come back in sorted order.
    assertArrayEquals(sorted, english);
  }
}
