package ro.dalvetec.textsearch.xhtml;

import java.util.List;

import org.xml.sax.Attributes;

import ro.dalvetec.textsearch.dita.DITAElementKeywords;
import ro.dalvetec.textsearch.xml.XMLShredderConfiguration;

/**
 * XHTML documents: <code>title</code> is the title, the element whose class token is
 * <code>shortdesc</code> the description; scripts, styles and the elements whose name or class token
 * is to be ignored are discarded.
 */
public class XHTMLShredderConfiguration implements XMLShredderConfiguration {

  /**
   * Element names and class tokens whose elements are not indexed.
   */
  private List<String> tagsAndClassesToIgnore;

  /**
   * @param tagsAndClassesToIgnore Element names and class tokens whose elements are not indexed.
   */
  public void setTagsAndClassesToIgnore(List<String> tagsAndClassesToIgnore) {
    this.tagsAndClassesToIgnore = tagsAndClassesToIgnore;
  }

  @Override
  public StorageType getStorageType(String namespaceURI, String localName, String qName, Attributes atts) {
    StorageType type = StorageType.INDEX;
    if ("title".equals(localName)) {
      type = StorageType.STORE_AS_TITLE;
    } else if ("script".equals(localName) || "style".equals(localName)) {
      type = StorageType.DISCARD;
    } else if (tagsAndClassesToIgnore != null && tagsAndClassesToIgnore.contains(localName)) {
      type = StorageType.DISCARD;
    } else {
      String cls = atts.getValue("class");
      if (cls != null) {
        for (String token : cls.trim().split("\\s+")) {
          if (tagsAndClassesToIgnore != null && tagsAndClassesToIgnore.contains(token)) {
            type = StorageType.DISCARD;
            break;
          } else if (DITAElementKeywords.SHORTDESC.equals(token)) {
            type = StorageType.STORE_AS_DESCRIPTION;
          }
        }
      }
    }
    return type;
  }
}
