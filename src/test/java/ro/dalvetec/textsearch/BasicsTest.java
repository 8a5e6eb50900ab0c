/*
 * Checks four small units on their own: ignore patterns given as a comma-separated glob list, the
 * description and raw-text fields of the plain-text document creator, the compatibility marker
 * that decides when an index folder must be emptied, and the URL and folder helpers of
 * TextSearchIOUtil. The index and IO tests work under the temporary folder, which JUnit creates
 * before each test and deletes after it.
 */
package ro.dalvetec.textsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.lucene.document.Document;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;

import ro.dalvetec.textsearch.io.TextSearchIOUtil;
import ro.dalvetec.textsearch.txt.PlainTextDocumentCreator;

/**
 * Ignore patterns, plain-text documents, index compatibility and the IO helpers.
 */
public class BasicsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void ignorePatterns() {
    // The space after the first comma is trimmed, since the temp pattern still matches. The empty
    // entries left by the trailing commas match nothing, since y.xml stays unignored.
    IgnoreHandler handler = new IgnoreHandler("*.bak, */temp/*,,");
    assertTrue(handler.isIgnored("file:/a/x.bak"));
    assertTrue(handler.isIgnored("file:/a/temp/y.xml"));
    assertFalse(handler.isIgnored("file:/a/y.xml"));
    // Literal characters of the pattern are not regular expression syntax.
    assertFalse(new IgnoreHandler("a.b").isIgnored("axb"));
    // A null pattern list ignores nothing.
    assertFalse(new IgnoreHandler(null).isIgnored("file:/a/x.bak"));
  }

  private static Document[] plainText(String text, int descLen) throws IOException {
    InputSource is = new InputSource(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    // The text goes in as UTF-8 bytes, matching the encoding the creator is built with.
    return new PlainTextDocumentCreator("UTF-8", descLen).createDocuments(is, -1);
  }

  @Test
  public void plainTextDocuments() throws IOException {
    // The first 20 characters are two spaces, Printer, a space, two tabs, a space and drivers.
    // Runs of whitespace collapse to one space and the ends are trimmed, which gives the expected
    // description.
    String text = "  Printer \t\t drivers\n\n  and   more words that go past the limit";
    Document doc = plainText(text, 20)[0];
    // The description is made of the first 20 characters read.
    assertEquals("Printer drivers", doc.get("__desc__"));
    // The raw text field is a reader over the whole input, not cut at the description limit.
    assertEquals(text, TextSearchIOUtil.readFully(doc.getField("__text__").readerValue()));

    // Empty input still yields a document, but one with no description field.
    assertNull(plainText("", 20)[0].get("__desc__"));
  }

  @Test
  public void indexCompatibility() throws IOException {
    File index = new File(tmp.getRoot(), "index");
    IndexingOptions options = new IndexingOptions(true, true, null, null);
    Compatibility compatibility = new Compatibility(index);
    // On a missing folder, the first call creates it and writes the marker file.
    compatibility.handleCompatibility(options);
    File marker = new File(index, compatibility.getCompatibilityFileName());
    assertTrue(marker.isFile());

    File data = new File(index, "data");
    Files.write(data.toPath(), new byte[] {1});
    // Equal options keep the existing index data.
    compatibility.handleCompatibility(new IndexingOptions(true, true, null, null));
    assertTrue(data.exists());

    // A changed ignore pattern makes the index incompatible. Its data is deleted and a new marker
    // is written, so the new options then check as compatible.
    compatibility.handleCompatibility(new IndexingOptions(true, true, "*.bak", null));
    assertFalse(data.exists());
    assertTrue(marker.isFile());
    assertTrue(compatibility.isCompatible(new IndexingOptions(true, true, "*.bak", null)));
  }

  @Test
  public void ioHelpers() throws IOException {
    // The fragment and query are stripped by default. Passing false keeps the fragment.
    assertEquals("b.html", TextSearchIOUtil.extractFileName("http://h/a/b.html#x"));
    assertEquals("page.html", TextSearchIOUtil.extractFileName("dir/page.html?x=1#s"));
    assertEquals("b.html#x", TextSearchIOUtil.extractFileName("http://h/a/b.html#x", false));

    File dir = tmp.newFolder("d");
    new File(dir, "e/f").mkdirs();
    Files.write(new File(dir, "e/f/g.txt").toPath(), new byte[] {1});
    // deleteDir removes nested folders and their files, then the folder itself.
    TextSearchIOUtil.deleteDir(dir);
    assertFalse(dir.exists());
  }
}
