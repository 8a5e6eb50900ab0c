/*
 * Takes the XML Schema documentation element as the description and indexes everything else; no
 * element is discarded or used as the title.
 */
package ro.dalvetec.textsearch.xsd;

import org.xml.sax.Attributes;

import ro.dalvetec.textsearch.xml.XMLShredderConfiguration;

/**
 * XML Schemas: <code>xs:documentation</code> is the description.
 */
public class XSDShredderConfiguration implements XMLShredderConfiguration {

  @Override
  public StorageType getStorageType(String namespaceURI, String localName, String qName, Attributes atts) {
    StorageType type = StorageType.INDEX;
    // Matched on namespace, not prefix, so xs:documentation and xsd:documentation both match.
    if ("http://www.w3.org/2001/XMLSchema".equals(namespaceURI) && "documentation".equals(localName)) {
      type = StorageType.STORE_AS_DESCRIPTION;
    }
    return type;
  }
}
