package ro.dalvetec.textsearch;

import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;

/**
 * The result of a search.
 */
public class SearchResult {

  private Document[] documents;
  private int totalHits;
  private final String termMatchingPattern;
  private Map<String, Integer> facetsToMatchingDocuments;
  private List<String> cleanSearchQueryTokens;
  private String[] highlightedTitles;
  private String[] highlightedDescriptions;

  /**
   * @param documents The documents found, at most the maximum hits number.
   * @param totalHits The number of all matches.
   * @param termMatchingPattern A regular expression that finds the searched words in a text.
   */
  public SearchResult(Document[] documents, int totalHits, String termMatchingPattern) {
    this.documents = documents;
    this.totalHits = totalHits;
    this.termMatchingPattern = termMatchingPattern;
  }

  public Document[] getDocuments() {
    return documents;
  }

  public void setDocuments(Document[] documents) {
    this.documents = documents;
  }

  public int getTotalHits() {
    return totalHits;
  }

  public void setTotalHits(int totalHits) {
    this.totalHits = totalHits;
  }

  public String getTermMatchingPattern() {
    return termMatchingPattern;
  }

  /**
   * @return For each facet, as "dim/value", the number of matching documents.
   */
  public Map<String, Integer> getFacetsToMatchingDocuments() {
    return facetsToMatchingDocuments;
  }

  public void setFacetsToMatchingDocuments(Map<String, Integer> facetsToMatchingDocuments) {
    this.facetsToMatchingDocuments = facetsToMatchingDocuments;
  }

  /**
   * @return The searched words, analyzed, without stop words.
   */
  public List<String> getCleanSearchQueryTokens() {
    return cleanSearchQueryTokens;
  }

  public void setCleanSearchQueryTokens(List<String> cleanSearchQueryTokens) {
    this.cleanSearchQueryTokens = cleanSearchQueryTokens;
  }

  /**
   * @return For each document, its title with the searched words marked, or <code>null</code>.
   */
  public String[] getHighlightedTitles() {
    return highlightedTitles;
  }

  /**
   * @return For each document, its description with the searched words marked, or <code>null</code>.
   */
  public String[] getHighlightedDescriptions() {
    return highlightedDescriptions;
  }

  /**
   * @param titles For each document, its highlighted title.
   * @param descriptions For each document, its highlighted description.
   */
  public void setHighlights(String[] titles, String[] descriptions) {
    this.highlightedTitles = titles;
    this.highlightedDescriptions = descriptions;
  }
}
