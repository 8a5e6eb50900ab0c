/*
 * Lets one SAX parse feed two handlers by relaying each content event to the first handler and
 * then to the second, with the same arguments. An exception thrown by the first handler stops the
 * event before the second one sees it. Only the content callbacks are relayed; DTD,
 * entity-resolver and error callbacks keep the inherited DefaultHandler behaviour.
 */
package ro.dalvetec.textsearch.xml;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Forwards every content event to two handlers, in order.
 */
public class CompoundDefaultHandler extends DefaultHandler {

	/**
	 * Set once in the constructor and never checked for null; a null handler makes the first
	 * relayed event throw NullPointerException.
	 */
	private final DefaultHandler first;
	private final DefaultHandler second;

	/**
	 * @param first Receives each event first.
	 * @param second Receives each event second.
	 */
	public CompoundDefaultHandler(DefaultHandler first, DefaultHandler second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public void setDocumentLocator(Locator locator) {
		// Both handlers receive the same locator object, so they report the same parse position.
		first.setDocumentLocator(locator);
		second.setDocumentLocator(locator);
	}

	@Override
	public void startDocument() throws SAXException {
		first.startDocument();
		second.startDocument();
	}

	@Override
	public void endDocument() throws SAXException {
		first.endDocument();
		second.endDocument();
	}

	@Override
	public void startPrefixMapping(String prefix, String uri) throws SAXException {
		first.startPrefixMapping(prefix, uri);
		second.startPrefixMapping(prefix, uri);
	}

	@Override
	public void endPrefixMapping(String prefix) throws SAXException {
		first.endPrefixMapping(prefix);
		second.endPrefixMapping(prefix);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		// Both handlers get the same Attributes object. SAX only guarantees it during the call, so
		// a handler that keeps it must copy it.
		first.startElement(uri, localName, qName, atts);
		second.startElement(uri, localName, qName, atts);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		first.endElement(uri, localName, qName);
		second.endElement(uri, localName, qName);
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// The same array and range go to both handlers, so anything the first writes into the
		// array is seen by the second.
		first.characters(ch, start, length);
		second.characters(ch, start, length);
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
		first.ignorableWhitespace(ch, start, length);
		second.ignorableWhitespace(ch, start, length);
	}

	@Override
	public void processingInstruction(String target, String data) throws SAXException {
		first.processingInstruction(target, data);
		second.processingInstruction(target, data);
	}

	@Override
	public void skippedEntity(String name) throws SAXException {
		first.skippedEntity(name);
		second.skippedEntity(name);
	}
}
