package ro.dalvetec.textsearch;

import java.io.IOException;

import org.apache.lucene.document.Document;
import org.xml.sax.InputSource;

/**
 * Document creator interface.
 */
public interface DocumentCreator {

  /**
   * Create documents.
   * 
   * @param is The input.
   * @param contentLength The content length, or -1 if unknown.
   * @return The documents.
   */
  Document[] createDocuments(InputSource is, long contentLength) throws IOException, ParseException;
  
  /**
   * Document parse exception.
   */
  @SuppressWarnings("serial")
  public class ParseException extends Exception {
    /**
     * Constructor.
     * 
     * @param cause The reason for failing the parsing.
     */
    public ParseException(Exception cause) {
      // Wraps the parser failure as the cause, which keeps parse errors apart from the
      // IOExceptions that createDocuments also declares.
      super(cause);
    }
  }
}
