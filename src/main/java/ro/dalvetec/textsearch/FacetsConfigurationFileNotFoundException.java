package ro.dalvetec.textsearch;

/**
 * There is no facets configuration file.
 */
@SuppressWarnings("serial")
public class FacetsConfigurationFileNotFoundException extends Exception {

  /**
   * @param message What was not found.
   */
  public FacetsConfigurationFileNotFoundException(String message) {
    super(message);
  }
}
