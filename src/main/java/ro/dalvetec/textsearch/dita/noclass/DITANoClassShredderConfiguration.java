/*
 * Picks how an element's text is kept from its local name alone, whatever its namespace or
 * attributes: title goes to the title, shortdesc or abstract to the description.
 */
package ro.dalvetec.textsearch.dita.noclass;

import org.xml.sax.Attributes;

import ro.dalvetec.textsearch.dita.DITAElementKeywords;
import ro.dalvetec.textsearch.xml.XMLShredderConfiguration;

/**
 * DITA documents without class attributes: the element names give the title and the description.
 */
public class DITANoClassShredderConfiguration implements XMLShredderConfiguration {

  @Override
  public StorageType getStorageType(String namespaceURI, String localName, String qName, Attributes atts) {
    // Every other element falls back to INDEX.
    StorageType type = StorageType.INDEX;
    if (DITAElementKeywords.TITLE.equals(localName)) {
      type = StorageType.STORE_AS_TITLE;
    } else if (DITAElementKeywords.SHORTDESC.equals(localName) || DITAElementKeywords.ABSTRACT.equals(localName)) {
      type = StorageType.STORE_AS_DESCRIPTION;
    }
    return type;
  }
}
