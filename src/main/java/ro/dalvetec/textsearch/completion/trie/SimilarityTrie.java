package ro.dalvetec.textsearch.completion.trie;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.textsearch.completion.Completion;
import ro.dalvetec.textsearch.completion.CompletionOptions;
import ro.dalvetec.textsearch.completion.ScoredCompletion;

/**
 * Trie of token sequences. Each node's score counts the inserted completions whose path passes
 * through it.
 */
public class SimilarityTrie {

    private static final Logger logger = LoggerFactory.getLogger(SimilarityTrie.class.getName());
    /**
     * The root trie node, its score is incremented for every inserted completion
     */
    private SimilarityTrieNode similarityTrieRoot;

    /**
     * The options for the current similarity trie. Defines what completions we look for.
     */
    private CompletionOptions completionOptions;

    /**
     * End for every length, the best completions found in all of the branches, ordered by their score
     */
    private EndCompletionsNodes endCompletionsNodes;

    /**
     * The minimum number of characters from the completion that complete the search term.
     * The final completion must have at least a number of characters greater than or equal to this value,
     * except when the completion itself has less characters than this value.
     */
    private static final int MINIMUM_NUMBER_OF_CHARS_FROM_COMPLETIONS = 2;

    /**
     * SimilarityTrie constructor
     * Used only for test cases
     */
    SimilarityTrie() {
        // Only the root is set here. Options and end-node tracking stay null, so
        // computeBestCompletions cannot run on an instance built this way.
        this.similarityTrieRoot = new SimilarityTrieNode("");
    }

    /**
     * SimilarityTrie constructor
     * @param completionTokens  the list of tokenized completions to be added to the SimilarityTrie
     * @param completionOptions the options for the completion searching
     */
    public SimilarityTrie(List<Completion> completionTokens, CompletionOptions completionOptions) {
        this.completionOptions = completionOptions;
        this.similarityTrieRoot = new SimilarityTrieNode("");
        // The cap for each length comes from the options and is fixed for the trie's lifetime.
        this.endCompletionsNodes = new EndCompletionsNodes(completionOptions.getMaximumNumberOfCompletionsWithSameLength());

        for (Completion completion : completionTokens) {
            this.insert(completion);
        }
    }

    /**
     * Insert a new completion to the trie structure
     * Every node on the path to him will have his score incremented by one
     * @param completion a completion which has the list of tokens
     */
    void insert(Completion completion) {

        SimilarityTrieNode currentNode = this.similarityTrieRoot;
        // The root is counted for every inserted completion, including one with no tokens.
        this.similarityTrieRoot.incrementScore(1);
        for (String token : completion.getTokens()) {

            // check if node exists, and increment score
            if (currentNode.getChildren().containsKey(token)) {
                // A new node starts at score 1 and an existing one is incremented, so each token
                // is counted exactly once. Inserting "a b" twice gives a=2 and b=2.
                currentNode.getChildren().get(token).incrementScore(1);
            } else {
                // node does not exist, create one
                currentNode.addChild(token, new SimilarityTrieNode(token, currentNode));
            }
            // now move on to the next node and insert the next token
            currentNode = currentNode.getChildren().get(token);
        }
    }

    /**
     * Returns the root of the trie structure
     * @return the SimilarityTrieNode which is the root of the SimilarityTrie structure
     */
    public SimilarityTrieNode getRoot() {
        return similarityTrieRoot;
    }

    /**
     * Computes the best score for each of the end tags that exist in the trie
     * @param node                 the node for which we calculate the best score
     * @param depth                the depth of the current node, where we are in the trie
     * @param maximumCompletionSize the maximum number of tokens that a completion can have
     */
    void computeBestScoreAndEndNodeByLength(SimilarityTrieNode node, int depth, int maximumCompletionSize) {

        // Depth is the number of tokens from the root, and the root is at 0. Nodes deeper than
        // maximumCompletionSize, and their whole subtrees, are never recorded.
        if (depth > maximumCompletionSize) {
            return;
        }

        // dfs  for all the other levels
        for (SimilarityTrieNode child : node.getChildren().values()) {
            // Children are visited before the node itself is recorded. Every non-root node within
            // the depth limit is a candidate end, not only leaves.
            computeBestScoreAndEndNodeByLength(child, depth + 1, maximumCompletionSize);
        }
        // we don't count our root (which is just an helper node)
        if (node != this.getRoot()) {
            this.endCompletionsNodes.addNode(node, depth);
        }
    }


