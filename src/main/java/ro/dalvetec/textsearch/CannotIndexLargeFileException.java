package ro.dalvetec.textsearch;

import java.io.IOException;

/**
 * Error occurred while indexing for files over a certain size limit.
 */
@SuppressWarnings("serial")
public class CannotIndexLargeFileException extends IOException {

  /** The URI of the file that wasn't indexed as it was too large. */
  private final String uri;

  /**
   * Creates the exception.
   * 
   * @param uri The URI of the indexed file that was too large.
   */
  public CannotIndexLargeFileException(String uri) {
    // The message embeds the URI exactly as given, and getUri returns that same value for callers
    // that need it without the surrounding text.
    super("Indexing failed when processing: " + uri + ". File is too large.");
    this.uri = uri;
  }
  
  /**
   * Get the URI of the file that was too large.
   * 
   * @return Get the URI of the file that wasn't indexed.
   */
  public String getUri() {
    return uri;
  }

}
