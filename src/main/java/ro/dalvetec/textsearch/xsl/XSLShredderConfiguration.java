package ro.dalvetec.textsearch.xsl;

import org.xml.sax.Attributes;

import ro.dalvetec.textsearch.xml.XMLShredderConfiguration;

/**
 * XSLT stylesheets: elements outside the XSLT namespace (documentation or literal results) named
 * <code>title</code> give the title, those named <code>desc</code> or <code>description</code> the
 * description.
 */
public class XSLShredderConfiguration implements XMLShredderConfiguration {

  @Override
  public StorageType getStorageType(String namespaceURI, String localName, String qName, Attributes atts) {
    StorageType type = StorageType.INDEX;
    if (!"http://www.w3.org/1999/XSL/Transform".equals(namespaceURI)) {
      if ("title".equals(localName)) {
        type = StorageType.STORE_AS_TITLE;
      } else if ("desc".equals(localName) || "description".equals(localName)) {
        type = StorageType.STORE_AS_DESCRIPTION;
      }
    }
    return type;
  }
}
