/*
 * Classifies title and abstract elements, but only in the namespace getNamespace returns, empty
 * here; a subclass overriding just that method reuses the rules for another namespace.
 */
package ro.dalvetec.textsearch.docbook4;

import org.xml.sax.Attributes;

import ro.dalvetec.textsearch.xml.XMLShredderConfiguration;

/**
 * DocBook 4 documents (no namespace): <code>title</code> and <code>abstract</code>.
 */
public class Docbook4ShredderConfiguration implements XMLShredderConfiguration {

  /**
   * The namespace of the vocabulary's elements.
   */
  protected String getNamespace() {
    return "";
  }

  @Override
  public StorageType getStorageType(String namespaceURI, String localName, String qName, Attributes atts) {
    StorageType type = StorageType.INDEX;
    // A null namespace URI is read as empty, so it matches the default namespace.
    if (getNamespace().equals(namespaceURI == null ? "" : namespaceURI)) {
      if ("title".equals(localName)) {
        type = StorageType.STORE_AS_TITLE;
      } else if ("abstract".equals(localName)) {
        type = StorageType.STORE_AS_DESCRIPTION;
      }
    }
    return type;
  }
}
