package ro.dalvetec.textsearch.heuristic;

import org.xml.sax.Attributes;

import ro.dalvetec.textsearch.xml.XMLShredderConfiguration;

/**
 * Any other XML: an element named like a title is the title, one named like a description is the
 * description.
 */
public class HeuristicShredderConfiguration implements XMLShredderConfiguration {

  @Override
  public StorageType getStorageType(String namespaceURI, String localName, String qName, Attributes atts) {
    StorageType type = StorageType.INDEX;
    String name = localName.toLowerCase();
    if ("title".equals(name)) {
      type = StorageType.STORE_AS_TITLE;
    } else if ("shortdesc".equals(name) || "description".equals(name) || "desc".equals(name)
        || "abstract".equals(name) || "summary".equals(name)) {
      type = StorageType.STORE_AS_DESCRIPTION;
    }
    return type;
  }
}