    /**
     * Returns the best scored completions for a prefix
     * @return The list of ordered completions found in the Trie, else an empty list
     */
    public List<ScoredCompletion> computeBestCompletions() {

        // start from the root, and dfs to the end of the trie
        computeBestScoreAndEndNodeByLength(this.getRoot(), 0, completionOptions.getMaximumCompletionSize());

        // Each candidate below the minimum score is skipped before its path is rebuilt.
        List<ScoredCompletion> result = new ArrayList<>();
        List<SimilarityTrieNode> endNodes = this.endCompletionsNodes.getAllNodes();
        for (SimilarityTrieNode node : endNodes) {
            SimilarityTrieNode aux = node;
            if (aux.getScore() >= completionOptions.getMinimumScoreForValidCompletion()) {

                List<String> path = new ArrayList<>();
                ScoredCompletion completion = null;

                // The walk stops at the root, whose parent is null, so the root's empty content
                // never becomes a token. The path is collected from the end node upward.
                while (aux.getParent() != null) {
                    path.add(aux.getContent());
                    aux = aux.getParent();
                }

                String[] completionTokens = new String[path.size()];
                int i = 0;

                //compute the completion from tokens (going up through the trie from node
                //to the parent)
                for (int j = path.size() - 1; j >= 0; j--) {
                    // path[0] is the end node, so it lands in the last slot. Example: path [c,b,a]
                    // gives tokens [a,b,c].
                    completionTokens[j] = path.get(i);
                    i++;
                }

                completion = new ScoredCompletion(node.getScore(), completionTokens);
                // Merging collapses a completion and its extensions into one entry.
                mergeCompletionIntoList(completion, result);
            }
        }

        // Higher score comes first. On equal scores, the completion with more tokens comes first.
        result.sort((o1, o2) -> o1.getScore() != o2.getScore() ? (int) (o2.getScore() - o1.getScore())
                : o2.getTokens().length - o1.getTokens().length);
        return result;
    }


    /**
     * Adds a completion to the list of distinct completions, but it checks if the completion does not exist
     * and it can also replace an existing completion with the best scored one.
     * @param completion the completion to be tested and added or replaced in the list
     */
    private void mergeCompletionIntoList(ScoredCompletion completion, List<ScoredCompletion> list) {

        // A completion that is not significant is never appended. Because the loop breaks once
        // shouldAdd is false, only the first list entry is compared with it, and that entry can
        // still be replaced.
        boolean shouldAdd = isSignificantContent(completion);

        int position = 0;
        for (ScoredCompletion it : list) {
            //if the current completion has smaller score that one in the list, and there is a prefix with
            // a greater score than this one
            if (completion.getScore() <= it.getScore() && isPrefix(completion, it)) {
                shouldAdd = false;
            }
            //if the current completion has bigger score then the list one, and our completion there is a prefix
            //with smaller score than our completion
            else if (it.getScore() <= completion.getScore() && isPrefix(it, completion)) {
                //we construct the completion from prefix
                list.remove(position);
                // The list size stays the same and the loop breaks right after, so the for-each
                // iterator is never advanced past this change. Only the first matching entry is
                // ever checked or replaced.
                list.add(position, completion);
                shouldAdd = false;
            }

            if (!shouldAdd) {
                break;
            }
            // Keeps the index of it, for the in-place replacement above.
            position++;
        }

        //we should add completion if there isn't a prefix + score that is bigger than the completion
        if (shouldAdd) {
            list.add(completion);
        }
    }

    /**
     * Check if a completion has more than MINIMUM_NUMBER_OF_CHARS_FROM_COMPLETIONS to be displayed
     * @param completion the completion to verify for content size
     * @return true if the completion contains token with the length bigger than MINIMUM_NUMBER_OF_CHARS_FROM_COMPLETIONS, else false
     */
    private boolean isSignificantContent(ScoredCompletion completion) {

        boolean result = false;
        String[] tokens = completion.getTokens();

        // Token lengths are summed across all tokens, stopping once the minimum is reached.
        // ["a","b"] sums to 2 and counts; ["a"] does not; no tokens gives false.
        int sum = 0;
        for (String token : tokens) {
            sum += token.length();
            if (sum >= MINIMUM_NUMBER_OF_CHARS_FROM_COMPLETIONS) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Checks if a completion is a prefix of another completion
     * @param completion1 the completion to be checked if is a prefix of another one
     * @param completion2 the complete completion to be verified and in which the prefix is checked if is found
     * @return true, the completion1 is a prefix of completion2, else false
     */
    private boolean isPrefix(ScoredCompletion completion1, ScoredCompletion completion2) {
        boolean result = false;

        // Strictly fewer tokens are required, so a completion is never a prefix of one with equal
        // length. A completion with no tokens is a prefix of any non-empty one.
        if (completion1.getTokens().length < completion2.getTokens().length) {
            result = true;
            int len = completion1.getTokens().length;
            for (int i = 0; i < len; i++) {
                if (!completion1.getTokens()[i].equals(completion2.getTokens()[i])) {
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Logs the given completions and their scores
     */
    void dump(List<ScoredCompletion> result) {
        // Each line logs the tokens separated by spaces, followed by the score.
        logger.info("Number of completions {}", result.size());
        for (ScoredCompletion completion : result) {
            StringBuilder sb = new StringBuilder();
            String[] tokens = completion.getTokens();
            for (int i = 0; i < tokens.length; i++) {
                sb.append(tokens[i] + " ");
            }
            sb.append(completion.getScore());
            logger.info("Completion: {}", sb);
        }
    }
}
