package ro.dalvetec.textsearch.completion.trie;

/**
 * Shared defaults for the completion trie. The class is final and its constructor private, so it
 * is neither subclassed nor created.
 */
public final class Constants {

    /**
     * The number of best scores which are used for similarity trie completions
     */
    public static final int NUMBER_OF_BEST_SCORES = 3;

    /**
     * Coefficient to be used at score when we have completions that are in the
     * same field or have a small proximity between terms
     */
    public static final int DEFAULT_PROXIMITY_COEFFICIENT = 2;
    /**
     * The maximum number of results to be returned (default)
     */
    public static final int DEFAULT_NUMBER_OF_RESULTS = 10;

    /**
     * The default directory in which lucene should store the indexes
     */
    public static final String DEFAULT_LUCENE_INDEX_DIRECTORY = "src/main/resources/DefaultIndexDirectory";

    /**
     * Never called; the class only holds static values.
     */
    private Constants() {

    }

}
