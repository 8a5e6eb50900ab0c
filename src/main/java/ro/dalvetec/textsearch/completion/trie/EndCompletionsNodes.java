package ro.dalvetec.textsearch.completion.trie;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Keeps, for each completion length in tokens, the best scored end nodes, capped at
 * maximumCompletionsWithSameLength for each length.
 */
class EndCompletionsNodes {

    /**
     * The maximum number of completions kept for each length
     */
    private int maximumCompletionsWithSameLength;

    /**
     * A Hash Map that contains a SimilarityTrieNode list value for every integer key. For each key we have the nodes
     * ending completions of that length with the top n scores, ordered descending.
     */
    private HashMap<Integer, List<SimilarityTrieNode>> lastNodesMap = new HashMap<>();

    /**
     * EndCompletionsNodes constructor
     * @param maximumCompletionsWithSameLength the maximum number of completions with the same length.
     */
    public EndCompletionsNodes(int maximumCompletionsWithSameLength) {
        this.maximumCompletionsWithSameLength = maximumCompletionsWithSameLength;
    }

    /**
     * Add a node to the hash map corresponding to the specified length
     * @param node to be added
     * @param len the number of tokens of the completion that ends at the node
     */
    public void addNode(SimilarityTrieNode node, int len) {
        List<SimilarityTrieNode> list = lastNodesMap.computeIfAbsent(len, k -> new ArrayList<>());
        list.add(node);
        // The list is sorted by descending score. This comparator never returns 0, so nodes with
        // equal scores end up in no fixed order.
        list.sort((o1, o2) -> o1.getScore() > o2.getScore() ? -1 : 1);
        if (list.size() > maximumCompletionsWithSameLength) {
            // Only one node is added per call, so dropping the last entry restores the cap.
            // Example with a cap of 3: scores 5,4,2 plus a new 3 give 5,4,3,2, and the 2 is
            // dropped.
            list.remove(list.size() - 1);
        }
    }

    /**
     * @return a list of SimilarityTrieNodes from the hash map structure
     */
    public List<SimilarityTrieNode> getAllNodes() {
        // Lengths come in HashMap order, which is unspecified. Within one length the nodes stay in
        // descending score order.
        List<SimilarityTrieNode> result = new ArrayList<>();
        for (List<SimilarityTrieNode> list : lastNodesMap.values()) {
            result.addAll(list);
        }
        return result;
    }

}
