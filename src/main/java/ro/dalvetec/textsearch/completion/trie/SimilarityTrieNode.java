package ro.dalvetec.textsearch.completion.trie;

import java.util.HashMap;
import java.util.Map;

/**
 * Trie node holding one token. The parent link lets a completion be rebuilt from its end node.
 */
public class SimilarityTrieNode {

    /**
     * The list of children for the current node
     */
    private HashMap<String, SimilarityTrieNode> children;

    /**
     * The current content of the node
     */
    private String content;

    /**
     * The current node score, it is incremented by each completion
     */
    private int score;

    /**
     * True, if is mark as visited else false
     */
    private boolean isMarked;

    /**
     * The parent node
     */
    SimilarityTrieNode parent;

    SimilarityTrieNode(String content, SimilarityTrieNode parent) {
        this.children = new HashMap<>();
        this.content = content;
        // A node starts at 1 because creating it already counts the completion that created it.
        // The root also starts at 1 and is incremented by every insert, so after n inserts its
        // score is n+1.
        this.score = 1;
        this.isMarked = false;
        this.parent = parent;
    }

    SimilarityTrieNode(String content) {
        // A null parent marks the root; walks up the trie stop here.
        this(content, null);
    }

    /**
     * Sets the visited flag to the given value
     */
    public void setMarked(boolean value) {
        this.isMarked = value;
    }

    /**
     * Sets visited.
     */
    public void setMarked() {
        this.isMarked = true;
    }

    /**
     * Resets the flag.
     */
    public void resetMarked() {
        this.isMarked = false;
    }

    /**
     * Was this node marked?
     *
     * @return boolean
     */
    public boolean getMarked() {
        return this.isMarked;
    }

    /**
     * Returns the children, as a map
     * @return a map of Strings and SimilarityTrieNodes which are the children of the current node
     */
    public Map<String, SimilarityTrieNode> getChildren() {
        // Returns the node's own map, not a copy. Changes made through it change the trie.
        return this.children;
    }

    /**
     * Returns the parent of the current node
     * @return A SimilarityTrieNode which is the parent of the current node
     */
    public SimilarityTrieNode getParent() {
        return this.parent;
    }

    /**
     * Adds a new child node for the current node
     * @param key     the string key of the child to be added
     * @param subTree the SimilarityTrieNode that represents the new child for the node on which the
     *                method is invoked
     */
    public void addChild(String key, SimilarityTrieNode subTree) {
        // put replaces any child that already has this key, and its whole subtree is lost.
        this.children.put(key, subTree);
    }

    /**
     * Returns the string content of the node
     * @return a string content of the node
     */
    public String getContent() {
        return this.content;
    }

    /**
     * Updates the current node content
     * @param content new node content
     */
    public void setContent(String content) {
        // The parent's children map stays keyed by the old content.
        this.content = content;
    }

    /**
     * Returns the current score of the node
     * @return an integer value which is the score of the current node
     */
    public int getScore() {
        return this.score;
    }

    /**
     * Sets the score of the node
     * @param score the value of the new score of the node
     */
    public void setScore(int score) {
        this.score = score;
    }

    /**
     * Increments the score of the node
     * @param increment the value with which the score should be incremented
     */
    public void incrementScore(int increment) {
        this.score += increment;
    }

    /**
     * Appends a printable representation of this subtree to the given builder
     * @param indent indent to be used to print the trie structure
     * @param last   true if this node is the last child of its parent, else false
     * @param result the builder to which the representation is appended
     */
    public void printPretty(String indent, Boolean last, StringBuilder result) {
        // last is unboxed here, so a null value throws NullPointerException.
        if (last) {
            // The marker is appended before printing, so each node's line shows whether more
            // siblings follow it, and its children inherit that indent.
            indent += "  ";
        } else {
            indent += "| ";
        }

        result.append(indent + content + " " + score + "\n");

        int i = 0;
        for (SimilarityTrieNode child : this.children.values()) {
            // Siblings print in HashMap order, so which child counts as last is unspecified.
            child.printPretty(indent, i == this.children.size() - 1, result);
            i++;
        }
    }

}
