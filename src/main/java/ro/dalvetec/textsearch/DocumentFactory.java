package ro.dalvetec.textsearch;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.document.Document;
import org.xml.sax.InputSource;

import ro.dalvetec.textsearch.io.TextSearchURIUtil;
import ro.dalvetec.textsearch.props.Properties;
import ro.dalvetec.textsearch.props.PropsInputSource;
import ro.dalvetec.textsearch.txt.PlainTextDocumentCreator;
import ro.dalvetec.textsearch.xml.XMLDocumentCreator;
import ro.dalvetec.textsearch.xml.XMLOptions;

/**
 * Builds a document factory from configuration content.
 */
public class DocumentFactory {
  
  /**
   * The mime type for plain text files.
   */
  private static final String PLAIN_TEXT_CONTENT_TYPE = "text/plain";
  
  /**
   * The mime type for xml files.
   */
  private static final String XML_CONTENT_TYPE = "text/xml";
  
  /**
   * The mime type for HTML files.
   */
  private static final String HTML_CONTENT_TYPE = "text/html";

  /**
   * The mime type for DITA files.
   */
  private static final String DITA_CONTENT_TYPE = "text/dita";
  
  /**
   * Maps content types to document creators.
   */
  private Map<String, DocumentCreator> ct2dc = new HashMap<String, DocumentCreator>();
  
  /**
   * Maps extensions to content types.
   */
  private Map<String, String> ext2ct;
  
  /**
   * Create the mappings.
   * 
   * @param xmlOptions Xml options needed to create the mapping. 
   */
  public DocumentFactory(XMLOptions xmlOptions, IndexingOptions indexingOptions) {
    // The ignore patterns are part of IndexingOptions equality, so changing them makes
    // Compatibility rebuild the index.
    ignoreHandler = new IgnoreHandler(indexingOptions.getIgnorePatterns());

    // Build the extensions to content mapping
    HashMap<String, String> map = indexingOptions.getExtToCT();
    if (map != null) {
      // Cloned so that later changes to the options' map do not alter this factory's lookups. Keys
      // are extensions without the dot, e.g. "xml".
      ext2ct = (Map<String, String>)map.clone();
    } else {
      // These defaults apply only when the options carry no map. Lookups are case-sensitive, so
      // "a.XML" finds no content type here.
      ext2ct = new HashMap<String, String>(0);
      ext2ct.put("txt", PLAIN_TEXT_CONTENT_TYPE);
      ext2ct.put("xml", XML_CONTENT_TYPE);
      ext2ct.put("dita", DITA_CONTENT_TYPE);
      ext2ct.put("html", HTML_CONTENT_TYPE);
      ext2ct.put("htm", HTML_CONTENT_TYPE);
    }
    
    boolean bindAllElementsToFields = indexingOptions.bindAllElementsToFields();
    
    DocumentCreator ptdc = new PlainTextDocumentCreator(
        indexingOptions.getEncodingForNonXMLFiles(),
        FieldConstants.DESCRIPTION_FIELD_LENGTH);
    
    DocumentCreator xdc;
    if (indexingOptions.isXmlAware()) {
      // Both branches differ only in the second argument. True selects the skimming mode named in
      // the debug message below.
      xdc = new XMLDocumentCreator(
          xmlOptions,
          false,
          bindAllElementsToFields,
          indexingOptions.getXmlAwareContentSizeLimit());      
    } else {
      if (logger.isDebugEnabled())
        logger.debug("Not XML Aware, using skimming mode.");
      xdc = new XMLDocumentCreator(
          xmlOptions,
          true,
          bindAllElementsToFields,
          indexingOptions.getXmlAwareContentSizeLimit());
    }

    // map vendor and specific content types to creators
    ct2dc.put("text/xml", xdc);
    // Several content types share one creator instance, so the creators are reused across
    // documents.
    ct2dc.put("text/wsdl", xdc);
    ct2dc.put("text/xproc", xdc);
    ct2dc.put("text/rng", xdc);
    ct2dc.put("text/sch", xdc);
    ct2dc.put("text/nvdl", xdc);
    ct2dc.put("text/batch", ptdc);
    ct2dc.put("text/c", ptdc);
    ct2dc.put("text/cc", ptdc);
    ct2dc.put("text/css", ptdc);
    ct2dc.put("text/dtd", ptdc);
    // HTML goes to the plain text creator, not the XML one.
    ct2dc.put("text/html", ptdc);
    ct2dc.put("text/java", ptdc);
    ct2dc.put("text/javascript", ptdc);
    ct2dc.put("text/json", ptdc);
    ct2dc.put("text/php", ptdc);
    ct2dc.put("text/perl", ptdc);
    ct2dc.put("text/properties", ptdc);
    ct2dc.put("text/python", ptdc);
    ct2dc.put("text/rnc", ptdc);
    ct2dc.put("text/shell", ptdc);
    ct2dc.put("text/sql", ptdc);
    ct2dc.put("text/xquery", ptdc);
    ct2dc.put("text/xsd", xdc);
    ct2dc.put("text/xsl", xdc);
    ct2dc.put("text/dita", xdc);
    ct2dc.put("text/plain", ptdc);
  }
  
