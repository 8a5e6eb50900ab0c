package ro.dalvetec.textsearch;

import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.CharArraySet;

public class LangToAnalyzer {
  /**
   * Language to analyzer.
   */
  private final HashMap<String, String> langToAnalyzer;
  
  {
    // The languages to be analyzed.
    langToAnalyzer = new HashMap<String, String>();
    // Values are class names loaded by reflection. A missing class therefore shows up only in
    // buildAnalyzer, as a logged error and a null result.
    langToAnalyzer.put("ar", "org.apache.lucene.analysis.ar.ArabicAnalyzer");
    langToAnalyzer.put("bg", "org.apache.lucene.analysis.bg.BulgarianAnalyzer");
    langToAnalyzer.put("br", "org.apache.lucene.analysis.br.BrazilianAnalyzer");
    langToAnalyzer.put("ca", "org.apache.lucene.analysis.ca.CatalanAnalyzer");
    langToAnalyzer.put("cs", "org.apache.lucene.analysis.cz.CzechAnalyzer");
    langToAnalyzer.put("da", "org.apache.lucene.analysis.da.DanishAnalyzer");
    langToAnalyzer.put("de", "org.apache.lucene.analysis.de.GermanAnalyzer");
    langToAnalyzer.put("el", "org.apache.lucene.analysis.el.GreekAnalyzer");
    langToAnalyzer.put("en", "org.apache.lucene.analysis.en.EnglishAnalyzer");
    langToAnalyzer.put("es", "org.apache.lucene.analysis.es.SpanishAnalyzer");
    langToAnalyzer.put("fa", "org.apache.lucene.analysis.fa.PersianAnalyzer");
    langToAnalyzer.put("fi", "org.apache.lucene.analysis.fi.FinnishAnalyzer");
    langToAnalyzer.put("fr", "org.apache.lucene.analysis.fr.FrenchAnalyzer");
    langToAnalyzer.put("ga", "org.apache.lucene.analysis.ga.IrishAnalyzer");
    langToAnalyzer.put("gl", "org.apache.lucene.analysis.gl.GalicianAnalyzer");
    langToAnalyzer.put("hi", "org.apache.lucene.analysis.hi.HindiAnalyzer");
    langToAnalyzer.put("hu", "org.apache.lucene.analysis.hu.HungarianAnalyzer");
    langToAnalyzer.put("hy", "org.apache.lucene.analysis.hy.ArmenianAnalyzer");
    langToAnalyzer.put("id", "org.apache.lucene.analysis.id.IndonesianAnalyzer");
    langToAnalyzer.put("it", "org.apache.lucene.analysis.it.ItalianAnalyzer");
    langToAnalyzer.put("lv", "org.apache.lucene.analysis.lv.LatvianAnalyzer");
    langToAnalyzer.put("nl", "org.apache.lucene.analysis.nl.DutchAnalyzer");
    langToAnalyzer.put("no", "org.apache.lucene.analysis.no.NorwegianAnalyzer");
    langToAnalyzer.put("pt", "org.apache.lucene.analysis.pt.PortugueseAnalyzer");
    langToAnalyzer.put("ro", "org.apache.lucene.analysis.ro.RomanianAnalyzer");
    langToAnalyzer.put("ru", "org.apache.lucene.analysis.ru.RussianAnalyzer");
    langToAnalyzer.put("sv", "org.apache.lucene.analysis.sv.SwedishAnalyzer");
    langToAnalyzer.put("th", "org.apache.lucene.analysis.th.ThaiAnalyzer");
    langToAnalyzer.put("tr", "org.apache.lucene.analysis.tr.TurkishAnalyzer");
    // Korean and Chinese share the same analyzer class.
    langToAnalyzer.put("ko", "org.apache.lucene.analysis.cjk.CJKAnalyzer");
    langToAnalyzer.put("zh", "org.apache.lucene.analysis.cjk.CJKAnalyzer");
    langToAnalyzer.put("ja", "ro.dalvetec.textsearch.analyzer.JapaneseAnalyzer");
  }
  
  /**
   * Logger for logging.
   */
  private static final Logger logger = LogManager.getLogger(
          LangToAnalyzer.class.getName());
  
  /**
   * Build an analyzer for the language. If no analyzer is available
   * <code>null</code> is returned and the caller must resort to one built
   * for default locale.
   * 
   * @param lang The language code.
   * @param stopWords The stop words
   * @return The analyzer.
   */
  public Analyzer buildAnalyzer(String lang, List<String> stopWords) {
    Analyzer analyzer = null;
    
    try {
      // First try the language specific analyzer
      String className = langToAnalyzer.get(lang);
      if (className != null) {
        // Load the language class and possibly try to make use of the stop words
        Class<?> analyzerClass = Class.forName(className);
        if (stopWords != null) {
          try {
            // The true flag makes the stop word set ignore case. Analyzer classes without a
            // CharArraySet constructor end up in the catch, where the stop words are dropped.
            analyzer = (Analyzer)analyzerClass.getConstructor(
                CharArraySet.class).newInstance(new CharArraySet(stopWords, true));
          } catch (Throwable th) {
            logger.warn("Cannot set stopwords to the analyzer of class " + analyzerClass + ". Leaving the default.", th);
            
            // Try with simpler constructor
            analyzer = (Analyzer)analyzerClass.newInstance();
          }
        } else {
          // Simple, constructor
          try {
            // Uses the public no-argument constructor. On failure it retries through
            // Class.newInstance, and an error there also reaches the outer catch.
            analyzer = (Analyzer) analyzerClass.getConstructor().newInstance();
          } catch (Throwable th) {
            logger.warn("Cannot build using the version only constructor of class " + analyzerClass + ". Leaving the default.", th);
            // Try with simpler constructor
            analyzer = (Analyzer)analyzerClass.newInstance();
          }
        }
      } else {
        if (logger.isDebugEnabled())
          logger.debug("No analyzer class mapping for language: " + lang);
      }
    } catch (Throwable th) {
      // Catches Throwable so that class loading errors give null rather than stopping indexing.
      logger.error("Cannot load analyzer due to: " + th, th);
    }
    
    return analyzer;
  }

  /**
   * Returns the language codes mapped in the current configuration of the Text Search plugin.
   * 
   * @return an array of strings with the language codes.
   */
  public String[] getSupportedLanguages() {
    // A TreeSet returns the codes sorted and unique, e.g. "ar", "bg", "br", and so on.
    Set<String> languages = new TreeSet<String>(langToAnalyzer.keySet());
    return languages.toArray(new String[languages.size()]);
  }
}
