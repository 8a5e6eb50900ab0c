/*
 * Mutable holder of the settings of a completion request, each starting at a default value. The
 * setters store what they are given without any range check.
 */
package ro.dalvetec.textsearch.completion;

import ro.dalvetec.textsearch.completion.trie.Constants;

/**
 * The options of a completion request.
 */
public class CompletionOptions {

    /**
     * The most prefix words used.
     */
    private int maximumPrefixSize = 3;
    /**
     * The fewest prefix words (characters for word completions) needed.
     */
    private int minimumPrefixSize = 1;
    /**
     * The most words of a completion.
     */
    private int maximumCompletionSize = 4;
    /**
     * Starts at the default result count from Constants.
     */
    private int maximumNumberOfCompletions = Constants.DEFAULT_NUMBER_OF_RESULTS;
    /**
     * Starts at the best-scores count from Constants.
     */
    private int maximumNumberOfCompletionsWithSameLength = Constants.NUMBER_OF_BEST_SCORES;
    /**
     * Starts at 1.
     */
    private int minimumScoreForValidCompletion = 1;
    /**
     * Starts as true.
     */
    private boolean useTrie = true;
    /**
     * Starts as false, because a boolean field defaults to false.
     */
    private boolean useAccumulators;

    public int getMaximumPrefixSize() {
        return maximumPrefixSize;
    }

    /**
     * Accepts any value; the setter does not compare it with the minimum prefix size.
     */
    public void setMaximumPrefixSize(int maximumPrefixSize) {
        this.maximumPrefixSize = maximumPrefixSize;
    }

    public int getMinimumPrefixSize() {
        return minimumPrefixSize;
    }

    public void setMinimumPrefixSize(int minimumPrefixSize) {
        this.minimumPrefixSize = minimumPrefixSize;
    }

    public int getMaximumCompletionSize() {
        return maximumCompletionSize;
    }

    /**
     * Any value is stored, including zero or a negative number.
     */
    public void setMaximumCompletionSize(int maximumCompletionSize) {
        this.maximumCompletionSize = maximumCompletionSize;
    }

    public int getMaximumNumberOfCompletions() {
        return maximumNumberOfCompletions;
    }

    public void setMaximumNumberOfCompletions(int maximumNumberOfCompletions) {
        this.maximumNumberOfCompletions = maximumNumberOfCompletions;
    }

    public int getMaximumNumberOfCompletionsWithSameLength() {
        return maximumNumberOfCompletionsWithSameLength;
    }

    public void setMaximumNumberOfCompletionsWithSameLength(int maximumNumberOfCompletionsWithSameLength) {
        this.maximumNumberOfCompletionsWithSameLength = maximumNumberOfCompletionsWithSameLength;
    }

    public int getMinimumScoreForValidCompletion() {
        return minimumScoreForValidCompletion;
    }

    public void setMinimumScoreForValidCompletion(int minimumScoreForValidCompletion) {
        this.minimumScoreForValidCompletion = minimumScoreForValidCompletion;
    }

    public boolean isUseTrie() {
        return useTrie;
    }

    public void setUseTrie(boolean useTrie) {
        this.useTrie = useTrie;
    }

    public boolean isUseAccumulators() {
        return useAccumulators;
    }

    public void setUseAccumulators(boolean useAccumulators) {
        this.useAccumulators = useAccumulators;
    }
}
