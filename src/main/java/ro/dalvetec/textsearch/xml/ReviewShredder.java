/*
 * Turns review markers, carried as processing instructions, into Lucene documents, one per review.
 * characters keeps a running count of text characters and appends each chunk to every review still
 * open. An open review's content is therefore all text between its start and end markers,
 * including the text of nested reviews. A delete marker is emitted at once, with its content taken
 * from its content pseudo-attribute. A start marker is queued until its matching end marker emits
 * it. A start with no end never yields a document.
 */
package ro.dalvetec.textsearch.xml;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import ro.dalvetec.textsearch.FieldConstants;
import ro.dalvetec.textsearch.util.Normalizer;
import ro.dalvetec.textsearch.util.TrimUtil;

/**
 * Builds one document for each review (insert, delete, comment, highlight) found in the
 * processing instructions of an XML file. Starts and ends are named <code>insert_start</code> and
 * <code>insert_end</code> (likewise comment and highlight), a deletion is the single
 * <code>delete</code>; the data holds the pseudo-attributes author, timestamp, comment, content
 * and color.
 */
public class ReviewShredder extends DefaultHandler {

	private static final Logger logger = LogManager.getLogger(ReviewShredder.class.getName());

	/**
	 * Pseudo-attributes of a processing instruction.
	 */
	private static final Pattern PSEUDO_ATTRIBUTE = Pattern.compile("([\\w.-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)')");

	/**
	 * A review whose end was not yet read.
	 */
	private static final class OpenReview {
		private final String type;
		private final Map<String, String> attributes;
		/**
		 * The count of text characters read before the start marker. It is stored as the review's
		 * relative position.
		 */
		private final int position;
		/**
		 * Filled by characters while the review is open; a deletion fills it from its content
		 * pseudo-attribute instead.
		 */
		private final StringBuilder content = new StringBuilder();

		private OpenReview(String type, Map<String, String> attributes, int position) {
			this.type = type;
			this.attributes = attributes;
			this.position = position;
		}
	}

	private final int maxDescLength;
	private final Normalizer normalizer = new Normalizer();
	/**
	 * Open reviews in the order their starts were read; an end may remove an entry from the
	 * middle.
	 */
	private final List<OpenReview> open = new LinkedList<>();
	private final List<Document> documents = new ArrayList<>();

	/**
	 * The number of text characters read so far.
	 */
	private int position;

	/**
	 * @param maxDescLength The maximum length of the descriptions.
	 */
	public ReviewShredder(int maxDescLength) {
		this.maxDescLength = maxDescLength;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Every open review receives the chunk, so text inside nested reviews counts toward each
		// of them.
		for (OpenReview review : open) {
			review.content.append(ch, start, length);
		}
		// Adds the lengths of the text chunks, so the position is in chars; markup and ignorable
		// whitespace add nothing.
		position += length;
	}

	@Override
	public void processingInstruction(String target, String data) throws SAXException {
		if (FieldConstants.REVIEW_TYPE_DELETE.equals(target)) {
			// A deletion has no end marker, so it is built and emitted at once, at the current
			// position.
			OpenReview review = new OpenReview(target, parse(data), position);
			String content = review.attributes.get("content");
			if (content != null) {
				review.content.append(content);
			}
			addDocument(review);
		} else if (target.endsWith("_start") && isReviewType(target.substring(0, target.length() - 6))) {
			// Drops the six characters of "_start", so comment_start gives comment; starts of any
			// other type are ignored.
			open.add(new OpenReview(target.substring(0, target.length() - 6), parse(data), position));
		} else if (target.endsWith("_end")) {
			// An end whose type has no open start, such as insert_end with no insert_start,
			// matches nothing and is ignored.
			String type = target.substring(0, target.length() - 4);
			// An end closes the last open start of its type.
			for (int i = open.size() - 1; i >= 0; i--) {
				// Scanning from the tail pairs starts of one type like brackets: in insert_start,
				// insert_start, insert_end, the end closes the second start.
				if (open.get(i).type.equals(type)) {
					addDocument(open.remove(i));
					break;
				}
			}
		}
	}

	private static boolean isReviewType(String type) {
		return FieldConstants.REVIEW_TYPE_INSERT.equals(type) || FieldConstants.REVIEW_TYPE_COMMENT.equals(type)
				|| FieldConstants.REVIEW_TYPE_HIGHLIGHT.equals(type);
	}

	/**
	 * Each name with a double- or single-quoted value becomes an entry; group 3 holds a
	 * double-quoted value and group 4 a single-quoted one. For data author="x" color='red' this
	 * gives {author=x, color=red}. A repeated name keeps its last value, and null data gives an
	 * empty map.
	 */
	private static Map<String, String> parse(String data) {
		Map<String, String> attributes = new HashMap<>();
		if (data != null) {
			Matcher m = PSEUDO_ATTRIBUTE.matcher(data);
			while (m.find()) {
				attributes.put(m.group(1), m.group(3) != null ? m.group(3) : m.group(4));
			}
		}
		return attributes;
	}

	private void addDocument(OpenReview review) {
		Document doc = new Document();
		doc.add(new StringField(FieldConstants.REVIEW_TYPE_FIELD, review.type, Field.Store.YES));
		String author = review.attributes.get("author");
		if (author != null) {
			doc.add(new StringField(FieldConstants.REVIEW_AUTHOR_FIELD, author, Field.Store.YES));
		}
		String timestamp = review.attributes.get("timestamp");
		if (timestamp != null) {
			try {
				// The stamp must have the compact form with a numeric zone such as +0200; a stamp
				// that does not parse is logged at debug level and adds no time fields.
				long time = new SimpleDateFormat("yyyyMMdd'T'HHmmssZ").parse(timestamp).getTime();
				// The same milliseconds go into a stored field for reading back and a point field
				// for range queries.
				doc.add(new StoredField(FieldConstants.REVIEW_TIMESTAMP_FIELD, time));
				doc.add(new LongPoint(FieldConstants.REVIEW_TIMESTAMP_POINT, time));
			} catch (ParseException e) {
				logger.debug("Bad review timestamp " + timestamp, e);
			}
		}
		String content = review.content.toString();
		// Empty content, as when a start is followed at once by its end, adds neither content
		// field.
		if (!content.isEmpty()) {
			doc.add(new TextField(FieldConstants.REVIEW_CONTENT_FIELD, content, Field.Store.YES));
			doc.add(new TextField(FieldConstants.REVIEW_DESCRIPTION_CONTENT_FIELD,
					TrimUtil.extractDescription(normalizer, content, maxDescLength), Field.Store.YES));
		}
		String comment = review.attributes.get("comment");
		if (comment != null) {
			doc.add(new TextField(FieldConstants.REVIEW_DESCRIPTION_COMMENT_FIELD,
					TrimUtil.extractDescription(normalizer, comment, maxDescLength), Field.Store.YES));
		}
		String color = review.attributes.get("color");
		if (color != null) {
			doc.add(new StringField(FieldConstants.REVIEW_HIGHLIGHT_COLOR_FIELD, color, Field.Store.YES));
		}
		// Where the review's start marker was read, counted in characters of text before it.
		doc.add(new StoredField(FieldConstants.REVIEW_RELATIVE_POSITION_FIELD, review.position));
		documents.add(doc);
	}

	/**
	 * @return The review documents, in the order their reviews end.
	 */
	public List<Document> getLuceneDocuments() {
		// Returns the live list, not a copy, so later events keep adding to it.
		return documents;
	}
}
