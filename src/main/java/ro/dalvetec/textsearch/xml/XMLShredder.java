package ro.dalvetec.textsearch.xml;

import java.util.ArrayDeque;
import java.util.Deque;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.ext.Locator2;
import org.xml.sax.helpers.DefaultHandler;

import ro.dalvetec.textsearch.FieldConstants;
import ro.dalvetec.textsearch.util.Normalizer;
import ro.dalvetec.textsearch.util.TrimUtil;
import ro.dalvetec.textsearch.xml.XMLElementStorageProvider.StorageType;

/**
 * SAX content and lexical handler that builds one Lucene document for an XML file: its root name,
 * title, description, indexed text, comments and processing instructions.
 */
public class XMLShredder extends DefaultHandler implements LexicalHandler {

	/**
	 * Thrown in skimming mode once the head of the document (title and description) is read.
	 */
	@SuppressWarnings("serial")
	public static class SkimmingEndedException extends SAXException {
		public SkimmingEndedException() {
			super("Skimming ended.");
		}
	}

	/**
	 * One entry for each open element.
	 */
	private static final class OpenElement {
		/**
		 * The element's text, kept only when elements go to fields.
		 */
		private final StringBuilder text;

		private OpenElement(StringBuilder text) {
			this.text = text;
		}
	}

	private final XMLShredderConfigurationProvider provider;
	private final String systemId;
	private final boolean skimming;
	private XMLShredderConfiguration configuration;
	private boolean allElementsToFields;
	private int maxDescLength = FieldConstants.DESCRIPTION_FIELD_LENGTH;

	private Locator locator;
	private String encoding;
	private String dtdPublicId;
	private String dtdSystemId;
	private boolean inDTD;
	private String rootLocalName;
	private String title;
	private String description;
	/**
	 * The open title or description element, counted from the root, or -1.
	 */
	private int titleDepth = -1;
	private int descriptionDepth = -1;
	private final StringBuilder titleText = new StringBuilder();
	private final StringBuilder descriptionText = new StringBuilder();
	private int discardDepth = -1;

	private final Deque<OpenElement> stack = new ArrayDeque<>();
	private final StringBuilder text = new StringBuilder();
	private final StringBuilder comments = new StringBuilder();
	private final StringBuilder processingInstructions = new StringBuilder();
	private final Document document = new Document();
	private final Normalizer normalizer = new Normalizer();

	/**
	 * @param provider Chooses the configuration from the root.
	 * @param systemId The document system id.
	 * @param skimming <code>true</code> to stop once the head is read.
	 */
	public XMLShredder(XMLShredderConfigurationProvider provider, String systemId, boolean skimming) {
		this.provider = provider;
		this.systemId = systemId;
		this.skimming = skimming;
	}

	/**
	 * @param allElementsToFields <code>true</code> to put each element's text in a field named after it.
	 */
	public void setAllElementsToFields(boolean allElementsToFields) {
		this.allElementsToFields = allElementsToFields;
	}

	/**
	 * @param maxDescLengthForTests The maximum description length.
	 */
	public void setMaxDescLengthForTests(int maxDescLengthForTests) {
		this.maxDescLength = maxDescLengthForTests;
	}

	/**
	 * @return The encoding reported by the parser, or <code>null</code> when unknown.
	 */
	public String getEncoding() {
		if (encoding == null && locator instanceof Locator2) {
			encoding = ((Locator2) locator).getEncoding();
		}
		return encoding;
	}

