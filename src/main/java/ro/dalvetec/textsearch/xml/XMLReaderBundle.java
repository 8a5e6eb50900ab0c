package ro.dalvetec.textsearch.xml;

import org.xml.sax.XMLReader;

/**
 * An XML reader with the grammar cache it uses.
 */
public class XMLReaderBundle {

	private final XMLReader xmlReader;
	private final Object grammarCache;

	/**
	 * @param xmlReader The reader.
	 * @param grammarCache Its grammar cache.
	 */
	public XMLReaderBundle(XMLReader xmlReader, Object grammarCache) {
		this.xmlReader = xmlReader;
		this.grammarCache = grammarCache;
	}

	public XMLReader getXmlReader() {
		return xmlReader;
	}

	public Object getGrammarCache() {
		return grammarCache;
	}
}
