import java.io.File;

import org.apache.lucene.document.Document;

import ro.dalvetec.textsearch.IndexerEngine;
import ro.dalvetec.textsearch.IndexingOptions;
import ro.dalvetec.textsearch.SearchOptions;
import ro.dalvetec.textsearch.SearchResult;
import ro.dalvetec.textsearch.xml.XMLOptionsForTests;

/**
 * Indexes a folder and prints the hits of a query.
 * Arguments: the index folder, the folder to index, the query.
 */
public class SearchExample {

  public static void main(String[] args) throws Exception {
    IndexerEngine engine = new IndexerEngine(new File(args[0]), new XMLOptionsForTests(),
        new IndexingOptions(true, true, null, null));
    engine.index(new File(args[1]));
    SearchResult result = engine.search(args[2],
        new SearchOptions(SearchOptions.SearchScope.IN_CONTENT, SearchOptions.DefaultJoinOperator.AND, false));
    for (Document doc : result.getDocuments()) {
      System.out.println(doc.get("__uri__") + "\t" + doc.get("__xml_title__"));
    }
    System.out.println("Total hits: " + result.getTotalHits());
    engine.close();
  }
}
