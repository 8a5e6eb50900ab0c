package ro.dalvetec.textsearch.xml;

/**
 * XML parsing options, handed in by the library's caller.
 */
public interface XMLOptions {

	/**
	 * @return The factory of XML readers.
	 */
	XMLParserFactory getXmlParserFactory();

	/**
	 * @return <code>true</code> if one XML reader is reused for all documents.
	 */
	boolean getReuseParser();

	/**
	 * @return <code>true</code> if external entities must not be resolved.
	 */
	boolean isDisableEntityResolver();
}
