package ro.dalvetec.textsearch;

/**
 * The options of a search.
 */
public class SearchOptions {

  /**
   * Where to search.
   */
  public enum SearchScope {
    /**
     * The content of the resources: text, titles and descriptions.
     */
    IN_CONTENT,
    /**
     * The reviews of the resources.
     */
    IN_REVIEWS
  }

  /**
   * How the searched words are joined.
   */
  public enum DefaultJoinOperator {
    AND,
    OR
  }

  /**
   * What a search in reviews returns.
   */
  public enum ReviewReturnStructureMode {
    /**
     * The review documents.
     */
    REVIEWS_ONLY,
    /**
     * The main documents of the resources that have matching reviews.
     */
    MAIN_RESOURCES_ONLY,
    /**
     * Each main document followed by its matching reviews.
     */
    INTERLEAVED
  }

  private final SearchScope searchScope;
  private final DefaultJoinOperator defaultJoinOperator;
  private final boolean exactSearch;
  private int maximumHitsNumber = 1000;
  private ReviewReturnStructureMode reviewReturnMode = ReviewReturnStructureMode.REVIEWS_ONLY;
  private String facets = "";
  private boolean highlighting;

  /**
   * @param searchScope Where to search.
   * @param defaultJoinOperator How the words are joined.
   * @param exactSearch <code>true</code> to match the words only as they are written.
   */
  public SearchOptions(SearchScope searchScope, DefaultJoinOperator defaultJoinOperator, boolean exactSearch) {
    this.searchScope = searchScope;
    this.defaultJoinOperator = defaultJoinOperator;
    this.exactSearch = exactSearch;
  }

  public SearchScope getSearchScope() {
    return searchScope;
  }

  public DefaultJoinOperator getDefaultJoinOperator() {
    return defaultJoinOperator;
  }

  public boolean isExactSearch() {
    return exactSearch;
  }

  public int getMaximumHitsNumber() {
    return maximumHitsNumber;
  }

  public void setMaximumHitsNumber(int maximumHitsNumber) {
    this.maximumHitsNumber = maximumHitsNumber;
  }

  public ReviewReturnStructureMode getReviewReturnMode() {
    return reviewReturnMode;
  }

  public void setReviewReturnMode(ReviewReturnStructureMode reviewReturnMode) {
    this.reviewReturnMode = reviewReturnMode;
  }

  /**
   * @return The selected facets, as "dim/value;dim/value", empty when none.
   */
  public String getFacets() {
    return facets;
  }

  public void setFacets(String facets) {
    this.facets = facets == null ? "" : facets;
  }

  public boolean isHighlighting() {
    return highlighting;
  }

  public void setHighlighting(boolean highlighting) {
    this.highlighting = highlighting;
  }
}
