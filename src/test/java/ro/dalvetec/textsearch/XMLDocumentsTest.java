/*
 * Feeds content straight to DocumentFactory.buildDocumentsFor and checks the fields of the
 * returned documents. Each source has a system ID under file:/docs/ whose file name varies from
 * test to test. Element 0 of the result is the main document; review and reusable-component
 * documents follow it. The tests cover title and description detection for several XML
 * vocabularies, turning every element into a field, skimming, review processing instructions,
 * reusable components, and content that is not parsed as XML.
 */
package ro.dalvetec.textsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;
import org.junit.Test;
import org.xml.sax.InputSource;

import ro.dalvetec.textsearch.io.TextSearchIOUtil;
import ro.dalvetec.textsearch.props.Properties;
import ro.dalvetec.textsearch.props.PropsInputSource;
import ro.dalvetec.textsearch.xml.XMLOptionsForTests;

/**
 * XML files turned into documents by the document factory, as the engine does.
 */
public class XMLDocumentsTest {

  private static Document[] build(DocumentFactory factory, String name, String content, Properties props)
      throws DocumentCreator.ParseException {
    byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
    // PropsInputSource carries the per-file properties; callers pass null when there are none.
    InputSource is = new PropsInputSource(props);
    // The file name in the system ID is what otherResources varies to get different treatment.
    is.setSystemId("file:/docs/" + name);
    is.setByteStream(new ByteArrayInputStream(bytes));
    return factory.buildDocumentsFor(is, bytes.length);
  }

  private static Document[] build(String name, String content) throws DocumentCreator.ParseException {
    return build(new DocumentFactory(new XMLOptionsForTests(), new IndexingOptions(true, true, null, null)),
        name, content, null);
  }

  private static void assertTitleAndDescription(String title, String description, Document doc) {
    assertEquals(title, doc.get(FieldConstants.XML_TITLE_FIELD));
    assertEquals(description, doc.get(FieldConstants.XML_DESCRIPTION_FIELD));
  }

  private static String text(Document doc) {
    return doc.getField(FieldConstants.RAW_TEXT_FIELD).stringValue();
  }

  @Test
  public void vocabularies() throws Exception {
    // The class attributes mark this as DITA. The section title Other must not become the topic
    // title, and the doubled space in the title is collapsed.
    Document dita = build("t.xml", "<topic id='t' class='- topic/topic ' "
        + "xmlns:ditaarch='http://dita.oasis-open.org/architecture/2005/' ditaarch:DITAArchVersion='1.3'>"
        + "<title class='- topic/title '>Printer  setup</title>"
        + "<shortdesc class='- topic/shortdesc '>Set up the printer.</shortdesc>"
        + "<body class='- topic/body '><section class='- topic/section '><title class='- topic/title '>Other</title>"
        + "</section></body></topic>")[0];
    assertTitleAndDescription("Printer setup", "Set up the printer.", dita);
    assertEquals("topic", dita.get(FieldConstants.XML_ROOT_LOCAL_NAME_FIELD));

    // A .dita file without class attributes still gets DITA handling, with the abstract as its
    // description.
    assertTitleAndDescription("Scanner", "Scan things.", build("s.dita",
        "<concept id='c'><title>Scanner</title><abstract>Scan things.</abstract></concept>")[0]);
    // Here the public DOCTYPE alone gives the task its DITA handling, even though the file ends in
    // .xml.
    assertTitleAndDescription("Named", "By the DOCTYPE.", build("n.xml",
        "<!DOCTYPE task PUBLIC '-//OASIS//DTD DITA Task//EN' 'task.dtd'>"
        + "<task id='t'><title>Named</title><shortdesc>By the DOCTYPE.</shortdesc></task>")[0]);

    // A DocBook 4 article found by its DOCTYPE takes its title and abstract from articleinfo.
    // DocBook 5 is found by its namespace and uses info.
    assertTitleAndDescription("Book four", "About it.", build("d4.xml",
        "<!DOCTYPE article PUBLIC '-//OASIS//DTD DocBook XML V4.5//EN' 'docbookx.dtd'>"
        + "<article><articleinfo><title>Book four</title><abstract><para>About it.</para></abstract>"
        + "</articleinfo><para>Body</para></article>")[0]);
    assertTitleAndDescription("Book five", "Abstract five.", build("d5.xml",
        "<article xmlns='http://docbook.org/ns/docbook'><info><title>Book five</title>"
        + "<abstract><para>Abstract five.</para></abstract></info></article>")[0]);

    // In XHTML the head title is used, and the contents of style and script are kept out of the
    // raw text.
    Document html = build("p.xml", "<html xmlns='http://www.w3.org/1999/xhtml'><head><title>Page</title>"
        + "<style>.secretstyle{}</style><script>var secretscript;</script></head>"
        + "<body><p>Visible words</p></body></html>")[0];
    assertEquals("Page", html.get(FieldConstants.XML_TITLE_FIELD));
    assertTrue(text(html).contains("Visible words"));
    assertTrue(!text(html).contains("secret"));

    // An XSLT stylesheet takes its title and description from the embedded d:doc block.
    assertTitleAndDescription("Transforms", "Makes HTML.", build("x.xml",
        "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform' xmlns:d='urn:doc'>"
        + "<d:doc><d:title>Transforms</d:title><d:desc>Makes HTML.</d:desc></d:doc>"
        + "<xsl:template match='/'><p>out</p></xsl:template></xsl:stylesheet>")[0]);
    // An XML Schema takes its description from the annotation documentation.
    Document xsd = build("s.xml", "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:annotation>"
        + "<xs:documentation>Order schema.</xs:documentation></xs:annotation></xs:schema>")[0];
    assertEquals("Order schema.", xsd.get(FieldConstants.XML_DESCRIPTION_FIELD));

    // For an unknown vocabulary, elements named like title and description are picked, whatever
    // their case. Comments and processing instructions get fields of their own.
    Document other = build("o.xml", "<?proc some data?><!-- a remark --><root><Title>Any</Title>"
        + "<description>Heuristic.</description></root>")[0];
    assertTitleAndDescription("Any", "Heuristic.", other);
    assertEquals("root", other.get(FieldConstants.XML_ROOT_LOCAL_NAME_FIELD));
    assertTrue(other.get(FieldConstants.XML_COMMENT_FIELD).contains("a remark"));
    assertTrue(other.get(FieldConstants.XML_PROCESSING_INSTRUCTION_FIELD).contains("proc some data"));
  }

