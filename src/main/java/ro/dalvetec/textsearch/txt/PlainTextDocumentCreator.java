/*
 * Builds a single Lucene document from plain text: a normalized prefix is stored as the
 * description field, then the reader is rewound and attached whole as the text field. The reader
 * comes from the source's character stream, else its byte stream, else its system id opened as a
 * URL, decoded with the configured encoding or the platform default.
 */
package ro.dalvetec.textsearch.txt;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.xml.sax.InputSource;

import ro.dalvetec.textsearch.DocumentCreator;
import ro.dalvetec.textsearch.util.Normalizer;

public class PlainTextDocumentCreator implements DocumentCreator {
	private final int descLen;
	private final String encoding;
	Normalizer normalizer;

	public PlainTextDocumentCreator(String encoding, int descLen) {
		this.encoding = encoding;
		this.descLen = descLen;
		
		normalizer = new Normalizer(descLen);
	}

	private static final Logger logger = LogManager.getLogger(PlainTextDocumentCreator.class.getName());
	
	@Override
	@edu.umd.cs.findbugs.annotations.SuppressWarnings("DM_DEFAULT_ENCODING")
	public Document[] createDocuments(InputSource source, long contentLength) throws IOException {
		if(logger.isDebugEnabled()) {
			logger.debug("Creating document using encoding " + encoding);
		}
		Reader reader = source.getCharacterStream();
		InputStream stream = source.getByteStream();
		Document doc = new Document();
		
		// Set only when this method opens the stream itself, so that an error below closes it.
		InputStream opened = null;
		BufferedReader br;
		try {
			if(reader == null) {
				if(stream != null) {
					if(encoding == null) {
						reader = new InputStreamReader(stream);
					} else {
						reader = new InputStreamReader(stream, encoding);
					}
				} else {
					stream = opened = new URL(source.getSystemId()).openStream();
					if(encoding == null) {
						reader = new InputStreamReader(stream);
					} else {
						reader = new InputStreamReader(stream, encoding);
					}
				}			
			}
		
			// Buffer size and mark limit both equal descLen, so the one read below stays within
			// the mark and reset can rewind; descLen must be positive because BufferedReader
			// rejects a smaller size.
			char[] cbuf = new char[descLen];
			br = new BufferedReader(reader, cbuf.length);
			br.mark(cbuf.length);

			// One read may return fewer than descLen characters even when more text follows, so
			// the description can be shorter.
			int r = br.read(cbuf);
			// Empty input adds no description field.
			if(r > 0) {
				// Add description
				int l = normalizer.normalizeArray(cbuf, 0, r, true);
				doc.add(new StringField("__desc__", new String(normalizer.getBuffer(), 0, l), Field.Store.YES));
			}		

			// Without this rewind the text field would miss the characters already taken for the
			// description.
			br.reset();
		} catch (IOException e) {
			if (opened != null) {
				opened.close();
			}
			throw e;
		}
		// Once read, the reader is consumed when the document is indexed, not here, and it is not
		// closed in this method.
		doc.add(new TextField("__text__", br));
        
		return new Document[] {doc};
	}
}
