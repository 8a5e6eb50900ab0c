package ro.dalvetec.textsearch;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.queryparser.classic.MultiFieldQueryParser;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MultiTermQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

/**
 * Builds the query of a search text. The text is read by the classic query parser over the fields
 * of the search scope. Unless the search is exact, every word also matches as a prefix.
 */
public class SearchQueryBuilder {

  /**
   * The fields searched in the content.
   */
  static final String[] CONTENT_FIELDS = {
      FieldConstants.RAW_TEXT_FIELD, FieldConstants.XML_TITLE_FIELD, FieldConstants.XML_DESCRIPTION_FIELD};

  /**
   * The fields searched in reviews.
   */
  static final String[] REVIEW_FIELDS = {
      FieldConstants.REVIEW_CONTENT_FIELD, FieldConstants.REVIEW_DESCRIPTION_COMMENT_FIELD};

  /**
   * The words of a search text, wildcards included.
   */
  private static final Pattern WORD = Pattern.compile("(?:[\\w]+:)?([\\p{L}\\p{N}_*?]+)");

  private final Query query;
  private final String termMatchingPattern;
  private final MultiTermQuery.RewriteMethod rewriteMethod;

  /**
   * @param analyzer The searching analyzer.
   * @param text The search text.
   * @param searchOptions The search options.
   * @param scoreExpansions <code>true</code> to score each term that a wildcard or a prefix
   * expands to (a search may then throw TooManyClauses), <code>false</code> to give them a
   * constant score.
   * @throws ParseException If the text cannot be parsed.
   */
  public SearchQueryBuilder(Analyzer analyzer, String text, SearchOptions searchOptions, boolean scoreExpansions)
      throws ParseException {
    String[] fields = searchOptions.getSearchScope() == SearchOptions.SearchScope.IN_REVIEWS
        ? REVIEW_FIELDS : CONTENT_FIELDS;
    rewriteMethod = scoreExpansions
        ? MultiTermQuery.SCORING_BOOLEAN_REWRITE : MultiTermQuery.CONSTANT_SCORE_REWRITE;
    MultiFieldQueryParser parser = new MultiFieldQueryParser(fields, analyzer);
    parser.setDefaultOperator(searchOptions.getDefaultJoinOperator() == SearchOptions.DefaultJoinOperator.OR
        ? QueryParser.Operator.OR : QueryParser.Operator.AND);
    parser.setMultiTermRewriteMethod(rewriteMethod);
    parser.setAllowLeadingWildcard(true);
    Query q = parser.parse(text);
    if (!searchOptions.isExactSearch()) {
      q = expand(q);
    }
    query = q;
    termMatchingPattern = buildPattern(text, searchOptions.isExactSearch());
  }

  /**
   * Makes every term also match as a prefix.
   */
  private Query expand(Query q) {
    Query expanded = q;
    if (q instanceof TermQuery) {
      BooleanQuery.Builder b = new BooleanQuery.Builder();
      b.add(q, BooleanClause.Occur.SHOULD);
      b.add(new PrefixQuery(((TermQuery) q).getTerm(), rewriteMethod), BooleanClause.Occur.SHOULD);
      expanded = b.build();
    } else if (q instanceof BooleanQuery) {
      BooleanQuery bq = (BooleanQuery) q;
      BooleanQuery.Builder b = new BooleanQuery.Builder();
      b.setMinimumNumberShouldMatch(bq.getMinimumNumberShouldMatch());
      for (BooleanClause clause : bq.clauses()) {
        b.add(expand(clause.getQuery()), clause.getOccur());
      }
      expanded = b.build();
    }
    return expanded;
  }

  /**
   * A case-insensitive pattern that finds the searched words in a text.
   */
  private static String buildPattern(String text, boolean exact) {
    List<String> words = new ArrayList<String>();
    Matcher m = WORD.matcher(text);
    while (m.find()) {
      String word = m.group(1);
      if (!"AND".equals(word) && !"OR".equals(word) && !"NOT".equals(word) && !word.replaceAll("[*?]", "").isEmpty()) {
        StringBuilder regexp = new StringBuilder();
        for (String part : word.split("((?<=[*?])|(?=[*?]))")) {
          if ("*".equals(part)) {
            regexp.append("\\w*");
          } else if ("?".equals(part)) {
            regexp.append("\\w");
          } else if (!part.isEmpty()) {
            regexp.append(Pattern.quote(part));
          }
        }
        words.add(regexp.toString());
      }
    }
    return "(?iu)\\b(?:" + String.join("|", words) + ")" + (exact ? "\\b" : "\\w*");
  }

  /**
   * @return The query.
   */
  public Query getQuery() {
    return query;
  }

  /**
   * @return A regular expression that finds the searched words in a text.
   */
  public String getTermMatchingPattern() {
    return termMatchingPattern;
  }
}
