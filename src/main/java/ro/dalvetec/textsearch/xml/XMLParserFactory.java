package ro.dalvetec.textsearch.xml;

import org.apache.xerces.parsers.SAXParser;
import org.apache.xerces.util.XMLGrammarPoolImpl;
import org.apache.xerces.xni.grammars.XMLGrammarPool;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Creates namespace-aware, non-validating XML readers.
 */
public class XMLParserFactory {

	/**
	 * Property of the grammar pool that a reader shares.
	 */
	private static final String GRAMMAR_POOL = "http://apache.org/xml/properties/internal/grammar-pool";

	/**
	 * @return A new XML reader.
	 */
	public XMLReader newXMLReader() {
		return newXMLReaderWithGrammarCache(null).getXmlReader();
	}

	/**
	 * Creates a reader that caches the grammars it reads in the given cache.
	 *
	 * @param grammarCache A cache returned by an earlier call, or <code>null</code> for a new one.
	 * @return The reader and its grammar cache.
	 */
	public XMLReaderBundle newXMLReaderWithGrammarCache(Object grammarCache) {
		XMLGrammarPool pool = grammarCache instanceof XMLGrammarPool
				? (XMLGrammarPool) grammarCache : new XMLGrammarPoolImpl();
		SAXParser reader = new SAXParser();
		try {
			reader.setFeature("http://xml.org/sax/features/namespaces", true);
			reader.setFeature("http://xml.org/sax/features/validation", false);
			reader.setProperty(GRAMMAR_POOL, pool);
		} catch (SAXException e) {
			throw new IllegalStateException(e);
		}
		return new XMLReaderBundle(reader, pool);
	}
}