  @Test
  public void allElementsToFields() throws Exception {
    DocumentFactory factory = new DocumentFactory(new XMLOptionsForTests(),
        new IndexingOptions(null, true, true, null, null, true, "UTF-8", -1, true, null));
    Document doc = build(factory, "a.xml", "<order><item>pen</item><price>3</price></order>", null)[0];
    assertEquals("pen", doc.get("item"));
    assertEquals("3", doc.get("price"));
    // A parent's field holds its descendants' text, joined by a space.
    assertEquals("pen 3", doc.get("order"));
  }

  @Test
  public void skimming() throws Exception {
    String content = "<root><title>Head</title><description>Desc</description><p>tail words</p></root>";
    // notAware passes false as the sixth argument and sizeLimit passes a limit of 10 as the
    // eighth. Both must still give the title and the full raw text.
    DocumentFactory notAware = new DocumentFactory(new XMLOptionsForTests(),
        new IndexingOptions(null, true, true, null, null, false, "UTF-8", -1, false, null));
    DocumentFactory sizeLimit = new DocumentFactory(new XMLOptionsForTests(),
        new IndexingOptions(null, true, true, null, null, true, "UTF-8", 10, false, null));
    for (DocumentFactory factory : Arrays.asList(notAware, sizeLimit)) {
      Document[] docs = build(factory, "a.xml", content, null);
      assertEquals(1, docs.length);
      assertEquals("Head", docs[0].get(FieldConstants.XML_TITLE_FIELD));
      assertEquals(content, TextSearchIOUtil.readFully(docs[0].getField("__text__").readerValue()));
    }
    // A truncated head still gives the raw text.
    Document[] docs = build(notAware, "b.xml", "<root><p>no title", null);
    assertEquals("<root><p>no title", TextSearchIOUtil.readFully(docs[0].getField("__text__").readerValue()));

    try {
      // With default options, the mismatched end tag must raise ParseException.
      build("bad.xml", "<root><p>unclosed</root>");
      fail("Malformed XML must not parse.");
    } catch (DocumentCreator.ParseException e) {
      // The engine then indexes the file as plain text.
    }
  }

