package ro.dalvetec.textsearch.xml;

/**
 * Default XML options: namespace-aware readers, one reused reader, external entities not resolved.
 */
public class XMLOptionsForTests implements XMLOptions {

	private final XMLParserFactory factory = new XMLParserFactory();

	@Override
	public XMLParserFactory getXmlParserFactory() {
		return factory;
	}

	@Override
	public boolean getReuseParser() {
		return true;
	}

	@Override
	public boolean isDisableEntityResolver() {
		return true;
	}
}
