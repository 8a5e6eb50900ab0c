package ro.dalvetec.textsearch;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import ro.dalvetec.textsearch.util.TextSearchEqualer;

/**
 * Indexing options.
 */
public class IndexingOptions implements Serializable {

  /**
   * Serial version.
   */
  private static final long serialVersionUID = 8474113063753517421L;

  /**
   * If <code>true</code> will index the content of the files.
   */
  private final boolean indexContent;

  /**
   * If <code>true</code> will index the remote content.
   */
  private final boolean indexRemoteContent;

  /**
   * The ignore patterns - a string of comma separated wildcard expressions.
   */
  private final String ignorePatterns;

  /**
   * Extension to content type map.
   */
  private final HashMap<String, String> extToCTMap;

  /**
   * Specify that the indexing is XML Aware, meaning all structure information will be kept in the
   * index.
   */
  private final boolean xmlAware;

  /**
   * The encoding used to read the content of files which are not considered XML (TEXT, MARKDOWN,
   * etc).
   */
  private String encodingForNonXMLFiles;
  
  /**
   * If true all the elements from the XML documents will be bound to fields.
   */
  private final boolean allElementsToFields;
  
  /**
   * The stop words used by the analyzer.
   */
  private List<String> stopWords;
  
  /**
   * The indexing language.
   */
  private String lang;
  
  /**
   * Handed to XMLDocumentCreator; the four-argument constructor sets it to -1.
   */
  private int xmlAwareContentSizeLimit;
  
  /**
   * The directory of the facets taxonomy index, not part of equality.
   */
  private File taxonomyDirectoryFile;


  /**
   * Maps and lists are stored by reference, not copied, so later changes by the caller show
   * through the getters and in equals.
   */
  public IndexingOptions(
      String lang,
      boolean indexContent, 
      boolean indexRemoteContent,
      String ignorePatterns, 
      HashMap<String, String> extToCTMap,
      boolean xmlAware,
      String encodingForNonXMLFiles,
      int xmlAwareContentSizeLimit,
      boolean allElementsToFields,
      List<String> stopWords) {
    this.lang = lang;
    this.indexContent = indexContent;
    this.indexRemoteContent = indexRemoteContent;
    this.ignorePatterns = ignorePatterns;
    this.extToCTMap = extToCTMap;
    this.xmlAware = xmlAware;
    this.encodingForNonXMLFiles = encodingForNonXMLFiles;
    this.xmlAwareContentSizeLimit = xmlAwareContentSizeLimit;
    this.allElementsToFields = allElementsToFields;
    this.stopWords = stopWords;
  }

  public IndexingOptions(boolean indexContent, boolean indexRemoteContent, String ignorePatterns,
      HashMap<String, String> extToCTMap) {
    // Defaults are no language, XML-aware, UTF-8, a size limit of -1, elements not bound to
    // fields, and no stop words.
    this(null, indexContent, indexRemoteContent, ignorePatterns, extToCTMap, true, 
        "UTF-8", -1, false, null);
  }

  public boolean isIndexingContent() {
    return indexContent;
  }
  
  public boolean isIndexingRemoteContent() {
    return indexRemoteContent;
  }

  /**
   * These options are serialized into the compatibility marker and compared with this method. A
   * field left out here lets an index built with different options pass as compatible.
   */
  @Override
  /**
   * Check if two object are equal.
   * 
   * @param obj The other.
   * 
   * @return <code>true</code> if they are equal.
   */
  public boolean equals(Object obj) {
    boolean eq = false;

    if (obj instanceof IndexingOptions) {
      IndexingOptions other = (IndexingOptions)obj;
      
      try {
        // An exception thrown while comparing counts as not equal.
        eq = this.indexContent == other.indexContent
            && this.indexRemoteContent == other.indexRemoteContent
            && TextSearchEqualer.verifyEquals(this.ignorePatterns, other.ignorePatterns)
            && TextSearchEqualer.verifyEquals(this.extToCTMap, other.extToCTMap)
            && this.xmlAware == other.xmlAware
            && TextSearchEqualer.verifyEquals(this.encodingForNonXMLFiles, other.encodingForNonXMLFiles)
            && this.xmlAwareContentSizeLimit == other.xmlAwareContentSizeLimit 
            && this.allElementsToFields == other.allElementsToFields
            && TextSearchEqualer.verifyEquals(this.lang, other.lang) 
            && TextSearchEqualer.verifyEquals(this.stopWords, other.stopWords);
      } catch (Exception ex) {
        eq = false;
      }
    }
    
    return eq;
  }

  /**
   * @return the ignorePatterns
   */
  public String getIgnorePatterns() {
    return ignorePatterns;
  }

  /**
   * @return the extToCT
   */
  public HashMap<String, String> getExtToCT() {
    // Returns the live map; DocumentFactory clones it before use.
    return extToCTMap;
  }

  /**
   * @return the xmlAware
   */
  public boolean isXmlAware() {
    return xmlAware;
  }
  
  public int getXmlAwareContentSizeLimit() {
    return xmlAwareContentSizeLimit;
  }
  
  
  /**
   * If true then all the elements from the XML documents will be bound to
   * Lucene fields.
   * 
   * @return True if all the elements from the XML documents must be bound to
   * Lucene fields.
   */
  public boolean bindAllElementsToFields() {
    return allElementsToFields;
  }
  
  
  /**
   * Return the stop words list.
   * 
   * @return the stopWords List.
   */
  public List<String> getStopWords() {
    return stopWords;
  }
  
  /**
   * The language used for analyzing.
   * 
   * @return The language or <code>null</code> if not set.
   */
  public String getLang() {
    return lang;
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    StringBuilder buff = new StringBuilder();
    buff.append("lang = " + lang + "\n");
    buff.append("extToCTMap = " + extToCTMap + "\n");
    buff.append("ignorePatterns = " + ignorePatterns+ "\n");
    buff.append("indexContent = " + indexContent + "\n");
    buff.append("indexRemoteContent = " + indexRemoteContent + "\n");
    buff.append("xmlAware = " + xmlAware + "\n");
    buff.append("allElementsToFields = " + allElementsToFields + "\n");
    buff.append("stopWords = " + stopWords + "\n");
    return buff.toString();
  }

  /**
   * @return The directory of the facets taxonomy index, or <code>null</code>.
   */
  public File getTaxonomyDirectoryFile() {
    return taxonomyDirectoryFile;
  }

  /**
   * @param taxonomyDirectoryFile The directory of the facets taxonomy index.
   */
  public void setTaxonomyDirectoryFile(File taxonomyDirectoryFile) {
    this.taxonomyDirectoryFile = taxonomyDirectoryFile;
  }

  public String getEncodingForNonXMLFiles() {
    return encodingForNonXMLFiles;
  }

  /**
   * A constant stays consistent with equals whatever fields are compared, at the cost of every
   * instance landing in the same hash bucket.
   */
  @Override
  public int hashCode() {
    // Constant hash code, consistent with equals
    return 55;
  }
}
