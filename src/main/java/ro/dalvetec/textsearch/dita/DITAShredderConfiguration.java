/*
 * Sorts elements by their DITA class tokens: titles are stored as the title, short descriptions
 * and abstracts as the description, and all other elements are only indexed.
 */
package ro.dalvetec.textsearch.dita;

import org.xml.sax.Attributes;

import ro.dalvetec.textsearch.xml.XMLShredderConfiguration;

/**
 * DITA documents with class attributes: the class tokens give the title and the description.
 */
public class DITAShredderConfiguration implements XMLShredderConfiguration {

  @Override
  public StorageType getStorageType(String namespaceURI, String localName, String qName, Attributes atts) {
    StorageType type = StorageType.INDEX;
    String cls = atts.getValue("class");
    if (cls != null) {
      // The spaces around each token mean that only whole class tokens match, and a title is
      // checked for first.
      if (cls.contains(" topic/title ")) {
        type = StorageType.STORE_AS_TITLE;
      } else if (cls.contains(" topic/shortdesc ") || cls.contains(" topic/abstract ")) {
        type = StorageType.STORE_AS_DESCRIPTION;
      }
    }
    return type;
  }
}