	@Override
	public void setDocumentLocator(Locator locator) {
		this.locator = locator;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		getEncoding();
		if (configuration == null) {
			rootLocalName = localName;
			configuration = provider.getConfiguration(atts, localName, uri, dtdPublicId, dtdSystemId, systemId);
		}
		StorageType type = configuration.getStorageType(uri, localName, qName, atts);
		int depth = stack.size();
		if (discardDepth == -1 && type == StorageType.DISCARD) {
			discardDepth = depth;
		}
		if (discardDepth == -1) {
			if (type == StorageType.STORE_AS_TITLE && title == null && titleDepth == -1) {
				titleDepth = depth;
			} else if (type == StorageType.STORE_AS_DESCRIPTION && description == null && descriptionDepth == -1) {
				descriptionDepth = depth;
			}
		}
		stack.push(new OpenElement(allElementsToFields ? new StringBuilder() : null));
		addSpace();
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		OpenElement element = stack.pop();
		int depth = stack.size();
		if (element.text != null && discardDepth == -1) {
			String value = element.text.toString().trim();
			if (!value.isEmpty()) {
				document.add(new TextField(localName, value, Field.Store.YES));
			}
		}
		if (depth == discardDepth) {
			discardDepth = -1;
		}
		if (depth == titleDepth) {
			titleDepth = -1;
			title = TrimUtil.extractDescription(normalizer, titleText.toString(), FieldConstants.TITLE_FIELD_LENGTH);
		}
		if (depth == descriptionDepth) {
			descriptionDepth = -1;
			description = TrimUtil.extractDescription(normalizer, descriptionText.toString(), maxDescLength);
		}
		addSpace();
		if (skimming && title != null && description != null) {
			throw new SkimmingEndedException();
		}
	}

	/**
	 * Separates the text of neighbouring elements.
	 */
	private void addSpace() {
		if (discardDepth == -1) {
			appendSpace(text);
			for (OpenElement e : stack) {
				if (e.text != null) {
					appendSpace(e.text);
				}
			}
			if (titleDepth != -1) {
				appendSpace(titleText);
			}
			if (descriptionDepth != -1) {
				appendSpace(descriptionText);
			}
		}
	}

	private static void appendSpace(StringBuilder b) {
		if (b.length() > 0 && b.charAt(b.length() - 1) != ' ') {
			b.append(' ');
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (discardDepth == -1 && !stack.isEmpty()) {
			text.append(ch, start, length);
			for (OpenElement e : stack) {
				if (e.text != null) {
					e.text.append(ch, start, length);
				}
			}
			if (titleDepth != -1) {
				titleText.append(ch, start, length);
			}
			if (descriptionDepth != -1) {
				descriptionText.append(ch, start, length);
			}
		}
	}

	@Override
	public void processingInstruction(String target, String data) throws SAXException {
		processingInstructions.append(target).append(' ').append(data).append('\n');
	}

	@Override
	public void comment(char[] ch, int start, int length) throws SAXException {
		if (!inDTD) {
			comments.append(ch, start, length).append('\n');
		}
	}

	@Override
	public void startDTD(String name, String publicId, String systemId) throws SAXException {
		dtdPublicId = publicId;
		dtdSystemId = systemId;
		inDTD = true;
	}

	@Override
	public void endDTD() throws SAXException {
		inDTD = false;
	}

	@Override
	public void startEntity(String name) throws SAXException {
		// Entities are read as text.
	}

	@Override
	public void endEntity(String name) throws SAXException {
		// Entities are read as text.
	}

	@Override
	public void startCDATA() throws SAXException {
		// CDATA is read as text.
	}

	@Override
	public void endCDATA() throws SAXException {
		// CDATA is read as text.
	}

	/**
	 * The document built from the events received so far. In skimming mode it holds no text, the
	 * caller adds the raw text.
	 *
	 * @return The Lucene document.
	 */
	public Document getLuceneDocument() {
		if (rootLocalName != null) {
			document.add(new StringField(FieldConstants.XML_ROOT_LOCAL_NAME_FIELD, rootLocalName, Field.Store.YES));
		}
		if (title != null && !title.isEmpty()) {
			document.add(new TextField(FieldConstants.XML_TITLE_FIELD, title, Field.Store.YES));
		}
		if (description != null && !description.isEmpty()) {
			document.add(new TextField(FieldConstants.XML_DESCRIPTION_FIELD, description, Field.Store.YES));
		}
		if (!skimming) {
			document.add(new TextField(FieldConstants.RAW_TEXT_FIELD, text.toString(), Field.Store.NO));
		}
		if (processingInstructions.length() > 0) {
			document.add(new TextField(FieldConstants.XML_PROCESSING_INSTRUCTION_FIELD,
					processingInstructions.toString(), Field.Store.NO));
		}
		if (comments.length() > 0) {
			document.add(new TextField(FieldConstants.XML_COMMENT_FIELD, comments.toString(), Field.Store.NO));
		}
		return document;
	}
}