  @Test
  public void reviews() throws Exception {
    Document[] docs = build("r.xml", "<root><p>Start "
        + "<?insert_start author=\"ann\" timestamp=\"20240102T030405+0000\"?>added words<?insert_end?>"
        + "<?delete author=\"bob\" content=\"removed text\"?>"
        + "<?comment_start author=\"ann\" comment=\"Check this sentence\"?>commented<?comment_end?>"
        + "<?highlight_start author=\"cy\" color=\"yellow\"?>marked<?highlight_end?></p></root>");
    // One main document plus one per review (insert, delete, comment and highlight) makes five, in
    // source order.
    assertEquals(5, docs.length);
    Document insert = docs[1];
    assertEquals("insert", insert.get(FieldConstants.REVIEW_TYPE_FIELD));
    assertEquals("ann", insert.get(FieldConstants.REVIEW_AUTHOR_FIELD));
    assertEquals("added words", insert.get(FieldConstants.REVIEW_CONTENT_FIELD));
    // The timestamp attribute is stored as epoch milliseconds, and a separate point field is also
    // added.
    assertEquals(1704164645000L, insert.getField(FieldConstants.REVIEW_TIMESTAMP_FIELD).numericValue());
    assertNotNull(insert.getField(FieldConstants.REVIEW_TIMESTAMP_POINT));
    // Position 6 is the length of "Start " that precedes the insert in the text.
    assertEquals(6, insert.getField(FieldConstants.REVIEW_RELATIVE_POSITION_FIELD).numericValue());

    assertEquals("delete", docs[2].get(FieldConstants.REVIEW_TYPE_FIELD));
    // A delete encloses no text, so the removed words come from its content attribute.
    assertEquals("removed text", docs[2].get(FieldConstants.REVIEW_DESCRIPTION_CONTENT_FIELD));
    assertEquals("comment", docs[3].get(FieldConstants.REVIEW_TYPE_FIELD));
    assertEquals("Check this sentence", docs[3].get(FieldConstants.REVIEW_DESCRIPTION_COMMENT_FIELD));
    assertEquals("commented", docs[3].get(FieldConstants.REVIEW_CONTENT_FIELD));
    assertEquals("yellow", docs[4].get(FieldConstants.REVIEW_HIGHLIGHT_COLOR_FIELD));
  }

  @Test
  public void reviewEndClosesLastOpenStartOfItsType() throws Exception {
    Document[] docs = build("r.xml", "<root><?comment_start author=\"outer\"?>a "
        + "<?comment_start author=\"inner\"?>b<?comment_end?> c<?comment_end?></root>");
    // Documents follow the order in which ranges close, so the inner comment, closed first, comes
    // before the outer one. The outer one spans a, b and c.
    assertEquals("inner", docs[1].get(FieldConstants.REVIEW_AUTHOR_FIELD));
    assertEquals("b", docs[1].get(FieldConstants.REVIEW_CONTENT_FIELD));
    assertEquals("a b c", docs[2].get(FieldConstants.REVIEW_CONTENT_FIELD));
  }

  @Test
  public void reusableComponents() throws Exception {
    Properties props = new Properties();
    props.putProperty(FieldConstants.REUSABLE_COMPONENT_TYPE_FIELD, Boolean.TRUE);
    DocumentFactory factory = new DocumentFactory(new XMLOptionsForTests(), new IndexingOptions(true, true, null, null));
    // The DTD is not there: with the entity resolver disabled it is not read.
    Document[] docs = build(factory, "c.txt", "<!DOCTYPE topic SYSTEM 'topic.dtd'>"
        + "<topic id='top' class='- topic/topic '><title>T</title>"
        + "<body class='- topic/body '><p class='- topic/p ' id='p1'>Install the driver.</p></body></topic>", props);
    assertEquals(2, docs.length);
    // The p with an id becomes a component whose path joins the topic id and the element id.
    assertEquals("top/p1", docs[1].get(FieldConstants.REUSABLE_COMPONENT_PATH_FIELD));
    assertEquals("Install the driver.", docs[1].get(FieldConstants.REUSABLE_COMPONENT_DESCRIPTION_FIELD));
  }

  @Test
  public void otherResources() throws Exception {
    // A .txt name gets the plain-text handling, whose description is the text itself.
    Document txt = build("a.txt", "just text")[0];
    assertEquals("just text", txt.get("__desc__"));
    // An unknown extension yields an empty document rather than an error.
    assertEquals(0, build("a.unknown", "anything")[0].getFields().size());
    DocumentFactory ignoring = new DocumentFactory(new XMLOptionsForTests(),
        new IndexingOptions(true, true, "*.xml", null));
    // A file that matches the ignore pattern also gives an empty document.
    List<IndexableField> fields = build(ignoring, "a.xml", "<root/>", null)[0].getFields();
    assertEquals(0, fields.size());
    // Without an extension, no description is made.
    assertNull(build("noext", "x")[0].get("__desc__"));
  }
}
