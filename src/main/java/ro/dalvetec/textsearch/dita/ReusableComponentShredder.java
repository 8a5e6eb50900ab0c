/*
 * Acts as a SAX handler that turns every non-topic element carrying both a class and an id
 * attribute into a Lucene Document. A stack of context entries mirrors the open element nesting.
 * Character events are appended to every open component, and space breaks are added at each start
 * and end tag so that words from adjacent elements stay apart. When a component's element closes,
 * its gathered text plus a path built from the enclosing topic id and its own id fill the text,
 * completion-term and description fields. The documents are collected and read back through
 * getLuceneDocuments once parsing is done.
 */
package ro.dalvetec.textsearch.dita;

import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexableField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import ro.dalvetec.textsearch.FieldConstants;
import ro.dalvetec.textsearch.fields.StoredTextField;
import ro.dalvetec.textsearch.fields.TextWithTermVectorsAndPositionsField;
import ro.dalvetec.textsearch.util.Normalizer;
import ro.dalvetec.textsearch.util.TrimUtil;

public class ReusableComponentShredder extends DefaultHandler {

    private static final Logger logger = LoggerFactory.getLogger(ReusableComponentShredder.class.getName());

    /**
     * One entry per open element. The id and isTopic fields let getParentTopicID find the nearest
     * enclosing topic, and underConstructionDocument is set only for elements that became
     * documents.
     */
    private static final class ContextElement {

        private String id;
        private boolean isTopic;
        private UnderConstructionDocument underConstructionDocument;

        public ContextElement(String id, boolean isTopic, Document doc) {
            this.id = id;
            this.isTopic = isTopic;
            if (doc != null) {
                this.underConstructionDocument = new UnderConstructionDocument(doc);
            }
        }
    }

    /**
     * Pairs a document with the text gathered for it; the buffer stays null until the first text
     * or space break arrives.
     */
    private static final class UnderConstructionDocument {

        private Document doc;
        private StringBuilder buff;

        public UnderConstructionDocument(Document doc) {
            this.doc = doc;
        }

        /**
         * Copies the slice at once, since SAX may reuse the character array after the callback
         * returns.
         */
        public void addText(char[] ch, int start, int length) {
            if (this.buff == null) {
                this.buff = new StringBuilder(length);
            }

            this.buff.append(ch, start, length);
        }

        public void addSpace() {
            if (this.buff == null) {
                this.buff = new StringBuilder();
            }

            // A single separator is added only after real content, so there is no leading space
            // and no run of spaces; for example "Hi" becomes "Hi " and a second call leaves it
            // unchanged.
            if (this.buff.length() > 0 && this.buff.charAt(this.buff.length() - 1) != ' ') {
                this.buff.append(' ');
            }
        }

        public Document getDocument() {
            return this.doc;
        }

        public String getText() {
            String txt;
            if (this.buff == null) {
                txt = "";
            } else {
                txt = buff.toString();
            }
            return txt;
        }
    }

    /**
     * Created on the first description extraction and reused for the rest of the parse.
     */
    private Normalizer normalizer;

    private String extractDescription(String text) {
        if (normalizer == null) {
            normalizer = new Normalizer();
        }
        return TrimUtil.extractDescription(normalizer, text, FieldConstants.DESCRIPTION_FIELD_LENGTH);
    }

    /**
     * Push and iteration both work from the front, so iterators walk from the innermost open
     * element outwards.
     */
    private final Deque<ContextElement> contextStack = new LinkedList<>();
    /**
     * Filled in start-tag order; each document receives its text fields only when its element
     * closes.
     */
    private final List<Document> documents = new ArrayList<>();

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

        String cls = attributes.getValue("class");
        // Topic elements are recognised by the space-delimited topic/topic token in class and
        // never become documents themselves.
        boolean isTopic = cls != null && cls.contains(" topic/topic ");
        String id = attributes.getValue("id");

        Document doc = null;
        if (!isTopic && cls != null && id != null) {
            doc = new Document();
            this.documents.add(doc);
            doc.add(new StringField("__reusable__", "true", Field.Store.NO));
            doc.add(new StringField("__reusable_class__", cls, Field.Store.YES));
            doc.add(new StringField("__reusable_name__", qName, Field.Store.YES));

            String topicID = getParentTopicID();

            // The path is the nearest enclosing topic id, a slash and the element id; for example
            // topic t1 and element p3 give t1/p3.
            String path = topicID + "/" + id;
            doc.add(new TextField("__reusable_path__", path, Field.Store.YES));

            if (logger.isDebugEnabled()) {
                logger.debug("Reusable component: @class: " + cls + ", qname: " + qName + ", path " + path);
            }

        }

        // Runs before the push, so the break lands in enclosing components' buffers and separates
        // their words from this element's text, while the new entry gets none.
        this.addSpaceBreak();

        contextStack.push(new ContextElement(id, isTopic, doc));

    }

    /**
     * Returns the id of the innermost open topic, or null when no topic element is open.
     */
    private String getParentTopicID() {
        String topicID = null;
        Iterator<ContextElement> iter = this.contextStack.iterator();
        while (iter.hasNext()) {
            ContextElement ce = iter.next();
            if (ce.isTopic) {
                topicID = ce.id;
                break;
            }
        }
        return topicID;
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {

        // Pops the entry pushed by the matching startElement, relying on SAX's balanced start and
        // end calls.
        ContextElement element = contextStack.pop();

        UnderConstructionDocument ucd = element.underConstructionDocument;
        if (ucd != null) {
            Document document = ucd.getDocument();

            IndexableField field = document.getField("__reusable_path__");

            String text = ucd.getText();
            // The indexed value is the gathered text, a space and the path; for example text Hi
            // with path t1/p3 gives "Hi t1/p3".
            StringBuilder rawText = new StringBuilder(text);
            if (field != null) {
                String stringValue = field.stringValue();
                if (stringValue != null && !stringValue.isEmpty()) {
                    rawText.append(" ");
                    rawText.append(stringValue);
                }
            }
            String value = rawText.toString();
            document.add(new StoredTextField("__text__", value));
            document.add(new TextWithTermVectorsAndPositionsField("__completion_terms__", value));
            if (normalizer == null) {
                normalizer = new Normalizer();
            }
            // The description is taken from the gathered text alone, without the appended path.
            document.add(new StringField("__reusable_description__", extractDescription(text), Field.Store.YES));
        }

        // Runs after the pop, so only ancestors get the break; the closed element's text is
        // already final.
        this.addSpaceBreak();
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Text goes to every open component, so an outer component's text also holds the text of
        // all components nested inside it.
        Iterator<ContextElement> iter = this.contextStack.iterator();
        while (iter.hasNext()) {
            ContextElement ce = iter.next();
            if (ce.underConstructionDocument != null) {
                ce.underConstructionDocument.addText(ch, start, length);
            }
        }
    }

    private void addSpaceBreak() {
        Iterator<ContextElement> iter = this.contextStack.iterator();
        while (iter.hasNext()) {
            ContextElement ce = iter.next();
            if (ce.underConstructionDocument != null) {
                ce.underConstructionDocument.addSpace();
            }
        }
    }

    /**
     * Returns the internal list itself; documents whose elements have not closed yet have no text
     * fields.
     */
    public List<Document> getLuceneDocuments() {
        return this.documents;
    }
}
