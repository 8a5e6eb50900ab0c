package ro.dalvetec.textsearch.dita;

import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexableField;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import ro.dalvetec.textsearch.util.Normalizer;
import ro.dalvetec.textsearch.util.TrimUtil;

/**
 * SAX handler that builds one Lucene document for each non-topic element that has both a class and
 * an id. The documents are read through getLuceneDocuments after parsing.
 */
public class ReusableComponentShredder extends DefaultHandler {
	private static final Logger logger = LogManager.getLogger(ReusableComponentShredder.class.getName());
	
	private Normalizer normalizer;
	
    /**
     * One entry for every open element, pushed on start and popped on end. Only reusable
     * components carry a document under construction.
     */
    private static final class ContextElement {
        public ContextElement(String id, boolean isTopic, Document doc) {
            this.id = id;
            this.isTopic = isTopic;
            if(doc != null)
                this.underConstructionDocument = new UnderConstructionDocument(doc);
        }
        private String id;
        private boolean isTopic;
        private UnderConstructionDocument underConstructionDocument;
    }
    
    /**
     * An encapsulation of a Lucene document and its construction text data.
     *
     */
    private static final class UnderConstructionDocument {

        private Document doc;
        private StringBuilder buff;

        /**
         * A Lucene document that is currently under construction and its text data.
         * 
         * @param doc - An empty Lucene document instance.
         */
        public UnderConstructionDocument(Document doc) {
            this.doc = doc;
        }

        /**
         * Adds text to the Lucene document.
         * 
         * @param ch The characters from the XML document.
         * @param start The start position in the array.
         * @param length The number of characters to read from the array.
         */
        public void addText(char[] ch, int start, int length) {
            // Created on first text, so an element without text keeps a null buffer and getText
            // gives "".
            if (buff == null) {
                buff = new StringBuilder(length);
            }
            buff.append(ch, start, length);
        }

        /**
         * Adds a space to the Lucene document -- useful between parts of descriptions.
         * Space is added only if previous char is not space.
         */
        public void addSpace() {
            if (buff == null) {
                buff = new StringBuilder();
            }
            // Never adds a leading space to an empty buffer or a second space after one.
            if (buff.length() > 0) {
                if (buff.charAt(buff.length() - 1) != ' ') {
                    buff.append(' ');
                }
            }
        }

        /**
         * @return The Lucene document which is currently under construction.
         */
        public Document getDocument() {
            return this.doc;
        }

        /**
         * @return The text data that is currently associated with the document that is under
         *         construction.
         */
        public String getText() {
            String txt;
            if (this.buff == null) {
                txt = "";
            } else {
                txt = this.buff.toString();
            }
            return txt;
        }
    }    
    
    /**
     * push adds at the head and iteration starts at the head, so loops over this stack go from the
     * innermost element outward.
     */
    private final Deque<ContextElement> contextStack = new LinkedList<ContextElement>();
    private final List<Document> documents = new ArrayList<Document>();
    
    /**
     * Normalizes a string and extracts a maximum number of characters from it to
     * use as a description.
     * 
     * @param text A text string.
     * @return The description string built from text normalization.
     */
    private String extractDescription(String text) {
        if (normalizer == null) {
            normalizer = new Normalizer();
        }
        return TrimUtil.extractDescription(normalizer, text, 256);
    }    
    
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        String cls = attributes.getValue("class");
        // The surrounding spaces require the whole token, so a longer token that only contains it
        // does not count.
        boolean isTopic = cls != null && cls.contains(" topic/topic ");
        String id = attributes.getValue("id");
        Document doc = null;
        if(!isTopic && cls != null && id != null) {
            // We have a reusable component
            doc = new Document();
            // Documents are listed in start-tag order. The text, full-text and description fields
            // are added later in endElement.
            documents.add(doc);
            doc.add(new StringField("__reusable__", "true", Field.Store.NO));
            doc.add(new StringField("__reusable_class__", cls, Field.Store.YES));
            doc.add(new StringField("__reusable_name__", qName, Field.Store.YES));
            // Called before this element is pushed, so only ancestors are searched. The result is
            // null when no ancestor is a topic.
            String topicID = getParentTopicID();
            String path = topicID + '/' + id;
            doc.add(new TextField("__reusable_path__", path, Field.Store.YES));
			if (logger.isDebugEnabled()) {
				logger.debug("Reusable component: @class: " + cls + ", qname: " + qName + ", path " + path);

			}
        }
        // Separates text from before this element in every enclosing component buffer. The new
        // element is not on the stack yet.
        addSpaceBreak();
        // Pushed for every element, reusable or not, so each endElement pop matches its start tag.
        contextStack.push(new ContextElement(id, isTopic, doc));
    }
    
    private String getParentTopicID() {
        String topicID = null;
        ContextElement ce;
        for(Iterator<ContextElement> iter = contextStack.iterator(); iter.hasNext();) {
            ce = iter.next();
            // The first topic found is the nearest enclosing one.
            if(ce.isTopic) {
                topicID = ce.id;
                break;
            }
        }
        return topicID;
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        ContextElement pop = contextStack.pop();
        UnderConstructionDocument ucd = pop.underConstructionDocument;
        if(ucd != null) {
            Document document = ucd.getDocument();
            IndexableField field = document.getField("__reusable_path__");
            String text = ucd.getText();
            // The path is appended only to the searchable copy. The description is built from the
            // element text alone.
            StringBuilder rawText = new StringBuilder(text);
            if(field != null) {
                String stringValue = field.stringValue();
                if(stringValue != null && !stringValue.isEmpty()) {
                    rawText.append(" ");
                    rawText.append(stringValue);
                }
            }
            // The searchable text also contains the component path
            document.add(new TextField("__text__", rawText.toString(), Field.Store.NO));
            if (normalizer == null) {
                normalizer = new Normalizer();
            }
            // Normalized and cut to at most 256 characters.
            document.add(new StringField("__reusable_description__", extractDescription(text), Field.Store.YES));
        }
        // The closed element is already popped, so only its ancestors get the separating space.
        addSpaceBreak();
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        ContextElement ce;
        // Text goes to every open component, so a nested component's text is also part of each
        // enclosing component.
        for(Iterator<ContextElement> iter = contextStack.iterator(); iter.hasNext();) {
            ce = iter.next();
            if(ce.underConstructionDocument != null) {
                ce.underConstructionDocument.addText(ch, start, length);
            }
        }
    }
    
    /**
     * Adds a space break to all "underConstructionDocument" fields from the current stack of
     * contexts.
     */
    private void addSpaceBreak() {
        ContextElement ce;
        for (Iterator<ContextElement> iter = contextStack.iterator(); iter.hasNext();) {
            ce = iter.next();
            if (ce.underConstructionDocument != null) {
                ce.underConstructionDocument.addSpace();
            }
        }
    }

	/**
	 * Returns the internal list that parsing fills, not a copy.
	 */
	public List<Document> getLuceneDocuments() {
		return documents;
	}
}
