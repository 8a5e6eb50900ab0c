package ro.dalvetec.textsearch;

/**
 * There is no taxonomy index where the facets are looked for.
 */
@SuppressWarnings("serial")
public class TaxonomyIndexNotFoundException extends Exception {

  /**
   * @param message What was not found.
   */
  public TaxonomyIndexNotFoundException(String message) {
    super(message);
  }
}