  /**
   * Logger for logging.
   */
  private static final Logger logger = LogManager.getLogger(
      DocumentFactory.class.getName());

  /**
   * Decides which resources are skipped.
   */
  private IgnoreHandler ignoreHandler;
  
  /**
   * Build a document for this input source, based on content type
   * detection. If the creator is null, returns an empty document.
   * 
   * @param is The input to be converted to a document.
   * @param contentLength The content length or -1 if unknown.
   * @return The document: either one generated by a DocumentCreator or
   * an empty document.
   * @throws DocumentCreator.ParseException If the document cannot be parsed.
   */
  public Document[] buildDocumentsFor(InputSource is, long contentLength) throws DocumentCreator.ParseException {
    // get system id
    String systemId = is.getSystemId();
    Document[] docs = null;
    // An ignored resource yields one empty Document, never null or an empty array.
    if (ignoreHandler.isIgnored(systemId)) {
      docs = new Document[]{new Document()};
    } else {
      DocumentCreator documentCreator = null;

      // Check if we have stored properties for this resource. They mark
      // DITA reusable components, which use the DITA document creator.
      Properties properties = null;
      if (is instanceof PropsInputSource) {
        properties = ((PropsInputSource)is).getProperties();
      }
      
      documentCreator = getDocumentCreator(systemId, properties);
  
      if (documentCreator == null) {
        // An unknown extension or content type also yields a single empty Document.
        docs = new Document[]{new Document()};
      } else {
        try {
          if (logger.isDebugEnabled()) {
            logger.debug(
                "Using creator " + documentCreator + " for " +
                TextSearchURIUtil.filterPasswords(systemId));
          }
          
          docs = documentCreator.createDocuments(is, contentLength);
          
          if (logger.isDebugEnabled()) {
            logger.debug("Parsing complete.");
          }
        } catch (IOException e) {
          if (logger.isDebugEnabled()) {
            logger.debug(
                "Parsing failed for " +
                TextSearchURIUtil.filterPasswords(systemId) + " due to " +
                e.getMessage());
          }

          docs = new Document[]{new Document()};
        }
      }
    }
    
    return docs;
  }

  /**
   * Find the document creator for the system id provided.
   * 
   * @param systemId The system ID of the file.
   * @param properties Resource properties associated with the file.
   * 
   * @return The document creator found.
   */
  DocumentCreator getDocumentCreator(
      String systemId, 
      Properties properties) {
    DocumentCreator documentCreator = null;
    
    String name = systemId;
    String contentType = null;
    
    // Check for special DITA IO types
    if (
        properties != null && 
        Boolean.TRUE.equals(
            properties.getProperty(FieldConstants.REUSABLE_COMPONENT_TYPE_FIELD))) {
      // DITA reusable components are handled with the DITA content type.
      contentType = DITA_CONTENT_TYPE;
    } else {
      // Get the extension of the file
      String extension = null;
      // The extension is the text after the last dot, dropped if it contains a slash. For example,
      // "dir/x.xml" gives "xml", "a.b/readme" gives null, and "x." gives "". systemId must not be
      // null.
      int idx = name.lastIndexOf('.');
      if (idx != -1) {
        extension = name.substring(idx + 1);
        if (extension.indexOf('/') != -1) {
          extension = null;
        }
      }
  
      if (logger.isDebugEnabled()) {
        logger.debug("Detected extension " + extension);
      }
      
      // Detect the content type
      contentType = ext2ct.get(extension);
    }

    if (logger.isDebugEnabled()) {
      logger.debug("Detected content type:  " + contentType);
    }
    
    // If we have a content type, then detect a creator
    if (contentType != null) {
      documentCreator = ct2dc.get(contentType);
    }
    return documentCreator;
  }

  /**
   * @param systemId The system ID of a resource.
   * @return <code>true</code> if the ignore patterns skip the resource.
   */
  boolean isIgnored(String systemId) {
    return ignoreHandler.isIgnored(systemId);
  }

  /**
   * Sets the element names and class tokens that XHTML documents do not index.
   * 
   * @param tagsAndClassesToIgnore The names and class tokens.
   */
  public void setTagsAndClassesToIgnore(List<String> tagsAndClassesToIgnore) {
    for (DocumentCreator creator : ct2dc.values()) {
      if (creator instanceof XMLDocumentCreator) {
        ((XMLDocumentCreator) creator).setTagsAndClassesToIgnore(tagsAndClassesToIgnore);
      }
    }
  }

  /**
   * Build a plain text descriptor document for the input, read as UTF-8.
   * 
   * @param is The input.
   * @return The document.
   * @throws IOException If reading fails.
   */
  public Document buildPlainTextDocumentFor(InputSource is) throws IOException {
    // Always uses UTF-8 and an unknown length, whatever encoding the options set. Only the first
    // document created is returned.
    return new PlainTextDocumentCreator("UTF-8", 
        FieldConstants.DESCRIPTION_FIELD_LENGTH).createDocuments(is, -1)[0];
  }
}
